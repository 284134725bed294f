package com.galrarix.app;

import android.content.Context;

public class SmartDl {
    public static int run(Context c, int max) { throw new UnsupportedOperationException("SmartDl: the [download] issue"); }
}
