package com.galrarix.app;

import android.app.Activity;

public class UpdateCheck {
    public static void check(Activity a, boolean manual) { throw new UnsupportedOperationException("UpdateCheck: the [start] issue"); }
}
