/*
 * A category name with its articles; the shop list shows both as rows.
 */
package com.fenvozo.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public String article_category;
    public List<Article> articles = new ArrayList<Article>();
}
