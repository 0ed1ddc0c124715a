package com.example.handsdetection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.handsdetection.stubs.StubCamera;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** Test helper: camera frames with solid hand shapes fed through the camera stand-in, and view look-ups. */
final class Frames {
    static final int BG = Color.rgb(48, 80, 144);
    static final int BACK = Color.rgb(176, 112, 80);
    static final int BACK2 = Color.rgb(208, 112, 80);
    static final int PALM = Color.rgb(240, 208, 176);

    private Frames() {}

    /** Grants the camera and registers the stand-in's back camera. */
    static void camera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StubCamera.install(app);
    }

    /** A 640x480 frame; each hand is {color, left, top, right, bottom}. */
    static Bitmap of(int[]... hands) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BG);
        Paint p = new Paint();
        for (int[] h : hands) {
            p.setColor(h[0]);
            c.drawRect(h[1], h[2], h[3], h[4], p);
        }
        return b;
    }

    /** Two hands side by side: the left one in {@code left}, the right one in {@code right}. */
    static Bitmap pair(int left, int right) {
        return of(new int[]{left, 60, 140, 260, 340}, new int[]{right, 380, 140, 580, 340});
    }

    /** Delivers the frame n times, letting the page's UI updates run after each. */
    static void feed(Bitmap frame, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            StubCamera.deliver(frame);
            idle();
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Keeps a page's camera thread busy for 300 ms, as a frame still in inference; the flag is set once it is done. */
    static AtomicBoolean busy(HandlerThread thread) {
        AtomicBoolean done = new AtomicBoolean();
        new Handler(thread.getLooper()).post(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            done.set(true);
        });
        return done;
    }

    /** The first shown TextView (or Button) under root whose text contains part, or null. */
    static TextView find(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }
}
