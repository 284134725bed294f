package com.galrarix.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class Ads {
    static UnsupportedOperationException todo() { return new UnsupportedOperationException("Ads: the [start] issue"); }
    public static int feedEvery(Context c) { throw todo(); }
    public static JSONObject pick(Context c, String slot, String exclude) { throw todo(); }
    public static View feedCard(Context c, JSONObject ad) { throw todo(); }
    public static void shown(Context c, JSONObject ad) { throw todo(); }
    public static void contactDialog(Activity a, String title, String email, String url, String extra) { throw todo(); }
}
