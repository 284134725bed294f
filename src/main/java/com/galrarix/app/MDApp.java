/*
 * The application: keeps itself in app for code without a Context, reads the stored language,
 * fills U's palette and the feed filter, and runs the start-up duties.
 */
package com.galrarix.app;

import android.app.Application;

public class MDApp extends Application {
    public static MDApp app;

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        T.EN = "en".equals(S.p(this).getString("lang", "ar"));
        U.apply(this);
        Filter.configure(this);
    }
}
