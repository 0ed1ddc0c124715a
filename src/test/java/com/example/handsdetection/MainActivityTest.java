/*
 * Tests the home page's routing: without a valid activation code, each of the four feature buttons
 * opens the activation page with a warning toast. The settings and activation buttons open their
 * pages directly, without a toast.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own freshly set-up
     * home page.
     */
    private final MainActivity mHome = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String next() {
        // Takes the next queued started intent off the queue, so each call checks a different
        // click.
        Intent i = shadowOf(mHome).getNextStartedActivity();
        return i.getComponent().getClassName();
    }

    @Test public void featureButtonsWithoutAValidCodeOpenActivation() {
        for (int id : new int[]{R.id.btn_clip, R.id.btn_clip_test, R.id.btn_capture, R.id.btn_dataset_viewer}) {
            mHome.findViewById(id).performClick();
            assertEquals(GatewayLoginActivity.class.getName(), next());
            assertEquals("⚠️ 请先输入有效的激活码", ShadowToast.getTextOfLatestToast());
        }
        // A stored code that was never issued for this device is no better than none.
        mHome.getSharedPreferences("device_config", 0).edit().putString("activation_code", "0123456789abcdef12345678").commit();
        mHome.findViewById(R.id.btn_clip).performClick();
        assertEquals(GatewayLoginActivity.class.getName(), next());
    }

    @Test public void settingsAndActivationOpenDirectly() {
        mHome.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next());
        mHome.findViewById(R.id.btn_activation).performClick();
        assertEquals(GatewayLoginActivity.class.getName(), next());
        // Neither button may show a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
