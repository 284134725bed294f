/*
 * Holds the shorts list and continuation token shared between activities; set replaces both under
 * the class lock, which ShortsActivity also takes when it copies them.
 */
package com.galrarix.app;

import java.util.ArrayList;
import java.util.List;

/** Cross-activity state: shorts list + continuation token. */
public class Shorts {
    public static final String QUERY = "شورتس مصر #shorts";
    public static final List<VideoItem> list = new ArrayList<>();
    public static String token;

    public static synchronized void set(List<VideoItem> l, String t) {
        list.clear();
        list.addAll(l);
        token = t;
    }
}
