package com.galrarix.app;

import android.widget.ImageView;

public class ImgLoader {
    public static void load(ImageView iv, String url) { throw new UnsupportedOperationException("ImgLoader: the [api] issue"); }
}
