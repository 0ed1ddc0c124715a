/*
 * Builds the settings screen entirely in code: a detection-confidence slider, a confirmation-frame
 * slider and a resolution drop-down, stacked in a scrolling vertical layout. Each control starts
 * from the value read from Settings and writes every change straight back through the matching
 * Settings setter, with no separate save step.
 */
package com.example.handsdetection;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/** 设置页:分割置信度 + 确认帧数 + 分辨率。保存到 Settings。 */
public class SettingsActivity extends Activity {
    /**
     * Value labels shown under each slider; the slider listeners rewrite them on every move.
     */
    private TextView mConfVal, mFrameVal;
    /**
     * Spinner entries, shown and stored as they are; the selected spinner position indexes
     * straight into this array.
     */
    private static final String[] RESOLUTIONS = {
            "176x144","320x240","352x288","640x360","640x480","800x600",
            "1024x768","1280x720","1600x1200","1920x1080","2048x1536","2560x1440"};
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(32, 48, 32, 32);

        TextView title = new TextView(this);
        title.setText("设置");
        title.setTextSize(24);
        title.setTextColor(Color.BLACK);
        title.setPadding(0, 0, 0, 32);

        TextView t1 = new TextView(this);
        t1.setText("找手置信度（越高越严格）");
        t1.setTextSize(18);
        t1.setTextColor(Color.BLACK);

        mConfVal = new TextView(this);
        mConfVal.setTextSize(16);
        mConfVal.setTextColor(Color.DKGRAY);

        float cur = Settings.getSegConf(this);
        SeekBar sb1 = new SeekBar(this);
        sb1.setMax(90);
        // Maps confidence 0.05–0.95 onto progress 0–90, e.g. a stored 0.50 gives 50 - 5 = 45.
        sb1.setProgress(Math.round(cur * 100) - 5);
        mConfVal.setText(String.format("%.2f", cur));
        // The listener is attached after the initial setProgress, so loading the screen does not
        // write the current value back.
        sb1.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Inverse of the mapping above: progress 0 gives 0.05, 45 gives 0.50 and 90 gives
                // 0.95, in steps of 0.01.
                float v = (p + 5) / 100f;
                mConfVal.setText(String.format("%.2f", v));
                Settings.setSegConf(SettingsActivity.this, v);
            }
        });

        TextView t2 = new TextView(this);
        t2.setText("确认帧数（连续 N 帧正确才确认，1-10）");
        t2.setTextSize(18);
        t2.setTextColor(Color.BLACK);

        mFrameVal = new TextView(this);
        mFrameVal.setTextSize(16);
        mFrameVal.setTextColor(Color.DKGRAY);

        int curF = Settings.getValidFrames(this);
        SeekBar sb2 = new SeekBar(this);
        // Progress 0–9 stands for 1–10 frames, e.g. a stored 3 is shown at progress 2.
        sb2.setMax(9);
        sb2.setProgress(curF - 1);
        mFrameVal.setText(String.valueOf(curF));
        sb2.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Every move, dragging included, is stored at once, since the user flag is
                // ignored.
                int v = p + 1;
                mFrameVal.setText(String.valueOf(v));
                Settings.setValidFrames(SettingsActivity.this, v);
            }
        });

        TextView t3 = new TextView(this);
        t3.setText("分辨率");
        t3.setTextSize(18);
        t3.setTextColor(Color.BLACK);

        Spinner sp = new Spinner(this);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, RESOLUTIONS);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        String curRes = Settings.getResolution(this);
        int sel = 0;
        // A stored resolution that matches no entry leaves sel at 0, so the first entry is shown.
        for (int i = 0; i < RESOLUTIONS.length; i++) if (RESOLUTIONS[i].equals(curRes)) { sel = i; break; }
        sp.setSelection(sel);
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // pos comes from the adapter built on RESOLUTIONS, so it is a valid index into the
                // same array.
                Settings.setResolution(SettingsActivity.this, RESOLUTIONS[pos]);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        TextView t4 = new TextView(this);
        t4.setText("以上滑条/分辨率修改后需返回并重新进入「实时识别」生效。\n若某分辨率无法打开摄像头，请换回 640x480 等 4:3 分辨率。");
        t4.setTextSize(14);
        t4.setTextColor(Color.GRAY);
        t4.setPadding(0, 40, 0, 0);

        // Each setting's label comes first, then its control, then its value label.
        ll.addView(title);
        ll.addView(t1); ll.addView(sb1); ll.addView(mConfVal);
        ll.addView(t2); ll.addView(sb2); ll.addView(mFrameVal);
        ll.addView(t3); ll.addView(sp);
        ll.addView(t4);
        sv.addView(ll);
        setContentView(sv);
    }
    /**
     * Stubs the two touch-tracking callbacks, so the sliders above only override
     * onProgressChanged.
     */
    private abstract static class SimpleSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
    }
}
