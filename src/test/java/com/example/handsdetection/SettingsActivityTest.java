/*
 * Gathers the settings page's SeekBars and Spinners in layout order and checks the defaults they
 * show. It then moves each control and checks the value Settings returns, which is what the camera
 * pages read.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Depth-first, with each parent before its children, so the list indices follow the on-screen
     * order.
     */
    private static void collect(View v, List<View> out) {
        if (v instanceof SeekBar || v instanceof Spinner) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void eachControlStoresWhatTheCameraPagesRead() {
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<View> controls = new ArrayList<>();
        collect(page.getWindow().getDecorView(), controls);
        // Opening the page shows the defaults and writes nothing.
        assertEquals(75, ((SeekBar) controls.get(0)).getProgress());
        assertEquals(1, ((SeekBar) controls.get(1)).getProgress());

        ((SeekBar) controls.get(0)).setProgress(45);
        ((SeekBar) controls.get(1)).setProgress(4);
        ((Spinner) controls.get(2)).setSelection(7);
        // Idled so any listener the Spinner posts runs before the values are read.
        Frames.idle();
        // Progress 45 reads back as 0.50, and progress 4 as 5 frames.
        assertEquals(0.50f, Settings.getSegConf(page), 1e-6);
        assertEquals(5, Settings.getValidFrames(page));
        assertEquals("1280x720", Settings.getResolution(page));
    }
}
