/*
 * Draws detection boxes over the image shown in this ImageView. Box coordinates come in a 640x640
 * letterboxed model space; onDraw first undoes the letterbox to get capture-frame pixels, using
 * the size given to setCaptureSize, then scales and centres those into the view the way FIT_CENTER
 * does. Hand boxes are green and numbered, abnormal boxes red. setCaptureSize must match the frame
 * that was letterboxed, or every box lands in the wrong place.
 */
package com.example.handsdetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends ImageView {
    private List<float[]> mHands = new ArrayList<>();  // 640x640 letterbox 坐标 [left, top, right, bottom]
    private List<float[]> mAbnormalBoxes = new ArrayList<>(); // 异常检测框
    private static final int MODEL_SIZE = 640; // Standard YOLO model size
    /**
     * The 640x480 default applies until setCaptureSize is called.
     */
    private int mCapW = 640, mCapH = 480;      // Actual capture frame size

    /** 设置摄像头原始帧大小，用于坐标转换 */
    public void setCaptureSize(int w, int h) {
        // No redraw is requested here; the new size takes effect on the next draw.
        mCapW = w; mCapH = h;
    }

    public OverlayView(Context context) { super(context); }
    public OverlayView(Context context, AttributeSet attrs) { super(context, attrs); }
    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** 设置异常检测框 (坐标在 640x640 letterbox 空间) */
    public void setAbnormalBoxes(List<float[]> boxes) {
        // Uses invalidate, so it must be called on the UI thread; setHands uses postInvalidate and
        // can be called from any thread.
        mAbnormalBoxes = boxes;
        invalidate();
    }

    public void setHands(List<float[]> hands) {
        mHands = hands;
        postInvalidate(); // Use post for background thread calls
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // 第一步：从 640x640 letterbox 空间 → 反推至 mCapW x mCapH 帧空间
        float scaleL = Math.min((float) MODEL_SIZE / mCapW, (float) MODEL_SIZE / mCapH);
        float padXL = (MODEL_SIZE - mCapW * scaleL) / 2f; // letterbox 左右填充
        float padYL = (MODEL_SIZE - mCapH * scaleL) / 2f; // letterbox 上下填充

        // 第二步：从 mCapW x mCapH 帧空间 → 屏幕视图（FIT_CENTER）
        float scaleV = Math.min((float) w / mCapW, (float) h / mCapH);
        float padXV = (w - mCapW * scaleV) / 2f;
        float padYV = (h - mCapH * scaleV) / 2f;

        Paint boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5.0f);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setAlpha(230);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(24f);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShadowLayer(4f, 0, 0, Color.BLACK);

        for (int i = 0; i < mHands.size(); i++) {
            float[] box = mHands.get(i);
            // 第一步：letterbox空间 → 帧空间
            float fl = (box[0] - padXL) / scaleL;
            float ft = (box[1] - padYL) / scaleL;
            float fr = (box[2] - padXL) / scaleL;
            float fb = (box[3] - padYL) / scaleL;
            // 第二步：帧空间 → 屏幕空间
            float left   = fl * scaleV + padXV;
            float top    = ft * scaleV + padYV;
            float right  = fr * scaleV + padXV;
            float bottom = fb * scaleV + padYV;
            canvas.drawRect(left, top, right, bottom, boxPaint);
            // The label sits 10 px above the box but never above y = 22, so it stays visible when
            // a box touches the top edge.
            canvas.drawText("手" + (i + 1), left, Math.max(22f, top - 10f), textPaint);
        }

        // 异常检测框
        if (!mAbnormalBoxes.isEmpty()) {
            Paint abnormalPaint = new Paint();
            abnormalPaint.setStyle(Paint.Style.STROKE);
            abnormalPaint.setStrokeWidth(4.0f);
            abnormalPaint.setColor(Color.RED);
            abnormalPaint.setAlpha(240);

            Paint abnormalTextPaint = new Paint();
            abnormalTextPaint.setColor(Color.RED);
            abnormalTextPaint.setTextSize(22f);
            abnormalTextPaint.setStyle(Paint.Style.FILL);
            abnormalTextPaint.setShadowLayer(4f, 0, 0, Color.BLACK);

            for (float[] box : mAbnormalBoxes) {
                // 与手部框相同：letterbox空间 → 帧空间 → 屏幕空间
                float left   = (box[0] - padXL) / scaleL * scaleV + padXV;
                float top    = (box[1] - padYL) / scaleL * scaleV + padYV;
                float right  = (box[2] - padXL) / scaleL * scaleV + padXV;
                float bottom = (box[3] - padYL) / scaleL * scaleV + padYV;
                canvas.drawRect(left, top, right, bottom, abnormalPaint);
                canvas.drawText("异常", left, Math.max(22f, top - 10f), abnormalTextPaint);
            }
        }
    }
}
