package com.galrarix.app;

import java.io.File;

public class Mp3Encoder {
    public static void toMp3(File src, File out) throws Exception { throw new UnsupportedOperationException("Mp3Encoder: the [download] issue"); }
}
