package com.fenvozo.utils;

/**
 * A clip shown as a pin on the map.
 */
public class MapPin {

    public long id;
    public double lat;
    public double lng;
    public String title;
    /** The route the clip belongs to. */
    public int route;
    public String imageUrl;
    public boolean isHD;
    public String region;
}
