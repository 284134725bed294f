/*
 * Loads images into ImageViews: a memory cache, then a disk cache under cache/img, then a fetch on
 * a small background pool. The view's tag holds the URL it waits for, so a recycled view that was
 * given another URL (or a cleared tag) ignores a late result. With img_trim on, the disk cache is
 * trimmed to under 150 MB, oldest files first.
 */
package com.galrarix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** تحميل الصور مع كاش */
public final class ImgLoader {
    private ImgLoader() {}
    static final long MAX_DISK = 150L * 1024 * 1024;
    static final LruCache<String, Bitmap> mem = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    static final ExecutorService pool = Executors.newFixedThreadPool(3);
    static final Handler main = new Handler(Looper.getMainLooper());

    public static void load(ImageView iv, String url) {
        if (url == null || url.isEmpty()) { iv.setTag(null); iv.setImageDrawable(null); return; }
        iv.setTag(url);
        Bitmap b = mem.get(url);
        if (b != null) { iv.setImageBitmap(b); return; }
        iv.setImageDrawable(null);
        final Context c = iv.getContext().getApplicationContext();
        pool.execute(() -> {
            try {
                Bitmap bm = fetch(c, url);
                if (bm == null) return;
                mem.put(url, bm);
                main.post(() -> { if (url.equals(iv.getTag())) iv.setImageBitmap(bm); });
            } catch (Exception e) { U.diag(c, "img", url + ": " + e); }
        });
    }

    static Bitmap fetch(Context c, String url) throws Exception {
        File dir = new File(c.getCacheDir(), "img"); dir.mkdirs();
        File f = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (!f.exists()) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000); con.setReadTimeout(20000);
            int code = con.getResponseCode();
            if (code >= 400) { con.disconnect(); throw new java.io.IOException("HTTP " + code); }
            File tmp = new File(dir, f.getName() + ".part");
            try (InputStream in = con.getInputStream()) { Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            tmp.renameTo(f);
            if (S.p(c).getBoolean("img_trim", true)) trim(dir);
        }
        f.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(f.getPath());
    }

    static void trim(File dir) {
        File[] fs = dir.listFiles(); if (fs == null) return;
        long total = 0; for (File x : fs) total += x.length();
        if (total < MAX_DISK) return;
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File x : fs) { if (total < MAX_DISK) break; total -= x.length(); x.delete(); }
    }
}
