/*
 * Home screen that routes to the app's feature screens. The clip, clip-test, capture and
 * dataset-viewer buttons open their screens only when the activation code saved in the
 * device_config preferences passes GatewayLoginActivity.verifyActivationCode, and otherwise send
 * the user to the activation screen. Settings and activation open with no check. The device ID
 * used in that check is created once, saved under device_id_v4, and read back from then on.
 */
package com.example.handsdetection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Random;
import java.util.UUID;

public class MainActivity extends Activity {
    /**
     * Set in onCreate before any click listener exists, so each check a button triggers already
     * has an ID.
     */
    private String mDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获取或生成设备 ID
        mDeviceId = getOrCreateDeviceId();

        findViewById(R.id.btn_clip).setOnClickListener(v -> verifyAndNavigate(CameraClipActivity.class));
        findViewById(R.id.btn_clip_test).setOnClickListener(v -> verifyAndNavigate(ClipTestActivity.class));
        findViewById(R.id.btn_capture).setOnClickListener(v -> verifyAndNavigate(DataCollectActivity.class));
        findViewById(R.id.btn_dataset_viewer).setOnClickListener(v -> verifyAndNavigate(DatasetViewerActivity.class));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btn_activation).setOnClickListener(v -> {
            startActivity(new Intent(this, GatewayLoginActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到主页，重新校验一次激活状态
        checkActivationStatus();
    }

    /**
     * 拦截器：在跳转核心功能前进行即时校验
     */
    private void verifyAndNavigate(Class<?> targetActivity) {
        if (checkActivationStatus()) {
            // 校验通过，正常跳转
            startActivity(new Intent(this, targetActivity));
        } else {
            // 校验未通过，弹窗提示并引导至激活页
            Toast.makeText(this, "⚠️ 请先输入有效的激活码", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, GatewayLoginActivity.class));
        }
    }

    /**
     * 复用 Gateway 的逻辑校验本地缓存的激活码
     */
    private boolean checkActivationStatus() {
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        String savedCode = prefs.getString("activation_code", "");

        // 空码或以 UNLOCK- 开头的码直接拒绝
        if (savedCode.isEmpty() || savedCode.startsWith("UNLOCK-")) {
            return false;
        }

        // The value stored under last_max_wall in rollback_guard (0 if unset) goes to the verifier
        // together with the saved code and this device's ID.
        long lastMaxWall = getSharedPreferences("rollback_guard", MODE_PRIVATE).getLong("last_max_wall", 0);
        StringBuilder msg = new StringBuilder();
        boolean isOk = GatewayLoginActivity.verifyActivationCode(savedCode, mDeviceId, msg, lastMaxWall);

        return isOk;
    }

    /**
     * 获取设备 ID：首次生成后持久化存储
     */
    private String getOrCreateDeviceId() {
        SharedPreferences configPrefs = getSharedPreferences("device_config", MODE_PRIVATE);
        SharedPreferences guardPrefs = getSharedPreferences("rollback_guard", MODE_PRIVATE);

        // 获取记录的最大时间戳
        long lastMaxWall = guardPrefs.getLong("last_max_wall", 0);

        String savedId = configPrefs.getString("device_id_v4", null);

        // 已有 ID 时直接使用
        if (lastMaxWall > 0 && savedId != null && !savedId.isEmpty()) {
            return savedId;
        } else if (savedId != null && !savedId.isEmpty()) {
            return savedId;
        }

        // --- 到这里说明是第一次生成，或者没有记录 ---
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // 某些模拟器或特定机型返回固定值，此时强制切换到随机 UUID
        if (androidId == null || androidId.equals("9774d56d682e549c")) {
            androidId = UUID.randomUUID().toString();
        }

        // 生成 3 位随机后缀，防止 ID 碰撞
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        for (int i = 0; i < 3; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }

        // The result is "android_", then the ANDROID_ID or UUID, then three characters drawn from
        // 0-9 and A-Z.
        savedId = "android_" + androidId + sb.toString();

        // 永久保存设备 ID
        configPrefs.edit().putString("device_id_v4", savedId).apply();
        return savedId;
    }
}
