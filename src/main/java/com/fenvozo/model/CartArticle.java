package com.fenvozo.model;

import java.io.Serializable;

/**
 * One line of the cart: the article's id, which removal sends, its title, count and unit price.
 */
public class CartArticle implements Serializable {
    public String id;
    public String title;
    public int count;
    public double price;
}
