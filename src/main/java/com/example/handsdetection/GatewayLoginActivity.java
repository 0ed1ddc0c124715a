/*
 * Gates the app behind a 24-hex-digit activation code bound to a per-install device ID, and checks
 * whether the system clock has been set back. A watermark holding the latest recorded wall-clock
 * time is kept in the rollback_guard preferences. It is advanced on create, on resume, after a
 * successful verification and by a four-hour timer, and it is read by the rollback check, the
 * verifier and the span display. The code in device_config is saved on every edit and checked
 * again without prompting on create. A code starting with UNLOCK- instead wipes the watermark, the
 * saved code and the device ID. Verification hashes the ID's last five characters with the code's
 * two day fields, then checks the date window in UTC+8.
 */
package com.example.handsdetection;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class GatewayLoginActivity extends Activity {

    private static final String TAG = "GatewayLogin";
    private static final String PREFS_GUARD = "rollback_guard";
    /**
     * Slack for the rollback check: the clock may read up to 300000 ms before the watermark before
     * anything more is checked.
     */
    private static final long   TOLERANCE_MS = 5 * 60 * 1000L; // 5分钟容错
    /**
     * 28800 seconds, subtracted so that day numbers in codes count midnights in UTC+8 rather than
     * UTC.
     */
    private static final long   TZ_SEC       = 8 * 3600L;     // UTC+8 偏移秒数

    private EditText etCode;
    private Button btnVerify;
    private TextView tvStatus;
    private TextView tvDeviceInfo;
    private View viewStatus;

    private String mDeviceId;
    /**
     * Result of the latest rollback check; it is reset to true after an unlock or a successful
     * activation.
     */
    private boolean timeOk      = true;
    /**
     * Only true while the code in the field has verified; the periodic timer and onResume advance
     * the watermark only while it holds.
     */
    private boolean isActivated = false;
    /**
     * Set while the saved code is written back into the field, so the watcher neither saves it
     * again nor clears isActivated.
     */
    private boolean suppressWatcher = false;

    // ★ 四小时定时器
    private Handler mTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 14400000 ms for as long as the activity lives; onDestroy removes it.
     */
    private Runnable mTimeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_login);

        etCode = findViewById(R.id.et_activation_code);
        btnVerify = findViewById(R.id.btn_verify);
        tvStatus = findViewById(R.id.tv_status);
        tvDeviceInfo = findViewById(R.id.tv_device_info);

        // The device ID must exist before the info panel is drawn and before any code is verified
        // against it.
        mDeviceId = getOrCreateDeviceId();
        refreshDeviceInfoUI();

        // The rollback check runs before the saved code is tried, so a failed check skips the
        // silent re-verification below.
        timeOk = checkTimeRollback();
        applyTimeState(timeOk);

        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        String lastCode = prefs.getString("activation_code", "");

        // A saved UNLOCK- value is never put back into the field or verified; only real activation
        // codes are restored.
        if (etCode != null && !lastCode.isEmpty() && !lastCode.startsWith("UNLOCK-")) {
            suppressWatcher = true;
            etCode.setText(lastCode);
            etCode.setSelection(lastCode.length());
            suppressWatcher = false;

            if (timeOk) {
                StringBuilder msg = new StringBuilder();
                long lastMaxWall = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE).getLong("last_max_wall", 0);
                // If this silent check fails, nothing is shown and isActivated stays false; the
                // user has to press verify.
                if (verifyActivationCode(lastCode, mDeviceId, msg, lastMaxWall)) {
                    isActivated = true;
                    updateMaxTimeIfSafe();
                    if (tvStatus != null) {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText("✅ " + msg);
                        tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                    }
                }
            }
        }

        if (etCode != null) {
            etCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Every real edit saves the trimmed text straight away, so device_config
                    // always holds what is in the field, including an empty string once the field
                    // is cleared.
                    if (suppressWatcher) return;
                    String current = s.toString().trim();

                    SharedPreferences sp = getSharedPreferences("device_config", MODE_PRIVATE);
                    sp.edit().putString("activation_code", current).apply();

                    // Any edit cancels an earlier activation, so the timer stops advancing the
                    // watermark until a code verifies again.
                    if (isActivated) {
                        isActivated = false;
                    }
                }
            });
        }

        if (btnVerify != null) {
            btnVerify.setOnClickListener(v -> {
                String code = etCode != null ? etCode.getText().toString().trim() : "";
                if (code.isEmpty()) {
                    Toast.makeText(this, "⚠️ 请输入激活码或解锁码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The unlock path clears the watermark, the saved code and the device ID. Clearing
                // the field then fires the watcher, which saves an empty code. A new ID is made
                // with a fresh random suffix, which changes its last five characters, so codes
                // bound to the old ID will usually stop matching.
                if (code.startsWith("UNLOCK-")) {
                    getSharedPreferences(PREFS_GUARD, MODE_PRIVATE).edit().remove("last_max_wall").apply();
                    getSharedPreferences("device_config", MODE_PRIVATE).edit().remove("activation_code").apply();
                    getSharedPreferences("device_config", MODE_PRIVATE).edit().remove("device_id_v4").apply();
                    etCode.setText("");
                    isActivated = false;
                    timeOk = true;
                    applyTimeState(true);

                    showStatus("✅ 缓存已彻底清除！已重置设备ID，请将新ID报给客服获取新激活码。", "#4CAF50");

                    mDeviceId = getOrCreateDeviceId();
                    refreshDeviceInfoUI();
                    Toast.makeText(this, "✅ 解锁成功", Toast.LENGTH_LONG).show();
                    return;
                }

                long currentMaxWall = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE).getLong("last_max_wall", 0);
                // This pre-check rejects anything that is not exactly 24 hex digits after dashes
                // and spaces are removed. Its text is also shown under the result, whether or not
                // verification succeeds.
                String span = decodeActivationSpan(code, currentMaxWall);
                if (span == null) {
                    showStatus("❌ 激活码格式错误（应为 24 位）", "#F44336");
                    return;
                }

                StringBuilder msg = new StringBuilder();
                boolean ok = verifyActivationCode(code, mDeviceId, msg, currentMaxWall);

                if (ok) {
                    isActivated = true;
                    timeOk = true;
                    applyTimeState(true);
                    // The watermark update reads the code the watcher already saved while typing,
                    // which is the same trimmed text as code here.
                    updateMaxTimeIfSafe();

                    getSharedPreferences("device_config", MODE_PRIVATE).edit().putString("activation_code", code).apply();
                    showStatus("✅ " + msg + "\n\n" + span, "#4CAF50");
                    Toast.makeText(this, "激活成功，即将返回主页", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    isActivated = false;
                    showStatus("❌ " + msg + "\n\n" + span, "#F44336");
                }
            });
        }

        // ★ 每四小时校准一次时间
        mTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // The watermark only moves when the check passes, so a clock that reads too early
                // does not refresh it.
                if (isActivated && checkTimeRollback()) {
                    updateMaxTimeIfSafe();
                }
                mTimeHandler.postDelayed(this, 4 * 60 * 60 * 1000L);
            }
        };
        mTimeHandler.postDelayed(mTimeRunnable, 4 * 60 * 60 * 1000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean ok = checkTimeRollback();
        // The status text is redrawn only when the result changes, so a message shown by
        // showStatus stays while the state is unchanged.
        if (ok != timeOk) { timeOk = ok; applyTimeState(timeOk); }
        if (timeOk && isActivated) {
            updateMaxTimeIfSafe();
        }
        refreshDeviceInfoUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeHandler != null && mTimeRunnable != null) {
            mTimeHandler.removeCallbacks(mTimeRunnable);
        }
    }

    private void refreshDeviceInfoUI() {
        if (tvDeviceInfo == null) return;
        String nowText = fmtDateTime(System.currentTimeMillis() / 1000L);
        long lastMaxWall = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE).getLong("last_max_wall", 0L);
        // A watermark of 0 means none has been recorded, either on a first run or after an unlock.
        String lastMaxText = (lastMaxWall == 0L) ? "未建立（等待首次验证）" : fmtDateTime(lastMaxWall / 1000L);
        tvDeviceInfo.setText("设备ID: " + mDeviceId + "\n当前时间: " + nowText + "\n上次记录: " + lastMaxText);
    }

    // 仅在时间向前流逝且已保存的激活码未过期时推进时间水位线
    private void updateMaxTimeIfSafe() {
        SharedPreferences prefs = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE);
        long lastMaxWall = prefs.getLong("last_max_wall", 0L);
        long nowWall = System.currentTimeMillis();
        
        // 只有当时间向前流逝时才录入新水位线，不记录回拨时间
        if (nowWall > lastMaxWall) {
            String savedCode = getSharedPreferences("device_config", MODE_PRIVATE).getString("activation_code", "");
            // With no saved code the watermark is not written. A code that cannot be parsed gives
            // an expiry of 0, which lets the watermark advance with no limit.
            if (!savedCode.isEmpty()) {
                long codeExpireSec = extractCodeExpireTime(savedCode);
                
                // 获取真实的 UTC 秒数计算当前墙钟
                long nowUtcSec = nowWall / 1000L;
                
                // 双重校验：只有当用户还在合法有效期内跑的流逝时间，才刷新墙钟上限
                if (codeExpireSec <= 0 || nowUtcSec <= codeExpireSec) {
                    prefs.edit().putLong("last_max_wall", nowWall).apply();
                    runOnUiThread(this::refreshDeviceInfoUI);
                }
            }
        }
    }

    // 回拨检测（允许容错）
    private boolean checkTimeRollback() {
        SharedPreferences prefs = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE);
        long lastMaxWall = prefs.getLong("last_max_wall", 0);
        long nowWall = System.currentTimeMillis();
        
        // Before any watermark exists, every clock reading passes.
        if (lastMaxWall == 0) return true;
        // Example: watermark 1000000000 ms and clock 999600000 ms gives a gap of 400000 ms, which
        // is more than 300000, so the saved code is checked. The check fails only when the
        // watermark already lies past that code's expiry.
        if (nowWall < lastMaxWall - TOLERANCE_MS) {
            String savedCode = getSharedPreferences("device_config", MODE_PRIVATE).getString("activation_code", "");
            if (!savedCode.isEmpty() && !savedCode.startsWith("UNLOCK-")) {
                long codeExpireSec = extractCodeExpireTime(savedCode);
                if (codeExpireSec > 0) {
                    long lastMaxWallSec = lastMaxWall / 1000L;
                    if (lastMaxWallSec > codeExpireSec) {
                        return false; // 拦截回拨时间，报警
                    }
                }
            }
        }
        return true;
    }

    // ================== 激活验证工具 ==================
    private static long extractCodeExpireTime(String code) {
        try {
            String raw = code.replaceAll("[\\-\\s]", "").toLowerCase();
            if (raw.length() != 24) return 0;
            // The last four hex digits are the end day. Example: 0001 gives 1*86400 + 86399 -
            // 28800 = 143999, which is the last second of that day in UTC+8.
            long weDay = Long.parseLong(raw.substring(20, 24), 16);
            long weUtcSec = weDay * 86400L + 86399L - TZ_SEC;
            return weUtcSec;
        } catch (Exception e) {
            return 0;
        }
    }

    private void showStatus(String text, String colorHex) {
        if (tvStatus == null) return;
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(text);
        tvStatus.setTextColor(Color.parseColor(colorHex));
    }

    public static boolean verifyActivationCode(String input, String deviceId,
                                               StringBuilder errMsg, long lastMaxWall) {
        // Layout after dashes and spaces are removed: 16 hex digits of MD5 check, 4 hex digits for
        // the start day, then 4 hex digits for the end day.
        String raw = input.replaceAll("[\\-\\s]", "").toLowerCase();
        if (raw.length() != 24) { errMsg.append("激活码长度错误"); return false; }

        String codeMd5 = raw.substring(0, 16);
        String wsHex = raw.substring(16, 20);
        String weHex = raw.substring(20, 24);

        // key5 is the last five characters of the ID without its prefix. Since the ID ends in a
        // three-character random suffix, key5 is usually two characters of ANDROID_ID followed by
        // that suffix.
        String key5 = deviceId.replace("android_", "");
        if (key5.length() < 5) { errMsg.append("设备ID异常"); return false; }
        key5 = key5.substring(key5.length() - 5);

        // The first 16 hex digits of MD5(key5 + wsHex + weHex) must match the code. The day fields
        // are taken from the lowercased code, and key5 keeps its case.
        String expectMd5 = md5Hex(key5 + wsHex + weHex).substring(0, 16);

        if (!expectMd5.equalsIgnoreCase(codeMd5)) {
            errMsg.append("激活码无效（设备不匹配或被篡改）");
            return false;
        }

        long wsSec, weSec;
        try {
            long wsDay = Long.parseLong(wsHex, 16);
            long weDay = Long.parseLong(weHex, 16);
            // The start is midnight in UTC+8 and the end is 23:59:59 in UTC+8. Example: day 1
            // gives 57600 to 143999 seconds.
            wsSec = wsDay * 86400L - TZ_SEC;
            weSec = weDay * 86400L + 86399L - TZ_SEC;
        } catch (NumberFormatException e) {
            errMsg.append("激活码格式错误");
            return false;
        }

        long nowSec       = System.currentTimeMillis() / 1000L;
        long lastMaxSec = lastMaxWall / 1000L;

        if (nowSec < wsSec) {
            errMsg.append("激活窗口未开始（").append(fmtDate(wsSec)).append(" 起可用）");
            return false;
        }
        if (nowSec > weSec) {
            errMsg.append("当前时间已超过激活截止日期（").append(fmtDate(weSec)).append("）");
            return false;
        }
        
        // 防篡改校验
        if (lastMaxWall > 0 && lastMaxSec > weSec) {
            errMsg.append("激活码已作废（历史时间 ").append(fmtDate(lastMaxSec)).append(" 已越界）");
            return false;
        }

        // Days left are rounded up. Example: 90000 s left gives (90000+86399)/86400 = 2.
        long leftDays = ((weSec - nowSec) + 86399L) / 86400L;
        errMsg.append("激活成功，剩 ").append(leftDays).append(" 天");
        return true;
    }

    public static String decodeActivationSpan(String input, long lastMaxWall) {
        if (input == null) return null;
        String raw = input.replaceAll("[\\-\\s]", "").toLowerCase();
        if (raw.length() != 24) return null;
        if (!raw.matches("[0-9a-f]{24}")) return null;

        long wsSec, weSec;
        try {
            long wsDay = Long.parseLong(raw.substring(16, 20), 16);
            long weDay = Long.parseLong(raw.substring(20, 24), 16);
            wsSec = wsDay * 86400L - TZ_SEC;
            weSec = weDay * 86400L + 86399L - TZ_SEC;
        } catch (NumberFormatException e) {
            return null;
        }

        long nowSec = System.currentTimeMillis() / 1000L;
        long lastMaxSec = lastMaxWall / 1000L;
        // The state is judged against the later of the clock and the watermark, so setting the
        // clock back does not bring back days that have passed.
        long effectiveNowSec = Math.max(nowSec, lastMaxSec);

        // Counts whole days including both ends. Example: when the start and end day are the same,
        // (86399+1)/86400 = 1.
        long spanDays = (weSec - wsSec + 1L) / 86400L;

        String state;
        if (nowSec < wsSec) {
            state = "⏳ 未到激活时间，请于 " + fmtDate(wsSec) + " 起激活";
        } else if (lastMaxWall > 0 && lastMaxSec > weSec) {
            state = "❌ 历史记录越界，已作废";
        } else if (effectiveNowSec > weSec) {
            state = "❌ 已过期（窗口已结束）";
        } else {
            long leftDays = ((weSec - effectiveNowSec) + 86399L) / 86400L;
            state = "✅ 可激活，剩余 " + leftDays + " 天";
        }

        return "激活开始：" + fmtDateTime(wsSec)
                + "\n激活结束：" + fmtDateTime(weSec)
                + "\n有效天数：" + spanDays + " 天"
                + "\n当前状态：" + state;
    }

    private void applyTimeState(boolean ok) {
        runOnUiThread(() -> {
            if (tvStatus == null) return;
            // The verify button is enabled in both states, so a code can still be entered after a
            // rollback is detected.
            if (btnVerify != null) btnVerify.setEnabled(true);

            if (ok) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText("📱 设备已就绪，请输入激活码");
                tvStatus.setTextColor(Color.parseColor("#888888"));
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText("⛔ 检测到系统时间被回拨\n请调回正确时间，或输入有效的续费激活码解锁");
                tvStatus.setTextColor(Color.parseColor("#F44336"));
            }
        });
    }

    // ==================== 设备ID生成逻辑 ====================

    // 生成带本地随机后缀的 v4 设备ID
    private String getOrCreateDeviceId() {
        SharedPreferences devicePrefs = getSharedPreferences("device_config", MODE_PRIVATE);
        SharedPreferences guardPrefs = getSharedPreferences(PREFS_GUARD, MODE_PRIVATE);
        long lastMaxWall = guardPrefs.getLong("last_max_wall", 0L);

        // 已建立时间记录时保留原 ID
        String id = devicePrefs.getString("device_id_v4", null);
        // An existing non-empty ID is returned whether or not a watermark exists. Only when no ID
        // is stored is a new one made and saved.
        if (lastMaxWall > 0 && id != null && !id.isEmpty()) {
            return id;
        }

        if (id != null && !id.isEmpty()) {
            return id; // 已有 ID 时保留不动
        }

        // 以 ANDROID_ID 为基础，附加 3 位随机后缀生成新 ID
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.equals("9774d56d682e549c")) {
            androidId = UUID.randomUUID().toString(); // ANDROID_ID 缺失或为已知无效值时改用随机 UUID
        }
        
        // 生成 3 位随机字母数字：[A-Z0-9]{3}
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        String randomSuffix = sb.toString();

        id = "android_" + androidId + randomSuffix;
        devicePrefs.edit().putString("device_id_v4", id).apply();
        Log.d(TAG, "🆕 强制生成了全新的 v4 设备ID: " + id);
        return id;
    }

    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, 32 characters in all, which matches the
            // lowercased code field it is compared with.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String fmtDate(long sec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Dates are formatted in GMT+8, the same offset as TZ_SEC, so a day number's window is
        // shown as midnight to 23:59:59 of that day.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }

    private static String fmtDateTime(long sec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }
}
