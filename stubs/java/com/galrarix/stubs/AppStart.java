/*
 * The host's part for a start (a stand-in for the Android device, not a test): starts the YouTube
 * stand-in, builds the launcher MainActivity under Robolectric with native graphics, waits for the
 * home feed, prints the screen's texts and writes a screenshot PNG (target/start.png, or the path
 * given as the first argument). The README gives the command that runs it.
 */
package com.galrarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class AppStart {
    public static void main(String[] a) throws Exception {
        System.setProperty("galrarix.shot", a.length > 0 ? a[0] : "target/start.png");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("stand-in: " + YtStandIn.ensure());
        Result r = new JUnitCore().run(Device.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's runner is the device here; its one method is the start. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    public static class Device {
        @Test public void start() throws Exception {
            KeyStoreStandIn.install(); // the device's keystore, for a sign-in during the run
            // The native graphics set up their JNI class references on first use: do it on this thread.
            android.graphics.BitmapFactory.decodeFile(new File(System.getProperty("galrarix.stubdata", "stubs/data"), "media/thumb.jpg").getPath());
            Activity m = Robolectric.buildActivity(com.galrarix.app.MainActivity.class).setup().get();
            View d = m.getWindow().getDecorView();
            for (int i = 0; i < 600 && !fed(d); i++) idle();
            for (int i = 0; i < 40; i++) idle(); // thumbnails and avatars
            d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
            d.layout(0, 0, d.getWidth(), d.getHeight());
            StringBuilder s = new StringBuilder(); texts(d, s);
            System.out.print(s);
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            File f = new File(System.getProperty("galrarix.shot")).getAbsoluteFile(); f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("screenshot: " + f);
        }

        static void idle() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25);
        }

        /** The feed holds rows and no loading footer. */
        static boolean fed(View v) {
            if (v instanceof RecyclerView) { RecyclerView.Adapter<?> a = ((RecyclerView) v).getAdapter();
                return a != null && a.getItemCount() > 0 && a.getItemViewType(a.getItemCount() - 1) != 99; }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (fed(((ViewGroup) v).getChildAt(i))) return true;
            return false;
        }

        static void texts(View v, StringBuilder s) {
            if (!v.isShown()) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append('\n');
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
