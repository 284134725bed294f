package com.galrarix.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Downloader {
    public interface Progress { void on(long done, long total); }
    public static class Paused extends IOException { public Paused(String m) { super(m); } }
    public static void configure(Context c) { throw new UnsupportedOperationException("Downloader: the [download] issue"); }
    public static void fetch(String url, File f, int threads, Progress p, Tasks.T t) throws IOException { throw new UnsupportedOperationException("Downloader: the [download] issue"); }
}
