/*
 * Declares the Java side of the native handsdetection library, whose static initializer loads it
 * once the class is first initialized, before any of these methods can run. The init calls take a
 * model directory, the inference calls take pixel bytes with padded dimensions, and most return
 * float arrays.
 */
package com.example.handsdetection;

/** JNI 接口，实现位于 native 库 handsdetection。 */
public class YoloDual {
    static { System.loadLibrary("handsdetection"); }

    public native float[] nativeInitSegOnly(String modelDir);

    public native float[] nativeInitClipDynamic(String modelDir,
                                                String[] modelNames, int[] nOuts);

    public native float[] nativeInitClsFace2(String modelDir);

    public native float[] nativeClipInfer(byte[] pixels, int padW, int padH, int strideW);
    public native float[] nativeClipExtractFeature(byte[] pixels, int padW, int padH);

    public native float[] nativeClsChain(int kind, byte[] pixels, int padW, int padH);
    public native float[] nativeDetectFast(byte[] pixels, int padW, int padH);
    public native void nativeSetSegConf(float v);
    public native void nativeSetMode(int segOrCls);
    public native void nativeDeinit();
}
