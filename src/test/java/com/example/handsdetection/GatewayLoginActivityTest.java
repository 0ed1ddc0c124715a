/*
 * Tests GatewayLoginActivity against its SharedPreferences files device_config and rollback_guard.
 * They cover the device ID shown on screen, an empty entry, a code of the wrong length, and a
 * well-formed code signed for no device. They also check that the unlock entry resets the ID, the
 * stored code and the clock mark, and that a stored code is flagged when the last seen time is
 * later than now.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayLoginActivityTest {
    private static final long DAY_MS = 86400000L;

    private GatewayLoginActivity open() { return Robolectric.buildActivity(GatewayLoginActivity.class).setup().get(); }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static String enter(GatewayLoginActivity page, String code) {
        ((EditText) page.findViewById(R.id.et_activation_code)).setText(code);
        page.findViewById(R.id.btn_verify).performClick();
        return ((TextView) page.findViewById(R.id.tv_status)).getText().toString();
    }

    /** A code window of [today-1, today+30] in days, with a signature made for no device. */
    private static String unsignedCode() {
        // Day number: epoch seconds plus 8*3600, divided by 86400; 16 hex characters plus two
        // 4-digit hex days make 24 characters.
        long today = (System.currentTimeMillis() / 1000 + 8 * 3600) / 86400;
        return "0123456789abcdef" + String.format("%04x%04x", today - 1, today + 30);
    }

    @Test public void badCodesAreRefusedWithTheirReason() {
        GatewayLoginActivity page = open();
        String id = prefs("device_config").getString("device_id_v4", "");
        assertTrue(((TextView) page.findViewById(R.id.tv_device_info)).getText().toString().startsWith("设备ID: " + id));

        enter(page, "");
        // An empty entry gives only a toast; the status line is not changed.
        assertEquals("⚠️ 请输入激活码或解锁码", ShadowToast.getTextOfLatestToast());
        assertEquals("❌ 激活码格式错误（应为 24 位）", enter(page, "12345"));
        // The length and day window are fine, but the signature matches no device, so it is
        // refused while the state stays activatable.
        String status = enter(page, unsignedCode());
        assertTrue(status, status.startsWith("❌ 激活码无效（设备不匹配或被篡改）"));
        assertTrue(status, status.contains("当前状态：✅ 可激活"));
        // A refused code must leave the page open.
        assertFalse(page.isFinishing());
    }

    @Test public void unlockResetsTheDeviceIdAndTheCode() {
        GatewayLoginActivity page = open();
        String before = prefs("device_config").getString("device_id_v4", "");
        // Stores a code and a clock mark so the test can check that the unlock erases both.
        prefs("device_config").edit().putString("activation_code", unsignedCode()).commit();
        prefs("rollback_guard").edit().putLong("last_max_wall", System.currentTimeMillis()).commit();

        assertTrue(enter(page, "UNLOCK-1").startsWith("✅ 缓存已彻底清除"));
        String after = prefs("device_config").getString("device_id_v4", "");
        assertNotEquals(before, after);
        assertTrue(((TextView) page.findViewById(R.id.tv_device_info)).getText().toString().contains(after));
        assertEquals("", prefs("device_config").getString("activation_code", ""));
        assertFalse(prefs("rollback_guard").contains("last_max_wall"));
    }

    @Test public void aClockTurnedBackPastTheCodesEndIsFlagged() {
        long today = (System.currentTimeMillis() / 1000 + 8 * 3600) / 86400;
        // A code whose window ended ten days ago, with a last seen time one day ahead of now, is
        // flagged as soon as the page opens.
        prefs("device_config").edit().putString("activation_code",
                "0123456789abcdef" + String.format("%04x%04x", today - 30, today - 10)).commit();
        prefs("rollback_guard").edit().putLong("last_max_wall", System.currentTimeMillis() + DAY_MS).commit();
        GatewayLoginActivity page = open();
        assertTrue(((TextView) page.findViewById(R.id.tv_status)).getText().toString().startsWith("⛔ 检测到系统时间被回拨"));
    }
}
