package com.example.handsdetection.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's camera, for the Robolectric host. It registers one back-facing camera
 * with Robolectric's CameraManager, so that the pages' own openCamera, createCaptureSession and
 * setRepeatingRequest run as written, and it turns an image into YUV_420_888 frames that it
 * delivers as a camera does: the reader's acquireLatestImage() hands the frame out and the
 * page's listener is called on its handler.
 */
public final class StubCamera {
    private StubCamera() {}

    /** Registers camera "0", facing back. */
    public static void install(Context ctx) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
    }

    /**
     * Delivers one frame, scaled to the reader's size, to the page's listener on its handler, and
     * returns once the listener has run.
     */
    public static void deliver(Bitmap picture) throws InterruptedException {
        ShadowCameraImageReader reader = ShadowCameraImageReader.latest();
        if (reader == null || reader.mListener == null) throw new IllegalStateException("no camera reader is listening");
        reader.offer(new YuvImage(Bitmap.createScaledBitmap(picture,
                reader.mReader.getWidth(), reader.mReader.getHeight(), true)));
        CountDownLatch done = new CountDownLatch(1);
        reader.mHandler.post(() -> {
            try { reader.mListener.onImageAvailable(reader.mReader); } finally { done.countDown(); }
        });
        if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("frame not handled");
    }

    /** A YUV_420_888 frame: a full Y plane and quarter-size U and V planes, BT.601 full range. */
    static final class YuvImage extends Image {
        private final int mW, mH;
        private final Plane[] mPlanes;

        YuvImage(Bitmap rgb) {
            mW = rgb.getWidth();
            mH = rgb.getHeight();
            int cw = (mW + 1) / 2, ch = (mH + 1) / 2;
            byte[] y = new byte[mW * mH], u = new byte[cw * ch], v = new byte[cw * ch];
            int[] px = new int[mW * mH];
            rgb.getPixels(px, 0, mW, 0, 0, mW, mH);
            for (int j = 0; j < mH; j++) {
                for (int i = 0; i < mW; i++) {
                    int p = px[j * mW + i], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    y[j * mW + i] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                    if (j % 2 == 0 && i % 2 == 0) {
                        u[j / 2 * cw + i / 2] = (byte) clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128);
                        v[j / 2 * cw + i / 2] = (byte) clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128);
                    }
                }
            }
            mPlanes = new Plane[]{new YuvPlane(y, mW), new YuvPlane(u, cw), new YuvPlane(v, cw)};
        }

        private static int clamp(float f) { return Math.max(0, Math.min(255, Math.round(f))); }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return mW; }
        @Override public int getHeight() { return mH; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return mPlanes; }
        /** The pages may close a frame twice; nothing is held. */
        @Override public void close() {}
    }

    static final class YuvPlane extends Image.Plane {
        private final byte[] mData;
        private final int mRowStride;

        YuvPlane(byte[] data, int rowStride) { mData = data; mRowStride = rowStride; }

        @Override public int getRowStride() { return mRowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(mData); }
    }
}
