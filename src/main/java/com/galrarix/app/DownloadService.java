/*
 * Runs each requested download on its own worker thread under a foreground notification, admitting
 * workers one at a time through a shared lock that enforces the parallel limit, the schedule
 * window, network rules and queue order. A worker resolves streams through Api.player and fetches
 * them with Downloader. A progress callback keeps the shared Tasks.T record and the notification
 * up to date. The worker then merges separate video and audio tracks, takes a muxed stream, or
 * saves audio, optionally encoding it to MP3. Failed attempts are retried after a backoff, and
 * finished files are recorded in Store, optionally copied to a public folder and followed by
 * thumbnail and subtitle extras. The running counter keeps the service alive until its last worker
 * ends.
 */
package com.galrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Foreground download service. */
public class DownloadService extends Service {
    /**
     * Notification channel id; onStartCommand creates the channel under this id before any
     * notification is posted with it.
     */
    static final String CH = "dl";
    /**
     * Posts the completion toast on the main thread, because workers run on background threads.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Workers started by this service instance and not yet finished; whichever finishes last stops
     * foreground mode and the service.
     */
    private final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Monitor shared by all workers for admission; waiters poll it every 500 ms and are also woken
     * by notifyAll when a slot frees.
     */
    private static final Object LOCK = new Object();
    /**
     * Workers currently holding a download slot across all instances; only changed while holding
     * LOCK.
     */
    private static int active = 0;

    /** True if another task is waiting in line ahead of me. */
    private static boolean earlierQueued(Tasks.T me) {
        // Looks for any other task that is still queued, neither paused nor cancelled, and has a
        // smaller seq. Waiting workers therefore start in seq order even when several slots are
        // free.
        for (Tasks.T o : Tasks.map.values())
            if (o != me && "queued".equals(o.state) && !o.pause && !o.cancel && o.seq < me.seq)
                return true;
        return false;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Builds a task notification that opens DownloadsActivity when tapped. With text it shows just
     * that message and is not ongoing. With null text it shows an ongoing progress bar: pct -1
     * gives an indeterminate bar, while pct 37 gives a bar at 37 with the text 37%.
     */
    private Notification note(String title, int pct, String text) {
        Notification.Builder b = new Notification.Builder(this, CH);
        b.setSmallIcon(R.drawable.ic_download)
            .setContentTitle(title)
            .setOnlyAlertOnce(true);
        PendingIntent pi = PendingIntent.getActivity(this, 1,
            new Intent(this, DownloadsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        b.setContentIntent(pi);
        if (text != null) {
            b.setContentText(T.tr(this, text));
        } else {
            b.setContentText(pct < 0 ? T.tr(this, "بيجهّز...") : pct + "%");
            // Math.max keeps the bar value at 0 for the negative preparing state, while the last
            // argument makes the bar indeterminate.
            b.setProgress(100, Math.max(pct, 0), pct < 0).setOngoing(true);
        }
        return b.build();
    }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(CH, T.tr(this, "التحميلات"), NotificationManager.IMPORTANCE_LOW));
        // A null intent or a missing id leaves nothing to download, so the service stops itself.
        if (in == null || in.getStringExtra("id") == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String id = in.getStringExtra("id");
        String title = in.getStringExtra("title");
        // Quality defaults to 720; negative values select the audio-only modes in work.
        int q = in.getIntExtra("q", 720);
        // The notification id comes from the low 12 bits of the id hash plus 100, so it lies in
        // 100..4195; a hash ending in 0x345 gives 837 + 100 = 937.
        final int nid = (id.hashCode() & 0xFFF) + 100;
        Tasks.T ex = Tasks.map.get(id);
        // A task already running or queued for this id is left alone; the service only stops if
        // none of its own workers are active.
        if (ex != null && ("running".equals(ex.state) || "queued".equals(ex.state))) {
            if (running.get() == 0) stopSelf();
            return START_NOT_STICKY;
        }
        Tasks.T t = new Tasks.T();
        t.id = id; t.title = title; t.q = q;
        // Replaces any earlier record for this id, such as a paused, failed or finished one, with
        // a fresh task.
        Tasks.map.put(id, t);
        Notification n = note(title, -1, null);
        // Foreground mode is entered before the worker starts; a failure is only logged and the
        // download still proceeds.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(nid, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(nid, n);
        } catch (Throwable sfe) { U.logCrash(this, "startForeground", sfe); }
        // Incremented before the thread starts, so the worker's decrement in runDownload always
        // comes after it.
        running.incrementAndGet();
        t.state = "queued";
        DlQueue.add(this, id, title, q);
        new Thread(() -> runDownload(t, nid, title, id)).start();
        return START_NOT_STICKY;
    }

    private void runDownload(Tasks.T t, int nid, String title, String id) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Records whether this worker took a slot, so the tail of runDownload only releases a slot
        // it actually holds.
        boolean got = false;
        try {
            // Wait for our turn: parallel limit + schedule window + network rules + queue order.
            synchronized (LOCK) {
                // Ensures the scheduled-start notice is posted once per wait rather than on every
                // poll.
                boolean told = false;
                // Math.max guarantees at least one slot even if the setting is zero or negative.
                // Schedule and network changes send no notify, so the timed wait below is what
                // rechecks them.
                while (active >= Math.max(1, S.parallel(this)) || !S.inWindow(this)
                        || !netOk() || earlierQueued(t)) {
                    // A pause or cancel while waiting exits through the Paused handler without
                    // ever taking a slot.
                    if (t.pause || t.cancel) throw new Downloader.Paused("paused");
                    if (!told && !S.inWindow(this)) {
                        told = true;
                        nm.notify(nid, note(title, 0, "مجدول: هيبدأ الساعة " + S.schedStart(this) + ":00"));
                    }
                    LOCK.wait(500);
                }
                // Claimed inside the lock, so two waiters cannot both take the same free slot.
                active++;
                got = true;
            }
            t.state = "running";
            Downloader.configure(this);
            File res = null;
            int attempt = 0;
            // Retries until work returns a file; only Paused or an exhausted attempt count leaves
            // the loop.
            while (res == null) {
                try {
                    res = work(t, nid, nm);
                } catch (Downloader.Paused p) {
                    // Caught before the general handler and rethrown, so pause and cancel are
                    // never treated as retriable failures.
                    throw p;
                } catch (Exception e) {
                    // Auto resume: wait for network and retry instead of failing
                    // (bounded number of attempts).
                    if (t.cancel || t.pause) throw new Downloader.Paused("paused");
                    attempt++;
                    // Network-like errors get 60 retries and others get 2; the 61st or 3rd failure
                    // propagates to the failed handler.
                    if (attempt > (isNet(e) ? 60 : 2)) throw e;
                    t.state = "queued";
                    nm.notify(nid, note(title, Math.max(t.pct, 0), "انقطع التحميل، بيحاول يكمل تلقائي (" + attempt + ")"));
                    // The backoff grows by 3 s per attempt and caps at 30 s: attempt 4 waits 12 s,
                    // and attempt 10 and later wait 30 s.
                    long until = System.currentTimeMillis() + Math.min(30000L, attempt * 3000L);
                    // Loops until the backoff has elapsed and netOk also passes, checking for
                    // pause and cancel every 500 ms.
                    while (System.currentTimeMillis() < until || !netOk()) {
                        if (t.pause || t.cancel) throw new Downloader.Paused("paused");
                        Thread.sleep(500);
                    }
                    t.state = "running";
                }
            }
            // Reached only once work has returned a complete file.
            Store.addDownload(this, res.getAbsolutePath(), title, id);
            // Optional extras after the download: cover image + subtitle.
            if (S.p(this).getBoolean("dl_extras", false)) {
                final File rf = res;
                // Extras run on their own thread, so the slot and notification are released
                // without waiting for the thumbnail and captions.
                new Thread(() -> extras(rf, id)).start();
            }
            t.state = "done"; t.pct = 100;
            DlQueue.remove(this, id);
            nm.notify(nid, note(title, 100, "اكتمل التحميل"));
            uiHandler.post(() -> T.toast(this, "اكتمل التحميل ✓ (المكتبة > التحميلات)", Toast.LENGTH_LONG).show());
            // The record is dropped after success, whereas paused and failed records stay and are
            // saved.
            Tasks.map.remove(id);
        } catch (Downloader.Paused paused) {
            DlQueue.remove(this, id);
            // Cancel discards the files and the record; pause keeps both, so the task can be
            // started again.
            if (t.cancel) {
                cleanup(id);
                Tasks.map.remove(id);
                nm.cancel(nid);
            } else {
                t.state = "paused";
                Tasks.save(this);
                nm.notify(nid, note(title, 0, "متوقف مؤقتًا"));
            }
        } catch (Exception e) {
            DlQueue.remove(this, id);
            // String.valueOf turns a null message into the text null instead of throwing.
            t.state = "failed"; t.err = String.valueOf(e.getMessage());
            Tasks.save(this);
            nm.notify(nid, note(title, 0, "فشل: " + t.err));
        }
        // Frees the slot and wakes all waiters, so the next task in seq order can start at once.
        if (got) synchronized (LOCK) { active--; LOCK.notifyAll(); }
        // stopForeground(false) leaves the final notification visible after the service stops.
        if (running.decrementAndGet() <= 0) { stopForeground(false); stopSelf(); }
    }

    /** True if network is present and matches the wifi-only setting. */
    private boolean netOk() {
        // With wifi-only set, any metered network counts as unusable. If the check itself throws,
        // the network is assumed usable, so downloads do not stall.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) return false;
            return !S.wifiOnly(this) || !cm.isActiveNetworkMetered();
        } catch (Exception e) { return true; }
    }

    private static boolean isNet(Exception e) {
        // Treats socket, DNS, timeout and TLS exceptions as network failures, along with messages
        // that start with HTTP or equal incomplete or unknown size. These earn the longer retry
        // budget in runDownload.
        String m = String.valueOf(e.getMessage());
        return e instanceof java.net.SocketException || e instanceof java.net.UnknownHostException
            || e instanceof java.io.InterruptedIOException || e instanceof javax.net.ssl.SSLException
            || m.startsWith("HTTP") || m.equals("incomplete") || m.equals("unknown size");
    }

    private void cleanup(String id) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File dm = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // Covers every file a task of this id may produce: the cache parts .v and .a, the MP3's
        // source .src, the output in each format, and each file's .meta sibling. A file that does
        // not exist simply fails to delete.
        for (File f : new File[]{new File(getCacheDir(), id + ".v"), new File(getCacheDir(), id + ".a"),
                new File(getCacheDir(), id + ".src"), new File(dir, id + ".mp4"), new File(dm, id + ".m4a"),
                new File(dm, id + ".webm"), new File(dm, id + ".mp3")}) {
            f.delete();
            new File(f.getPath() + ".meta").delete();
        }
    }

    /** Map sub-step progress within a phase into the overall 0-100 the UI shows. */
    private Downloader.Progress prog(Tasks.T t, int nid, NotificationManager nm, long[] last, int base, int span) {
        // Each Progress instance covers one phase, scaling done/total into span points on top of
        // base; base 45 and span 50 with 500 of 1000 bytes gives 45 + 25 = 70.
        return (done, total) -> {
            t.pct = base + (int)(span * done / total);
            // Smoothed download speed in bytes/s.
            try {
                long nowT = System.currentTimeMillis();
                t.done = done; t.total = total;
                // The first sample, or a byte count that goes backwards as when a new phase
                // starts, resets the speed baseline instead of producing a negative rate.
                if (t.lastTs == 0 || done < t.lastBytes) { t.lastTs = nowT; t.lastBytes = done; }
                else if (nowT - t.lastTs >= 1000) {
                    // Speed is updated at most once a second, from the bytes gained over the
                    // elapsed time.
                    long inst = (done - t.lastBytes) * 1000 / Math.max(1, nowT - t.lastTs);
                    // Smoothing weights the old value 60% and the new one 40%, so 1000 and 2000
                    // B/s give 1400 B/s.
                    t.speed = t.speed == 0 ? inst : (t.speed * 6 + inst * 4) / 10;
                    t.lastTs = nowT; t.lastBytes = done;
                }
            } catch (Throwable ignored) {}
            long now = System.currentTimeMillis();
            // last is shared by every phase of one work call, so the notification refreshes at
            // most once per 800 ms even across phase switches.
            if (now - last[0] > 800) {
                last[0] = now;
                nm.notify(nid, note(t.title, t.pct, null));
            }
        };
    }

    private static byte[] httpGet(String u) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
        // Reads the whole response into memory; an error status makes getInputStream throw.
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        try (java.io.InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream()) {
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        } finally { c.disconnect(); }
    }

    /** Write <same name>.jpg (video thumbnail) and .srt (Arabic, else English,
     *  else first available captions) next to the file. */
    private void extras(File res, String id) {
        // The extension is removed so the .jpg and .srt share the media file's base name; dot > 0
        // keeps a name that starts with a dot whole.
        String base = res.getAbsolutePath();
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        try {
            // A thumbnail failure is logged and does not prevent the subtitle step.
            byte[] jb = httpGet(Api.IMG + "/vi/" + id + "/hqdefault.jpg");
            try (java.io.FileOutputStream fo = new java.io.FileOutputStream(base + ".jpg")) { fo.write(jb); }
        } catch (Throwable e) { U.logCrash(this, "dl-thumb-file", e); }
        try {
            Api.PlayerData d = Api.player(id);
            String[] pick = null;
            // Each caption entry is read with index 1 as its URL and index 2 as its language code.
            for (String[] c : d.captions) if (c.length > 2 && "ar".equals(c[2])) { pick = c; break; }
            if (pick == null) for (String[] c : d.captions) if (c.length > 2 && "en".equals(c[2])) { pick = c; break; }
            if (pick == null && !d.captions.isEmpty()) pick = d.captions.get(0);
            if (pick == null) return;
            String vtt = new String(httpGet(pick[1]), "UTF-8");
            StringBuilder sb = new StringBuilder(); int n = 0;
            // Converts WebVTT to SRT. Cues are separated by blank lines, blocks without a timing
            // arrow such as the header are skipped, and lines before the timing line are dropped.
            for (String blk : vtt.replace("\r", "").split("\n\n")) {
                if (blk.indexOf("-->") < 0) continue;
                String[] ls = blk.trim().split("\n");
                StringBuilder tx = new StringBuilder(); String tm = null;
                for (String l : ls) {
                    // Dots become commas to match SRT timestamps, so 00:00:01.500 becomes
                    // 00:00:01,500.
                    if (l.contains("-->")) tm = l.replace('.', ',');
                    else if (tm != null) tx.append(l).append("\n");
                }
                if (tm == null || tx.length() == 0) continue;
                // Cues are renumbered from 1, and settings such as align: or position: are
                // stripped from the timing line.
                sb.append(++n).append("\n")
                  .append(tm.replaceAll(" (align|position|line):[^ ]*", ""))
                  .append("\n").append(tx).append("\n");
            }
            // When no cue is usable, no .srt file is written.
            if (n == 0) return;
            try (java.io.FileOutputStream fo = new java.io.FileOutputStream(base + ".srt")) {
                fo.write(sb.toString().getBytes("UTF-8"));
            }
        } catch (Throwable e) { U.logCrash(this, "dl-srt", e); }
    }

    private File work(Tasks.T t, int nid, NotificationManager nm) throws Exception {
        String id = t.id, title = t.title; int q = t.q;
        Api.PlayerData d = Api.player(id);
        final int th = S.threads(this);
        long[] last = {0};
        // Negative quality selects audio only: -2 saves the best Opus stream as .webm, -3 encodes
        // the best audio to MP3, and any other negative value saves the best audio as .m4a.
        if (q < 0) {
            Api.Stream au = q == -2 ? Api.bestOpus(d) : Api.bestAudio(d);
            // MP3: download the best audio, then encode it on the device.
            if (q == -3 && au != null) {
                File dm = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                File src = new File(getCacheDir(), id + ".src");
                File ao = new File(dm != null ? dm : getFilesDir(), id + ".mp3");
                // The fetch fills only 0..85 of the progress bar, because the encoding step that
                // follows reports no progress.
                Downloader.fetch(au.url, src, th, prog(t, nid, nm, last, 0, 85), t);
                Mp3Encoder.toMp3(src, ao);
                // The source is deleted only after the encode has returned.
                src.delete();
                if (S.publicCopy(this)) publicCopy(ao, title, id);
                return ao;
            }
            if (au == null) throw new IOException("الصيغة دي مش متاحة للفيديو ده");
            File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            File ao = new File(dir != null ? dir : getFilesDir(), id + (q == -2 ? ".webm" : ".m4a"));
            Downloader.fetch(au.url, ao, th, prog(t, nid, nm, last, 0, 100), t);
            if (S.publicCopy(this)) publicCopy(ao, title, id);
            return ao;
        }
        Api.Stream m = Api.bestMuxed(d, q);
        Api.Stream v = Api.bestVideo(d, q), a = Api.bestAudio(d);
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = getFilesDir();
        File out = new File(dir, id + ".mp4");
        // Tracks are merged only when an MP4 video and an audio stream exist and, if there is a
        // muxed stream, the video is taller than it and within q. Muxed 360p against video 1080p
        // merges, while equal heights use the muxed file.
        boolean merge = v != null && a != null && v.mime.contains("mp4")
            && (m == null || v.height > m.height && v.height <= Api.maxHeight(q));
        // Progress: 0-45% video, 45-95% audio.
        if (merge) {
            File vf = new File(getCacheDir(), id + ".v"), af = new File(getCacheDir(), id + ".a");
            try {
                Downloader.fetch(v.url, vf, th, prog(t, nid, nm, last, 0, 45), t);
                Downloader.fetch(a.url, af, th, prog(t, nid, nm, last, 45, 50), t);
                muxTracks(vf, af, out);
                vf.delete(); af.delete();
            } catch (Downloader.Paused p) {
                throw p;
            } catch (Exception e) {
                // A merge failure falls back to the muxed stream when one exists, and the parts
                // go; otherwise the error goes to the retry loop.
                if (m == null) throw e;
                merge = false;
                for (File f : new File[]{vf, af}) { f.delete(); new File(f.getPath() + ".meta").delete(); }
            }
        }
        if (!merge) {
            if (m == null) throw new IOException("مفيش ملف متاح");
            Downloader.fetch(m.url, out, th, prog(t, nid, nm, last, 0, 100), t);
        }
        if (S.publicCopy(this)) publicCopy(out, title, id);
        return out;
    }

    private void muxTracks(File vf, File af, File out) throws IOException {
        // Uses the first video track of the video file and the first audio track of the audio
        // file. Both tracks must be added before start, and the extractors and muxer are released
        // even on failure.
        MediaMuxer mm = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor ve = new MediaExtractor(), ae = new MediaExtractor();
        try {
            ve.setDataSource(vf.getAbsolutePath()); ae.setDataSource(af.getAbsolutePath());
            int vi = pick(ve, "video/"), ai = pick(ae, "audio/");
            ve.selectTrack(vi); ae.selectTrack(ai);
            int vt = mm.addTrack(ve.getTrackFormat(vi)), at = mm.addTrack(ae.getTrackFormat(ai));
            mm.start();
            copy(ve, mm, vt); copy(ae, mm, at);
            mm.stop();
        } finally { ve.release(); ae.release(); mm.release(); }
    }
    /**
     * Returns the index of the first track whose MIME starts with the prefix; when none does it
     * throws, and work treats that as a merge failure.
     */
    private int pick(MediaExtractor e, String pre) throws IOException {
        for (int i = 0; i < e.getTrackCount(); i++) {
            String m = e.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith(pre)) return i;
        }
        throw new IOException("no track");
    }
    private void copy(MediaExtractor e, MediaMuxer mm, int track) {
        // One 4 MiB buffer is reused for each sample in turn.
        ByteBuffer buf = ByteBuffer.allocate(4 << 20);
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        while (true) {
            buf.clear();
            int n = e.readSampleData(buf, 0);
            // readSampleData returns a negative count at end of stream.
            if (n < 0) break;
            bi.offset = 0; bi.size = n;
            bi.presentationTimeUs = e.getSampleTime();
            // Only the sync flag is carried over, as the muxer's key-frame flag.
            bi.flags = (e.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            mm.writeSampleData(track, buf, bi);
            e.advance();
        }
    }

    /** Copies a finished file into a user-visible folder:
     *  Downloads/MD tube/ (mode 1), Music|Movies/MD tube/ (default),
     *  or the chosen tree (SAF, mode 2). Failures are silent. */
    private void publicCopy(File f, String title, String id) {
        try {
            boolean audio = f.getName().endsWith(".mp3") || f.getName().endsWith(".m4a") || f.getName().endsWith(".webm");
            boolean webm = f.getName().endsWith(".webm");
            boolean mp3 = f.getName().endsWith(".mp3");
            // Characters not allowed in file names become underscores, so a/b: c becomes a_b_ c,
            // and the extension follows the source file's format.
            String safe = (title != null ? title : id).replaceAll("[\\\\/:*?\"<>|]", "_")
                + (mp3 ? ".mp3" : (webm ? ".webm" : (audio ? ".m4a" : ".mp4")));
            String mime = mp3 ? "audio/mpeg" : (webm ? "audio/webm" : (audio ? "audio/mp4" : "video/mp4"));
            int mode = S.pubMode(this);
            java.io.OutputStream os = null;
            // In mode 2 with a chosen tree, the document is created at the tree's root. Otherwise
            // API 29 and later insert into MediaStore, and older versions get no copy because os
            // stays null.
            if (mode == 2 && !S.treeUri(this).isEmpty()) {
                android.net.Uri tree = android.net.Uri.parse(S.treeUri(this));
                android.net.Uri parent = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree,
                    android.provider.DocumentsContract.getTreeDocumentId(tree));
                android.net.Uri doc = android.provider.DocumentsContract.createDocument(getContentResolver(), parent, mime, safe);
                if (doc != null) os = getContentResolver().openOutputStream(doc);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safe);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                android.net.Uri coll;
                if (mode == 1) {
                    cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MD tube");
                    coll = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                } else if (audio) {
                    cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/MD tube");
                    coll = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/MD tube");
                    coll = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                android.net.Uri u = getContentResolver().insert(coll, cv);
                if (u != null) os = getContentResolver().openOutputStream(u);
            }
            if (os == null) return;
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
            } finally {
                os.close();
            }
        } catch (Exception ignored) {
        }
    }
}
