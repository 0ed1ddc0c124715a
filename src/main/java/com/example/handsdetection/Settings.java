/*
 * Static wrappers over the yolo_settings SharedPreferences, each with a default that is returned
 * while its key has never been written. Every setter writes with apply, so the value is readable
 * at once in this process while the disk write happens in the background. Values are stored
 * exactly as given, with no range checks.
 */
package com.example.handsdetection;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences 封装：分割置信度、有效帧数、分辨率预设、CLIP 阈值、左右互换。 */
public class Settings {
    /**
     * Every call goes through the application context, so any Context passed in reads and writes
     * the same file.
     */
    private static final String PREFS = "yolo_settings";
    private static final String KEY_SEG_CONF = "seg_conf";
    private static final String KEY_VALID_FRAMES = "valid_frames";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_CLIP_THR_BACK = "clip_thr_back";
    private static final String KEY_CLIP_THR_PALM = "clip_thr_palm";
    private static final String KEY_SWAP_LR = "capture_swap_lr";

    /**
     * Used by getSegConf when nothing has been stored yet; the other DEF_ constants play the same
     * role for their getters.
     */
    public static final float DEF_SEG_CONF = 0.80f;
    public static final int   DEF_VALID_FRAMES = 2;
    /**
     * Kept as a "WIDTHxHEIGHT" string; this class never parses it.
     */
    public static final String DEF_RESOLUTION = "640x480";
    /**
     * The back and palm thresholds are stored under separate keys and can be set independently.
     */
    public static final float DEF_CLIP_THR_BACK = 0.70f;
    public static final float DEF_CLIP_THR_PALM = 0.70f;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static float getSegConf(Context ctx) { return prefs(ctx).getFloat(KEY_SEG_CONF, DEF_SEG_CONF); }
    public static void setSegConf(Context ctx, float v) { prefs(ctx).edit().putFloat(KEY_SEG_CONF, v).apply(); }

    public static int getValidFrames(Context ctx) { return prefs(ctx).getInt(KEY_VALID_FRAMES, DEF_VALID_FRAMES); }
    public static void setValidFrames(Context ctx, int v) { prefs(ctx).edit().putInt(KEY_VALID_FRAMES, v).apply(); }

    public static String getResolution(Context ctx) { return prefs(ctx).getString(KEY_RESOLUTION, DEF_RESOLUTION); }
    public static void setResolution(Context ctx, String v) { prefs(ctx).edit().putString(KEY_RESOLUTION, v).apply(); }

    public static float getClipThrBack(Context ctx) { return prefs(ctx).getFloat(KEY_CLIP_THR_BACK, DEF_CLIP_THR_BACK); }
    public static void setClipThrBack(Context ctx, float v) { prefs(ctx).edit().putFloat(KEY_CLIP_THR_BACK, v).apply(); }
    public static float getClipThrPalm(Context ctx) { return prefs(ctx).getFloat(KEY_CLIP_THR_PALM, DEF_CLIP_THR_PALM); }
    public static void setClipThrPalm(Context ctx, float v) { prefs(ctx).edit().putFloat(KEY_CLIP_THR_PALM, v).apply(); }

    /** 数据采集界面左右手映射是否互换（默认关闭）。 */
    public static boolean getSwapLR(Context ctx) { return prefs(ctx).getBoolean(KEY_SWAP_LR, false); }
    public static void setSwapLR(Context ctx, boolean v) { prefs(ctx).edit().putBoolean(KEY_SWAP_LR, v).apply(); }
}
