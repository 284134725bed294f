package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** DownloadDialog -> DownloadService -> Downloader -> file, Store entry and notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends DlBase {
    /** Opens the sheet for id, taps the row starting with label and returns the service start it makes. */
    Intent pick(Activity a, String id, String label, boolean again) {
        Dialog old = ShadowDialog.getLatestDialog();
        DownloadDialog.show(a, id, "عنوان", null);
        until(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((android.view.View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).getParent()).performClick();
        if (again) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("الفيديو ده موجود في التحميلات. تحمّله تاني؟", shadowOf(ask).getMessage().toString());
            assertNull("asks before starting", nextService());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        return nextService();
    }

    @Test public void everyFormatEndsInFileEntryAndNotification() throws Exception {
        S.p(app).edit().putBoolean("dl_extras", true).apply();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String id = "kosharyRec1";
        String[] rows = {"فيديو MP4 360p", "صوت M4A", "صوت Opus", "صوت MP3"};
        File[] outs = {movie(id), new File(dir(Environment.DIRECTORY_MUSIC), id + ".m4a"),
            new File(dir(Environment.DIRECTORY_MUSIC), id + ".webm"), new File(dir(Environment.DIRECTORY_MUSIC), id + ".mp3")};
        String[] src = {"muxed360.mp4", "audio.m4a", "audio.webm", null};
        for (int i = 0; i < rows.length; i++) {
            Intent it = pick(a, id, rows[i], i > 0);
            assertEquals(id, it.getStringExtra("id"));
            run(it);
            File f = outs[i];
            until(() -> stored(f) && task(id) == null, 30000);
            assertEquals("اكتمل التحميل", note(id));
            if (src[i] != null) assertArrayEquals(media(src[i]), bytes(f));
        }
        // 360p is the muxed stream alone: no taller video-only part was fetched for it
        assertFalse(new File(app.getCacheDir(), id + ".v").exists());
        // A real encode: MPEG-1 layer III frames at 192 kbps and 44.1 kHz, 626 bytes (627 padded), back to back.
        byte[] mp3 = bytes(outs[3]);
        int at = 0;
        do {
            assertEquals(0xFF, mp3[at] & 0xFF);
            assertEquals(0xFB, mp3[at + 1] & 0xFF);
            assertEquals(0xB0, mp3[at + 2] & 0xFC);
        } while ((at += 626 + (mp3[at + 2] >> 1 & 1)) < mp3.length);
        assertEquals(mp3.length, at);
        // dl_extras: the cover and the Arabic captions beside the video.
        File jpg = new File(dir(Environment.DIRECTORY_MOVIES), id + ".jpg"), srt = new File(dir(Environment.DIRECTORY_MOVIES), id + ".srt");
        until(() -> jpg.length() > 0 && srt.length() > 0, 10000);
        assertArrayEquals(media("thumb.jpg"), bytes(jpg));
        assertTrue(new String(bytes(srt), "UTF-8").startsWith("1\n00:00:00,000 --> 00:00:04,000\nأهلا بيكم في مطبخ سلمى\n"));
    }

    /** 1080p is merged from the video-only and audio streams; when the merge fails the muxed stream is saved. */
    @Test public void mergeOrFallBackToMuxed() throws Exception {
        String id = "phoneRevw04";
        run(dl(id, 1080));
        until(() -> stored(movie(id)) && task(id) == null, 30000);
        // The shadow extractor knows no tracks in the fetched parts, so the merge fails.
        assertArrayEquals(media("muxed360.mp4"), bytes(movie(id)));
        File v = new File(app.getCacheDir(), id + ".v"), a = new File(app.getCacheDir(), id + ".a");
        assertFalse("the fallback drops the parts", v.exists() || a.exists());
        // Given a track each, the muxer writes the video samples, then the audio ones, and the parts go.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(v.getAbsolutePath()), MediaFormat.createVideoFormat("video/avc", 1920, 1080), "VIDEO".getBytes());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a.getAbsolutePath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), "AUDIO".getBytes());
        run(dl(id, 1080));
        until(() -> task(id) == null, 30000);
        assertEquals("VIDEOAUDIO", new String(bytes(movie(id))));
        assertFalse(v.exists() || a.exists());
        assertEquals("اكتمل التحميل", note(id));
    }
}
