/*
 * Fetches one URL into a file for DownloadService. The size comes from the server first (a one-byte
 * range request); the file is then split into up to `threads` ranged parts, each written in place
 * by its own thread. Each part's next offset is kept in <file>.meta (JSON), saved about once a
 * second and whenever the fetch ends short, so a later fetch of the same file resumes where the
 * parts stopped. The task's pause and cancel flags end a fetch with Paused. Errors carry the
 * messages DownloadService.isNet looks for: "HTTP <code>", "incomplete" and "unknown size".
 * configure reads the speed limit (dl_limit_kb, shared by all parts and downloads) and the daily
 * cap on metered networks (dl_cap_mb): past the cap, fetching waits for the next day or an
 * unmetered network. The day's metered bytes are kept in the settings under dl_day and dl_used.
 */
package com.galrarix.app;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** محمّل الملفات: أجزاء متوازية، استكمال بعد الإيقاف، حد سرعة وسقف يومي. */
public class Downloader {
    public interface Progress { void on(long done, long total); }
    public static class Paused extends IOException { public Paused(String m) { super(m); } }

    /** Parts smaller than this are not worth their own connection. */
    static final long MIN_PART = 256 * 1024;
    private static Context app;
    private static volatile int limitKb, capMb;
    /** Speed-limit window: its start and the bytes counted in it. */
    private static long winT, winB;
    /** Metered bytes of the day dayKey, and when they were last stored. */
    private static String dayKey = "";
    private static long used, usedSaved;

    public static void configure(Context c) {
        app = c.getApplicationContext();
        int kb = S.p(c).getInt("dl_limit_kb", 0);
        capMb = S.p(c).getInt("dl_cap_mb", 0);
        synchronized (Downloader.class) {
            // Bytes counted under another limit are not timed at this one: a changed limit starts a new window.
            if (kb != limitKb) winT = 0;
            limitKb = kb;
            // The stored count is read once; after that the running count is ahead of it.
            if (dayKey.isEmpty()) { dayKey = S.p(c).getString("dl_day", ""); used = S.p(c).getLong("dl_used", 0); }
        }
    }

    public static void fetch(String url, File f, int threads, Progress p, Tasks.T t) throws IOException {
        long total = size(url);
        File mf = new File(f.getPath() + ".meta");
        long[] ends = null; AtomicLongArray pos = null;
        // Resume: the meta of the same size, and the file it belongs to, give each part's next offset.
        try {
            JSONObject m = new JSONObject(new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8));
            JSONArray a = m.getJSONArray("p");
            if (m.getLong("total") == total && f.length() == total) {
                ends = new long[a.length()]; pos = new AtomicLongArray(a.length());
                for (int i = 0; i < a.length(); i++) { pos.set(i, a.getJSONArray(i).getLong(0)); ends[i] = a.getJSONArray(i).getLong(1); }
            }
        } catch (Exception fresh) { ends = null; }
        if (ends == null) {
            int n = (int) Math.max(1, Math.min(Math.max(1, threads), total / MIN_PART));
            ends = new long[n]; pos = new AtomicLongArray(n);
            for (int i = 0; i < n; i++) { pos.set(i, total / n * i); ends[i] = i == n - 1 ? total - 1 : total / n * (i + 1) - 1; }
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(total); }
            save(mf, total, pos, ends);
        }
        AtomicBoolean stop = new AtomicBoolean();
        AtomicReference<IOException> err = new AtomicReference<>();
        Thread[] ws = new Thread[ends.length];
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            FileChannel fc = raf.getChannel();
            for (int i = 0; i < ws.length; i++) {
                final int k = i; final long e = ends[i]; final AtomicLongArray ps = pos;
                ws[i] = new Thread(() -> {
                    try { part(url, fc, ps, k, e, stop); }
                    catch (IOException x) { err.compareAndSet(null, x); stop.set(true); }
                });
                ws[i].start();
            }
            long saved = System.currentTimeMillis();
            for (Thread w : ws) {
                while (w.isAlive()) {
                    try { w.join(200); } catch (InterruptedException ie) { stop.set(true); }
                    if (t.pause || t.cancel) stop.set(true);
                    p.on(done(pos, ends, total), total);
                    if (System.currentTimeMillis() - saved > 1000) { saved = System.currentTimeMillis(); save(mf, total, pos, ends); }
                }
            }
        }
        long d = done(pos, ends, total);
        if (d < total) save(mf, total, pos, ends);
        if (t.pause || t.cancel) throw new Paused("paused");
        if (err.get() != null) throw err.get();
        if (d < total) throw new IOException("incomplete");
        mf.delete();
        p.on(total, total);
    }

    private static long done(AtomicLongArray pos, long[] ends, long total) {
        long left = 0;
        for (int i = 0; i < ends.length; i++) left += Math.max(0, ends[i] - pos.get(i) + 1);
        return total - left;
    }

    private static void save(File mf, long total, AtomicLongArray pos, long[] ends) {
        try {
            JSONArray a = new JSONArray();
            for (int i = 0; i < ends.length; i++) a.put(new JSONArray().put(pos.get(i)).put(ends[i]));
            Files.write(mf.toPath(), new JSONObject().put("total", total).put("p", a).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private static HttpURLConnection open(String url, long from, long to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Range", "bytes=" + from + "-" + to);
        int code = c.getResponseCode();
        if (code >= 300) { c.disconnect(); throw new IOException("HTTP " + code); }
        return c;
    }

    /** The whole size: from Content-Range when the server answers the range, else Content-Length. */
    static long size(String url) throws IOException {
        HttpURLConnection c = open(url, 0, 0);
        long total = -1;
        try {
            String cr = c.getHeaderField("Content-Range");
            if (c.getResponseCode() == 206 && cr != null && cr.contains("/")) total = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
            else if (c.getResponseCode() == 200) total = c.getContentLengthLong();
        } catch (NumberFormatException ignored) {
        } finally { c.disconnect(); }
        if (total <= 0) throw new IOException("unknown size");
        return total;
    }

    /** Fetches part k from its next offset to e, reconnecting after a wait at the daily cap. */
    private static void part(String url, FileChannel fc, AtomicLongArray pos, int k, long e, AtomicBoolean stop) throws IOException {
        byte[] b = new byte[16384];
        while (pos.get(k) <= e && !stop.get()) {
            capWait(stop);
            if (stop.get()) return;
            HttpURLConnection c = open(url, pos.get(k), e);
            boolean capped = false;
            try (InputStream in = c.getInputStream()) {
                int n;
                while (!stop.get() && pos.get(k) <= e && (n = in.read(b, 0, (int) Math.min(b.length, e - pos.get(k) + 1))) > 0) {
                    fc.write(ByteBuffer.wrap(b, 0, n), pos.get(k));
                    pos.addAndGet(k, n);
                    if (count(n)) { capped = true; break; }
                }
            } finally { c.disconnect(); }
            // A stream that ends early leaves the part short, which fetch reports as incomplete.
            if (!capped) return;
        }
    }

    private static boolean metered() {
        try { return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered(); }
        catch (Exception e) { return false; }
    }

    /** Counts n bytes against the day's metered total and sleeps to the speed limit; true once the cap is reached. */
    private static boolean count(int n) throws InterruptedIOException {
        long wait = 0; boolean capped = false;
        if (capMb > 0 && metered()) {
            synchronized (Downloader.class) {
                used += n;
                capped = atCap();
                if (capped || System.currentTimeMillis() - usedSaved > 1000) { usedSaved = System.currentTimeMillis(); S.p(app).edit().putString("dl_day", dayKey).putLong("dl_used", used).apply(); }
            }
        }
        if (limitKb > 0) synchronized (Downloader.class) {
            long now = System.currentTimeMillis();
            // A new window keeps the bytes counted but not yet waited for, so the average holds the limit.
            if (now - winT > 3000) { winB = (long) Math.max(0, winB - (now - winT) * limitKb * 1.024); winT = now; }
            winB += n;
            wait = winB * 1000 / (limitKb * 1024L) - (now - winT);
        }
        if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException ie) { throw new InterruptedIOException("interrupted"); }
        return capped;
    }

    /** Starts the count afresh on a new day; true while the day's cap is reached. */
    private static synchronized boolean atCap() {
        String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        if (!day.equals(dayKey)) { dayKey = day; used = 0; }
        return used >= capMb * 1048576L;
    }

    /** Past the day's cap on a metered network, waits for the next day or an unmetered network. */
    private static void capWait(AtomicBoolean stop) throws InterruptedIOException {
        while (!stop.get() && capMb > 0 && metered() && atCap())
            try { Thread.sleep(1000); } catch (InterruptedException ie) { throw new InterruptedIOException("interrupted"); }
    }
}
