/*
 * Serves a byte range over HTTP as a series of requests of at most CHUNK bytes each, reading one
 * to exhaustion before opening the next at the current position. open records the requested range
 * and opens the first request, read advances pos and reopens the wrapped source when a request
 * runs dry, and close releases it. One DefaultHttpDataSource is reused for every request. When the
 * caller gives no length, the total size is taken from the first response's Content-Range header,
 * so later requests can stop at the end of the resource.
 */
package com.galrarix.app;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * بنفتح مقطع بحجم CHUNK بس ونقريه لحد ما يخلص، وبعدين نفتح اللي بعده
 * لحد ما نوصل لنهاية الملف (لو حجمه معروف).
 */
public final class ChunkedDataSource implements DataSource {

    /** حجم الطلب الواحد. */
    static final long CHUNK = 2L * 1024 * 1024;

    /**
     * Reused for every request; only one request is open on it at a time.
     */
    private final DefaultHttpDataSource inner;

    private DataSpec spec;
    /**
     * Absolute offset of the next byte to hand out, and the start of each new request.
     */
    private long pos;
    private long end = -1;      // نهاية المدى المطلوب أو حجم الملف الكلي (-1 لو مش معروف)
    private boolean open;

    public ChunkedDataSource(DefaultHttpDataSource.Factory httpFactory) {
        this.inner = httpFactory.createDataSource();
    }

    /** factory بتنشئ مثيل جديد في كل مرة. */
    public static DataSource.Factory factory(DefaultHttpDataSource.Factory httpFactory) {
        // Each call builds a fresh instance with its own wrapped source and position state.
        return () -> new ChunkedDataSource(httpFactory);
    }

    private long openChunk() throws IOException {
        long len = CHUNK;
        // Clamps the last request to what is left, e.g. end 5,000,000 and pos 4,194,304 give
        // min(2,097,152, 805,696) = 805,696.
        if (end != -1) len = Math.min(len, end - pos);
        DataSpec chunk = spec.buildUpon()
                .setPosition(pos)
                .setLength(len)
                .build();
        long got = inner.open(chunk);
        if (end == -1) {
            // لو جينا بـ Range، استخرج الحجم الكلي: "bytes X-Y/TOTAL"
            Map<String, List<String>> h = inner.getResponseHeaders();
            List<String> cr = null;
            // Header names are matched ignoring case, and a null key is skipped; if several match,
            // the last one wins.
            for (Map.Entry<String, List<String>> e : h.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Content-Range"))
                    cr = e.getValue();
            }
            if (cr != null && !cr.isEmpty()) {
                String v = cr.get(0);
                int s = v.lastIndexOf('/');
                // Takes the text after the last '/', so "bytes 0-2097151/8000000" gives 8000000; a
                // total that does not parse leaves end at -1.
                try { end = Long.parseLong(v.substring(s + 1).trim()); }
                    catch (Exception ignored) { }
            }
        }
        return got;
    }

    @Override
    public void addTransferListener(@NonNull TransferListener listener) {
        inner.addTransferListener(listener);
    }

    @Override
    public long open(@NonNull DataSpec dataSpec) throws IOException {
        this.spec = dataSpec;
        this.pos = dataSpec.position;
        // end is exclusive: position 100 with length 50 gives 150.
        this.end = dataSpec.length == C.LENGTH_UNSET
                ? -1 : dataSpec.position + dataSpec.length;
        // The flag is set only after this succeeds, so a failed open leaves close with nothing to
        // close.
        openChunk();
        open = true;
        // If openChunk just learned the total from Content-Range, this reports total minus pos
        // instead of unknown.
        return end == -1 ? C.LENGTH_UNSET : end - pos;
    }

    @Override
    public int read(@NonNull byte[] buf, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (true) {
            int r = inner.read(buf, off, len);
            if (r > 0) {
                pos += r;
                return r;
            }
            // نهاية المقطع (r == -1): لو لسه فيه بايتات بعد كده نفتح المقطع الجاي
            inner.close();
            // When the size is known and bytes remain, the loop falls through to open the next
            // request and read again.
            if (end != -1 && pos >= end) return C.RESULT_END_OF_INPUT;
            if (end == -1) return C.RESULT_END_OF_INPUT; // ملف حجمه مش معروف
            openChunk();
        }
    }

    @Override
    public Uri getUri() {
        return inner.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() { return inner.getResponseHeaders(); }

    @Override
    public void close() throws IOException {
        // The flag makes repeated close calls harmless.
        if (open) {
            open = false;
            inner.close();
        }
    }
}
