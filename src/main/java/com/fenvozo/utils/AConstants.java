package com.fenvozo.utils;

/**
 * Intent extras, preference keys and the server's URLs.
 */
public class AConstants {

    public static final String INTENT_EXTRA_LONG_CLIP_ID = "clip_id";
    public static final String INTENT_EXTRA_LONG_REGION_ID = "region_id";
    public static final String INTENT_EXTRA_LONG_THEME_ID = "theme_id";
    public static final String INTENT_EXTRA_DOUBLE_LAT = "lat";
    public static final String INTENT_EXTRA_DOUBLE_LNG = "lng";

    /** Key of the downloaded clips' set in the "favorites" preferences. */
    public static final String DOWNLOADED = "downloaded";

    /** The one setting for the server's address: the system property fenvozo.server. */
    public static final String URL_SERVER = System.getProperty("fenvozo.server", "http://iapp.clipviewer.example");
    public static final String URL_API = URL_SERVER + "/api/";
    public static final String URL_CLIPS = URL_SERVER + "/app/a_clips/";

    public static final String URL_CLIPS_IMAGE_SMALL = URL_CLIPS + "%s/small.jpg";
    public static final String URL_CLIPS_IMAGE_LARGE = URL_CLIPS + "%s/large.jpg";
    public static final String URL_CLIPS_VIDEO_SMALL = URL_CLIPS + "%s/small.m4v";
    public static final String URL_CLIPS_VIDEO_LARGE = URL_CLIPS + "%s/hd.m4v";
    public static final String URL_REGION_THEME_IMAGE_SMALL = URL_SERVER + "/app/a_categories/%s/small.jpg";
}
