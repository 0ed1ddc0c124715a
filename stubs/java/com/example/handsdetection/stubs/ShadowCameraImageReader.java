package com.example.handsdetection.stubs;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Part of the camera stand-in (see StubCamera): an ImageReader shadow, registered in
 * robolectric.properties, that hands out the frames StubCamera makes. It keeps the listener and
 * handler set on the reader, and acquireLatestImage() returns the frame last delivered.
 */
@Implements(ImageReader.class)
public class ShadowCameraImageReader extends ShadowImageReader {
    private static ShadowCameraImageReader sLatest;

    @RealObject ImageReader mReader;
    ImageReader.OnImageAvailableListener mListener;
    Handler mHandler;
    Image mPending;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
        sLatest = this;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image image = mPending;
        mPending = null;
        return image;
    }

    synchronized void offer(Image image) { mPending = image; }

    /** The reader that a page set its listener on last, or null. */
    static ShadowCameraImageReader latest() { return sLatest; }

    @Resetter
    public static void reset() { sLatest = null; }
}
