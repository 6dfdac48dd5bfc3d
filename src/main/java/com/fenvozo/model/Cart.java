/*
 * A cart's lines and total price, serializable so checkout can receive it in an intent.
 */
package com.fenvozo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Cart implements Serializable {
    public List<CartArticle> articles = new ArrayList<CartArticle>();
    public double total_price;
}
