/*
 * A shop article, serializable so an intent can carry it to other screens.
 */
package com.fenvozo.model;

import java.io.Serializable;

public class Article implements Serializable {
    public String id;
    public String title;
    public String abstract_;
    public double price;
    public String description;
    public String image_url;
}
