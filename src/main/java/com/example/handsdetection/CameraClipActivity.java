/*
 * Runs a two-stage hand check on live camera frames. Each processed frame becomes both a display
 * bitmap and a 640×640 letterboxed RGB buffer. A segmentation model finds hand boxes, and a face
 * classifier must agree for several consecutive processed frames that the expected side is shown,
 * back first and then palm. Each hand crop is then scored by a third model against per-class
 * center files, giving a class index and a similarity. Frames are handled on a private
 * HandlerThread and their results reach the views only through runOnUiThread; the flow state,
 * valid-frame counter and flow generation are shared between those threads. Models load before the
 * camera opens, and onDestroy tears down in a fixed order.
 */
package com.example.handsdetection;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the ImageReader listener with the worker handler, so onImageAvailable and every
 * per-frame model call run on the camclip thread, one frame at a time.
 */
public class CameraClipActivity extends Activity implements ImageReader.OnImageAvailableListener {
private static final String TAG = "CamClip";
/**
 * Side of the square letterboxed RGB buffer given to the segmentation model; hand boxes are then
 * treated as coordinates in this 640×640 space.
 */
private static final int MODEL_SIZE = 640;
/**
 * Side of the square RGB crop given to the face classifier through nativeClsChain.
 */
private static final int FACE_SIZE = 224;
/**
 * Side of the square RGB crop given to nativeClipInfer, cut with 5% padding around the hand box.
 */
private static final int CLIP_SIZE = 256;

private static final String SEG_MODEL    = "hand_seg.rknn";
private static final String FACE_MODEL   = "hand_cls.rknn";
private static final String CLIP_MODEL   = "mobileclip_image_encoder_rk3576.rknn";

/**
 * Built-in center files used when no custom set is loaded. The back list fills center group 0 and
 * the palm list group 1, and the middle of each name becomes its class key, e.g. back_normal.bin
 * gives normal.
 */
private static final String[] DEFAULT_BACK_BINS = {"back_normal.bin", "back_jewelry.bin", "back_bandage.bin"};
private static final String[] DEFAULT_PALM_BINS = {"palm_normal.bin", "palm_jewelry.bin", "palm_bandage.bin"};
/**
 * Class keys kept in the same order as the center files passed to nativeInitClipDynamic, so the
 * class index returned by nativeClipInfer indexes straight into the matching list.
 */
private final List<String> mBackClassNames = new ArrayList<>();
private final List<String> mPalmClassNames = new ArrayList<>();

/**
 * Flow stages run in order: back is captured before palm, and STATE_FINISHED stops frame
 * processing until resetFlow.
 */
private static final int STATE_WAIT_BACK = 0;
private static final int STATE_WAIT_PALM = 1;
private static final int STATE_FINISHED = 2;

/**
 * In dual mode the smaller of the two hand areas must be at least this share of the larger, e.g.
 * 6000 against 9000 gives 0.67 and the frame is rejected.
 */
private static final float HAND_SIZE_RATIO_MIN = 0.7f;

/**
 * Capture size, replaced by applySettings; it sizes the ImageReader and therefore the display
 * bitmaps.
 */
private int mCapW = 640, mCapH = 480;
/**
 * Segmentation confidence from settings, passed to nativeSetSegConf once in initModel.
 */
private float mSegConf = 0.80f;
/**
 * Number of consecutive processed frames with the expected face needed before a capture runs.
 */
private int mRequiredValidFrames = 2;
/**
 * Per-stage minimum similarity for a class verdict; written from the seek bars on the UI thread
 * and read on the camera thread at capture time.
 */
private float mThrBack = 0.70f;
private float mThrPalm = 0.70f;

private YoloDual mYolo;
private OverlayView mView;
private ImageView mHandImg1, mHandImg2, mHandImg3, mHandImg4;
private TextView mHandTag1, mHandTag2, mHandTag3, mHandTag4;
private TextView mHandSt1, mHandSt2, mHandSt3, mHandSt4;
private TextView mStatus, mInfo;
private Button mBtnReset, mBtnRotate, mBtnSave, mBtnMode;
private View mRow2Layout;
private HandlerThread mThread;
private Handler mHandler;
private CameraDevice mCamera;
private CameraCaptureSession mSession;
private ImageReader mReader;
/**
 * stop is set in onDestroy to drop further frames; isProcessing marks a frame in progress so a
 * newly delivered one is skipped.
 */
private volatile boolean stop = false;
private volatile boolean isProcessing = false;

/**
 * Written on the UI thread by resetFlow and by the capture callback, read on the camera thread,
 * hence volatile.
 */
private volatile int mCurrentState = STATE_WAIT_BACK;
// Counts resets: a frame's results that were posted before a reset are dropped.
private volatile int mFlowGen = 0;
/**
 * Single-hand mode keeps the captured back crop and its text so the palm step can redraw them
 * beside the palm result.
 */
private Bitmap mPalmBitmap = null;
private Bitmap mBackBitmap = null;
private String mFinalResult1 = "";
private String mFinalResult2 = "";
/**
 * mFrameCount counts only frames that passed the busy and finished checks, for the
 * every-third-frame gate; mValidFrameCount is the current run of consecutive good processed
 * frames.
 */
private int mFrameCount = 0;
private int mValidFrameCount = 0;

private volatile boolean mIsRotated = false;   // 倒置模式（180）
private volatile boolean mDualMode = false;    // 双手模式（false=单手，true=双手）

/**
 * Reused letterbox buffer, filled in place each frame; rotate180RGB returns a new array, so
 * rotation never alters this buffer's contents.
 */
private byte[] mRgbBuf = new byte[MODEL_SIZE * MODEL_SIZE * 3];

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // applySettings runs before setCaptureSize so the overlay gets the configured size rather than
    // the 640×480 field defaults.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    setContentView(R.layout.activity_camera_clip);

    mView = findViewById(R.id.overlay_view);
    applySettings();
    mView.setCaptureSize(mCapW, mCapH);//设置捕获尺寸
    mStatus = findViewById(R.id.tv_status);
    mInfo = findViewById(R.id.tv_info);
    mRow2Layout = findViewById(R.id.row2_layout);

    mHandImg1 = findViewById(R.id.iv_hand1);
    mHandTag1 = findViewById(R.id.tv_hand_tag1);
    mHandSt1 = findViewById(R.id.tv_hand_state1);

    mHandImg2 = findViewById(R.id.iv_hand2);
    mHandTag2 = findViewById(R.id.tv_hand_tag2);
    mHandSt2 = findViewById(R.id.tv_hand_state2);

    mHandImg3 = findViewById(R.id.iv_hand3);
    mHandTag3 = findViewById(R.id.tv_hand_tag3);
    mHandSt3 = findViewById(R.id.tv_hand_state3);

    mHandImg4 = findViewById(R.id.iv_hand4);
    mHandTag4 = findViewById(R.id.tv_hand_tag4);
    mHandSt4 = findViewById(R.id.tv_hand_state4);

    mBtnReset = findViewById(R.id.btn_reset);
    mBtnSave = findViewById(R.id.btn_save);
    mBtnRotate = findViewById(R.id.btn_rotate);
    mBtnMode = findViewById(R.id.btn_mode);

    // 分类置信度阈值（手背/手心独立）
    SeekBar sbThrBack = findViewById(R.id.sb_clip_thr_back);
    TextView tvThrBack = findViewById(R.id.tv_thr_label_back);
    // Seek bars may be absent from the layout, so each is null-checked. With the default 0.70 the
    // bar starts at progress 400, and the value is written back to Settings only for moves made by
    // the user.
    if (sbThrBack != null) {
        sbThrBack.setProgress(thrToProgress(mThrBack));
        sbThrBack.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                // Each move updates the live threshold at once, so the next capture on the camera
                // thread already uses it.
                mThrBack = progressToThr(p);
                if (tvThrBack != null) tvThrBack.setText(String.format("手背最低置信度: %.2f", mThrBack));
                if (u) Settings.setClipThrBack(CameraClipActivity.this, mThrBack);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        if (tvThrBack != null) tvThrBack.setText(String.format("手背最低置信度: %.2f", mThrBack));
    }
    SeekBar sbThrPalm = findViewById(R.id.sb_clip_thr_palm);
    TextView tvThrPalm = findViewById(R.id.tv_thr_label_palm);
    if (sbThrPalm != null) {
        sbThrPalm.setProgress(thrToProgress(mThrPalm));
        sbThrPalm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                mThrPalm = progressToThr(p);
                if (tvThrPalm != null) tvThrPalm.setText(String.format("手心最低置信度: %.2f", mThrPalm));
                if (u) Settings.setClipThrPalm(CameraClipActivity.this, mThrPalm);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        if (tvThrPalm != null) tvThrPalm.setText(String.format("手心最低置信度: %.2f", mThrPalm));
    }

    mHandSt1.setText("等待检测...");
    mHandSt2.setText("等待检测...");
    mHandSt3.setText("等待检测...");
    mHandSt4.setText("等待检测...");
    mStatus.setText("请将【手背】放入画面...");
    // Saving stays disabled until a flow reaches STATE_FINISHED.
    mBtnSave.setEnabled(false);

    mBtnReset.setOnClickListener(v -> resetFlow());
    mBtnSave.setOnClickListener(v -> saveResultsToGallery());
    // Rotation only changes how later frames are processed; the flow is not reset.
    mBtnRotate.setOnClickListener(v -> {
        mIsRotated = !mIsRotated;
        toast(mIsRotated ? "已倒置画面" : "已恢复正常画面");
    });
    // Switching mode changes how many boxes a capture needs, so the flow restarts, and the second
    // row of result slots is visible only in dual mode.
    mBtnMode.setOnClickListener(v -> {
        mDualMode = !mDualMode;
        mBtnMode.setText(mDualMode ? "双手" : "单手");
        toast(mDualMode ? "双手模式：需两只手同时检测" : "单手模式");
        mRow2Layout.setVisibility(mDualMode ? View.VISIBLE : View.GONE);
        resetFlow();
    });

    // Camera callbacks, the ImageReader listener and all frame work run on this thread's looper,
    // which must exist before initModel opens the camera.
    mThread = new HandlerThread("camclip");
    mThread.start();
    mHandler = new Handler(mThread.getLooper());
    // Models load and the camera opens only once permission is granted, either here or in
    // onRequestPermissionsResult.
    ensureCameraPermission();
}

/**
 * Runs on the UI thread. Bumping mFlowGen makes a capture that read the old generation skip its UI
 * update, so it cannot advance the new flow. All four slots are cleared even in single mode.
 */
private void resetFlow() {
    mCurrentState = STATE_WAIT_BACK;
    mFlowGen++;
    mValidFrameCount = 0;
    mPalmBitmap = null;
    mBackBitmap = null;
    mFinalResult1 = "";
    mFinalResult2 = "";
    mHandImg1.setImageBitmap(null);
    mHandImg2.setImageBitmap(null);
    mHandImg3.setImageBitmap(null);
    mHandImg4.setImageBitmap(null);
    mHandSt1.setText("等待检测...");
    mHandSt2.setText("等待检测...");
    mHandSt3.setText("等待检测...");
    mHandSt4.setText("等待检测...");

    // The group titles are looked up on each reset rather than cached; in single mode only the
    // first two are relabelled.
    TextView g1 = findViewById(R.id.tv_group1_title);
    TextView g2 = findViewById(R.id.tv_group2_title);
    TextView g3 = findViewById(R.id.tv_group3_title);
    TextView g4 = findViewById(R.id.tv_group4_title);
    // Tags and titles are relabelled to match the mode because the capture callback writes results
    // into these same slots.
    if (mDualMode) {
        mHandTag1.setText("手1·手背");
        mHandTag2.setText("手2·手背");
        mHandTag3.setText("手1·手心");
        mHandTag4.setText("手2·手心");
        g1.setText("手1·手背");
        g2.setText("手2·手背");
        g3.setText("手1·手心");
        g4.setText("手2·手心");
    } else {
        mHandTag1.setText("手背");
        mHandTag2.setText("手心");
        g1.setText("手背");
        g2.setText("手心");
    }
    mStatus.setText(mDualMode ? "请同时放入【两只手背】..." : "请将【手背】放入画面...");
    mStatus.setTextColor(Color.WHITE);
    mInfo.setText("");
    mBtnSave.setEnabled(false);
}

/**
 * Only a finished flow can be saved. The saved image is a render of the whole content view, so it
 * holds both stages' crops and texts exactly as displayed.
 */
private void saveResultsToGallery() {
    if (mCurrentState != STATE_FINISHED) {
        toast("还没有完成检测，无法保存");
        return;
    }
    View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
    Bitmap screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screenshot);
    rootView.draw(canvas);
    // Second-resolution timestamp, so two saves within one second get the same display name.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    boolean saved = saveBitmapToGallery(screenshot, "ClipResult_" + timeStamp + ".jpg");
    toast(saved ? "完整结果截图已保存至相册" : "保存相册失败");
}

/**
 * Inserts a MediaStore row and streams a JPEG at quality 95 into it. On Android Q and later the
 * row is created pending under Pictures/YoloResults and cleared only after the stream closes,
 * keeping it hidden while written. Returns false for a null bitmap, a null insert or any
 * exception.
 */
private boolean saveBitmapToGallery(Bitmap bitmap, String fileName) {
    if (bitmap == null) return false;
    Uri uri = null;
    try {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/YoloResults");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            }
            return true;
        }
    } catch (Exception e) {
        Log.e(TAG, "保存相册失败", e);
        // A half-written entry is removed rather than left pending.
        if (uri != null) getContentResolver().delete(uri, null, null);
    }
    return false;
}

/**
 * Either path ends in initModel, which in turn opens the camera.
 */
private void ensureCameraPermission() {
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        initModel();
    } else {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
}

@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A denial, or an empty result from a cancelled request, closes the activity.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { initModel(); } 
    else { toast("需要摄像头权限"); finish(); }
}

/**
 * Reads all tunables from Settings. Resolution is parsed as width x height without regard to case,
 * e.g. 1280X720 gives 1280 and 720; anything unparsable, such as a lone 1280, falls back to
 * 640×480.
 */
private void applySettings() {
    mSegConf = Settings.getSegConf(this);
    mRequiredValidFrames = Settings.getValidFrames(this);
    mThrBack = Settings.getClipThrBack(this);
    mThrPalm = Settings.getClipThrPalm(this);
    String res = Settings.getResolution(this);
    try {
        String[] wh = res.toLowerCase().split("x");
        mCapW = Integer.parseInt(wh[0].trim());
        mCapH = Integer.parseInt(wh[1].trim());
    } catch (Exception e) { mCapW = 640; mCapH = 480; }
    Log.i(TAG, "settings: conf=" + mSegConf + " frames=" + mRequiredValidFrames + " res=" + mCapW + "x" + mCapH);
}

/**
 * Loads the three models in order, and a failed init closes the activity; the code treats a first
 * returned value of 0 as success. The camera opens only after all three load, so mYolo is set
 * before any frame arrives.
 */
private void initModel() {
    try {
        java.io.File segFile = copyAssetToCache(SEG_MODEL);
        java.io.File faceFile = copyAssetToCache(FACE_MODEL);
        java.io.File clipFile = copyAssetToCache(CLIP_MODEL);
        mYolo = new YoloDual();
        float[] retSeg = mYolo.nativeInitSegOnly(segFile.getAbsolutePath());
        if ((int) retSeg[0] != 0) { toast("找手模型初始化失败"); finish(); return; }
        // The segmentation confidence from settings is applied once here, right after the
        // segmentation init.
        mYolo.nativeSetMode(1);
        mYolo.nativeSetSegConf(mSegConf);

        float[] retFace = mYolo.nativeInitClsFace2(faceFile.getAbsolutePath());
        if ((int) retFace[0] != 0) { toast("分面模型初始化失败"); finish(); return; }

        // 优先使用自定义中心库，没有时回退到内置 bin
        List<java.io.File> backBins = new ArrayList<>();
        List<java.io.File> palmBins = new ArrayList<>();
        // A custom set supplies index 0 for back and 1 for palm, matching the centerWhich values
        // used when scoring in onImageAvailable.
        ClipModelManager.FaceConfig[] custom = ClipModelManager.loadCurrent(this);
        if (custom != null) {
            backBins.addAll(custom[0].centerFiles);
            palmBins.addAll(custom[1].centerFiles);
            mBackClassNames.addAll(custom[0].names);
            mPalmClassNames.addAll(custom[1].names);
        } else {
            for (String asset : DEFAULT_BACK_BINS) {
                backBins.add(copyAssetToCache(asset));
                // substring(5, length - 4) strips the side prefix with its underscore and the .bin
                // suffix, e.g. palm_bandage.bin gives bandage.
                mBackClassNames.add(CaptureConfig.builtinName(asset.substring(5, asset.length() - 4)));
            }
            for (String asset : DEFAULT_PALM_BINS) {
                palmBins.add(copyAssetToCache(asset));
                mPalmClassNames.add(CaptureConfig.builtinName(asset.substring(5, asset.length() - 4)));
            }
        }
        // Back paths come first, then palm, and the counts array gives each group's size in that
        // order, e.g. {3, 3} for the six built-in files.
        List<String> paths = new ArrayList<>();
        for (java.io.File f : backBins) paths.add(f.getAbsolutePath());
        for (java.io.File f : palmBins) paths.add(f.getAbsolutePath());
        Log.d("视觉模型", "paths count=" + paths.size() + " backN=" + backBins.size() + " palmN=" + palmBins.size());
        float[] retClip = mYolo.nativeInitClipDynamic(clipFile.getAbsolutePath(), paths.toArray(new String[0]), new int[]{backBins.size(), palmBins.size()});
        if ((int) retClip[0] != 0) {
            StringBuilder sb = new StringBuilder("视觉模型初始化失败: 路径数=" + paths.size() + " 手背类=" + backBins.size() + " 手心类=" + palmBins.size() + "\n");
            for (String p : paths) sb.append(p).append("\n");
            Log.e(TAG, sb.toString());
            toast("视觉模型初始化失败，查看日志");
            finish(); return;
        }
        toast("视觉模型加载成功（手背 " + backBins.size() + " 类 / 手心 " + palmBins.size() + " 类）");

        // Reached only after all three models load; an exception anywhere earlier is logged and
        // toasted without closing the activity.
        openCamera();
    } catch (Exception e) { Log.e(TAG, "init fail", e); toast("初始化异常: " + e.getMessage()); }
}

/**
 * Reuses the cached copy only when it is byte-identical to the asset, so a changed asset replaces
 * the old cache; otherwise the file is overwritten in 8 KB chunks. Native init receives these
 * cache paths because assets inside the package are not plain files.
 */
private java.io.File copyAssetToCache(String name) throws Exception {
    java.io.File f = new java.io.File(getCacheDir(), name);
    if (f.exists() && sameContent(f, name)) {
        return f;
    }
    try (java.io.InputStream is = getAssets().open(name);
         java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
    }
    return f;
}

// 逐字节比较缓存文件与 assets 中内容，用于检测模型文件更新后强制重新复制
private boolean sameContent(java.io.File f, String assetName) {
    try (java.io.InputStream assetStream = getAssets().open(assetName);
         java.io.InputStream fileStream = new java.io.FileInputStream(f)) {
        byte[] assetBuf = new byte[8192];
        byte[] fileBuf = new byte[8192];
        while (true) {
            // Both streams are read in full 8 KB blocks, so counts differ only when one stream
            // ends first, meaning different lengths; two counts of 0 mean both ended together with
            // no mismatch.
            int assetCount = readFully(assetStream, assetBuf);
            int fileCount = readFully(fileStream, fileBuf);
            if (assetCount != fileCount) {
                return false;
            }
            if (assetCount <= 0) {
                return true;
            }
            for (int i = 0; i < assetCount; i++) {
                if (assetBuf[i] != fileBuf[i]) {
                    return false;
                }
            }
        }
    } catch (Exception e) {
        // A read error, including a missing asset, counts as different, which makes the caller
        // copy again.
        return false;
    }
}

// 读满整个 buf，返回实际读到的字节数
private static int readFully(java.io.InputStream in, byte[] buf) throws java.io.IOException {
    int off = 0;
    while (off < buf.length) {
        int n = in.read(buf, off, buf.length - off);
        // A short count is returned only at end of stream, never from a partial read.
        if (n < 0) break;
        off += n;
    }
    return off;
}

/**
 * Prefers the first back-facing camera, else the first listed one. The ImageReader is the only
 * capture target, so the user sees the bitmaps that onImageAvailable posts to the overlay.
 */
private void openCamera() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        toast("没有相机权限，无法打开摄像头");
        return;
    }
    try {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        String id = null;
        for (String cid : cm.getCameraIdList()) {
            CameraCharacteristics cc = cm.getCameraCharacteristics(cid);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { id = cid; break; }
        }
        if (id == null && cm.getCameraIdList().length > 0) id = cm.getCameraIdList()[0];
        if (id == null) { toast("无摄像头"); finish(); return; }

        // YUV_420_888 at the capture size with up to three buffered images; acquireLatestImage in
        // the listener discards older ones.
        mReader = ImageReader.newInstance(mCapW, mCapH, ImageFormat.YUV_420_888, 3);
        mReader.setOnImageAvailableListener(this, mHandler);
        //打开摄像头
        cm.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) {
                mCamera = camera;
                try {
                    List<Surface> outs = new ArrayList<>();
                    outs.add(mReader.getSurface());
                    camera.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession session) {
                            mSession = session;
                            try {
                                // Repeating preview-template request with continuous autofocus and
                                // auto exposure, its callbacks on the worker handler.
                                CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                b.addTarget(mReader.getSurface());
                                b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                session.setRepeatingRequest(b.build(), null, mHandler);
                            } catch (Exception e) { Log.e(TAG, "req fail", e); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) { toast("会话配置失败"); }
                    }, mHandler);
                } catch (Exception e) { Log.e(TAG, "session fail", e); }
            }
            // The device is closed on disconnect or error.
            @Override public void onDisconnected(CameraDevice c) { c.close(); }
            @Override public void onError(CameraDevice c, int e) { c.close(); }
        }, mHandler);
    } catch (Exception e) { Log.e(TAG, "openCamera fail", e); toast("打开摄像头失败: " + e.getMessage()); }
}

/**
 * Per-frame pipeline: convert, detect, pick boxes, and require a run of frames where every chosen
 * hand shows the expected face. On the capture frame it re-checks the face, scores each crop and
 * posts one UI update that advances the stage. Every exit closes the image, directly or through
 * the finally block.
 */
@Override public void onImageAvailable(ImageReader reader) {
    if (stop) return;
    Image image = reader.acquireLatestImage();
    if (image == null) return;
    // 正在处理上一帧或流程已完成时跳过本帧
    if (isProcessing || mCurrentState == STATE_FINISHED) {
        image.close();
        return;
    }
    // Only every third accepted frame is processed, e.g. counts 3, 6 and 9; the rest are closed at
    // once.
    mFrameCount++;
    if (mFrameCount % 3 != 0) {
        image.close();
        return;
    }

    try {
        isProcessing = true;
        // Generation read before any work; the final UI callback compares it with mFlowGen to drop
        // a capture that straddles a reset.
        final int flowGen = mFlowGen;

        // The display bitmap keeps the full capture size while the model buffer is letterboxed to
        // 640×640; cropBitmap later maps boxes from the buffer back to the bitmap.
        Bitmap originalBmp = yuvToBitmap(image);
        byte[] rgb = mRgbBuf;
        yuvToRgbLetterbox(image, rgb, MODEL_SIZE, MODEL_SIZE);

        // Bitmap and model buffer are turned together so boxes found in the buffer still line up
        // with the displayed image.
        if (mIsRotated) {
            originalBmp = rotate180Bitmap(originalBmp);
            rgb = rotate180RGB(rgb, MODEL_SIZE, MODEL_SIZE);
        }
        final Bitmap finalOriginalBmp = originalBmp;
        float[] segRes = mYolo.nativeDetectFast(rgb, MODEL_SIZE, MODEL_SIZE);

        // A null result or a hand count of zero breaks the run of valid frames.
        if (segRes == null || (int) segRes[0] == 0) {
            mValidFrameCount = 0;
            runOnUiThread(() -> {
                mView.setImageBitmap(finalOriginalBmp);
                mView.setHands(new ArrayList<float[]>());
                mView.setAbnormalBoxes(new ArrayList<float[]>());
                mStatus.setText(mCurrentState == STATE_WAIT_BACK ? "未检测到手，请展示【手背】..." : "未检测到手，请展示【手心】...");
                mStatus.setTextColor(Color.YELLOW);
            });
            return;
        }
        // Result layout: index 0 holds the hand count, then six floats per hand with the box x1,
        // y1, x2, y2 at offsets 2 to 5, e.g. hand 1 starts at index 7 and its box is at 9 to 12.
        int nh = (int) segRes[0];
        List<float[]> allBoxes = new ArrayList<>();
        float filterMaxArea = 0.0f;
        for (int i = 0; i < nh; i++) {
            int base = 1 + i * 6;
            float x1 = segRes[base+2], y1 = segRes[base+3], x2 = segRes[base+4], y2 = segRes[base+5];
            float area = (x2-x1) * (y2-y1);
            if (area > filterMaxArea) filterMaxArea = area;
            allBoxes.add(new float[]{x1, y1, x2, y2});
        }
        // Boxes under 40% of the largest are dropped, e.g. with a largest area of 10000 only boxes
        // of 4000 or more stay; the kept list keeps detection order.
        final float MIN_AREA_RATIO = 0.4f;
        List<float[]> hands = new ArrayList<>();
        for (float[] b : allBoxes) {
            float area = (b[2] - b[0]) * (b[3] - b[1]);
            if (filterMaxArea > 0 && area >= filterMaxArea * MIN_AREA_RATIO) hands.add(b);
        }
        // Empty only when no box has a positive area, since the largest positive box always passes
        // the filter.
        if (hands.isEmpty()) {
            mValidFrameCount = 0;
            runOnUiThread(() -> {
                mView.setImageBitmap(finalOriginalBmp);
                mView.setHands(new ArrayList<float[]>());
                mView.setAbnormalBoxes(new ArrayList<float[]>());
                mStatus.setText(mCurrentState == STATE_WAIT_BACK ? "未检测到手，请展示【手背】..." : "未检测到手，请展示【手心】...");
                mStatus.setTextColor(Color.YELLOW);
            });
            return;
        }
        // 决定本帧参与识别的手框：单手模式取最大；双手模式至少两只，取前两只且面积相近
        List<float[]> toInfer;
        // The mode is read once per frame, so the results below always match toInfer.
        final boolean fDual = mDualMode;
        if (fDual) {
            if (hands.size() < 2) {
                mValidFrameCount = 0;
                runOnUiThread(() -> {
                    mView.setImageBitmap(finalOriginalBmp);
                    mView.setHands(hands);
                    mView.setAbnormalBoxes(new ArrayList<float[]>());
                    mStatus.setText("双手模式：请将【两只手】都放入画面 (当前 " + hands.size() + " 只手)");
                    mStatus.setTextColor(Color.YELLOW);
                });
                return;
            }
            // Dual mode takes the first two kept boxes in detection order, not the two largest,
            // and compares only their sizes with each other.
            float[] b1 = hands.get(0), b2 = hands.get(1);
            float a1 = (b1[2]-b1[0]) * (b1[3]-b1[1]);
            float a2 = (b2[2]-b2[0]) * (b2[3]-b2[1]);
            float minA = Math.min(a1, a2), maxA = Math.max(a1, a2);
            if (minA / maxA < HAND_SIZE_RATIO_MIN) {
                mValidFrameCount = 0;
                runOnUiThread(() -> {
                    mView.setImageBitmap(finalOriginalBmp);
                    mView.setHands(hands);
                    mView.setAbnormalBoxes(new ArrayList<float[]>());
                    mStatus.setText("双手大小不一致，请调整两只手与摄像头距离一致");
                    mStatus.setTextColor(Color.YELLOW);
                });
                return;
            }
            // Copied so toInfer does not share the backing list.
            toInfer = new ArrayList<>(hands.subList(0, 2));
        } else {
            // Single mode keeps the largest box; on a tie the earliest wins.
            float maxArea = -1;
            int bestIdx = 0;
            for (int i = 0; i < hands.size(); i++) {
                float[] b = hands.get(i);
                float area = (b[2] - b[0]) * (b[3] - b[1]);
                if (area > maxArea) { maxArea = area; bestIdx = i; }
            }
            toInfer = new ArrayList<>();
            toInfer.add(hands.get(bestIdx));
        }

        // === 先判断分面是否符合预期，不符合则清零连续计数，保持手框展示以提示用户 ===
        boolean currentFrameValid = true;
        boolean allFaceOk = true;     // 所有手面置信度都 >= 0.6
        boolean allExpected = true;   // 所有手面类型都符合当前预期
        String wrongFaceName = "";

        // First pass: the first hand below 0.6 confidence or showing the wrong side ends the loop,
        // and its side name feeds the flip prompt.
        for (int hi = 0; hi < toInfer.size(); hi++) {
            float[] hb = toInfer.get(hi);

            // 执行分面检测推理
            int[] sqBox = getSquareBox(hb, MODEL_SIZE, MODEL_SIZE, 0.0f);
            byte[] clsRgb = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, sqBox, FACE_SIZE, FACE_SIZE);
            // The classifier always gets the hand turned 180° from the raw camera frame: when
            // mIsRotated the buffer is already turned, otherwise the crop is turned here.
            if (!mIsRotated) clsRgb = rotate180RGB(clsRgb, FACE_SIZE, FACE_SIZE);

            float[] faceRes = mYolo.nativeClsChain(3, clsRgb, FACE_SIZE, FACE_SIZE);
            // The result is read as the class index at position 0 and the confidence at position
            // 1.
            int faceIdx = (int) faceRes[0];
            float faceConf = faceRes[1];

            if (faceConf < 0.6f) {
                currentFrameValid = false;
                allFaceOk = false;
                break; // 有手置信度差，直接跳出循环
            }

            // 判断面类型是否符合预期 (手背映射为 0, 手心映射为 1)
            boolean isExpected = (mCurrentState == STATE_WAIT_BACK && faceIdx == 0) ||
                    (mCurrentState == STATE_WAIT_PALM && faceIdx == 1);
            if (!isExpected) {
                currentFrameValid = false;
                allExpected = false;
                wrongFaceName = (faceIdx == 0) ? "手背" : "手心";
                break; // 手面不符合预期，直接跳出循环
            }
        }

        // 更新连续计数器
        if (currentFrameValid) {
            // Counts processed frames, not camera frames; with 2 required and only every third
            // frame processed, a capture needs at least six delivered frames in a row.
            mValidFrameCount++;
        } else {
            mValidFrameCount = 0;
        }

        // === 情况 1：稳定度不足，拦住推理，直接提示用户继续保持画面 ===
        if (mValidFrameCount < mRequiredValidFrames) {
            // Values are copied for the UI lambda; the message checks low confidence first, then a
            // wrong side, then shows the progress count.
            final int currentCount = mValidFrameCount;
            final boolean fAllFaceOkTemp = allFaceOk;
            final boolean fAllExpectedTemp = allExpected;
            final String fWrongFaceNameTemp = wrongFaceName;
            final boolean fIsBackStage = mCurrentState == STATE_WAIT_BACK;
            runOnUiThread(() -> {
                mView.setImageBitmap(finalOriginalBmp);
                mView.setHands(hands);
                mView.setAbnormalBoxes(new ArrayList<float[]>());
                if (!fAllFaceOkTemp) {
                    mStatus.setText("正在识别面，请保持稳定... (" + currentCount + "/" + mRequiredValidFrames + ")");
                    mStatus.setTextColor(Color.YELLOW);
                } else if (!fAllExpectedTemp) {
                    mStatus.setText("当前是【" + fWrongFaceNameTemp + "】，请翻转展示【" + (fIsBackStage ? "手背" : "手心") + "】");
                    mStatus.setTextColor(Color.RED);
                } else {
                    mStatus.setText("保持稳定，即将抓拍... (" + currentCount + "/" + mRequiredValidFrames + ")");
                    mStatus.setTextColor(Color.YELLOW);
                }
            });
            return;
        }

        // === 情况 2：连续多帧手面完美符合预期，达到抓拍要求，执行正式分类识别 ===
        mValidFrameCount = 0;

        // Second pass over the same hands and buffer. Any hand failing the face check aborts the
        // whole capture with no results shown, and the count is already back at zero.
        StringBuilder sb = new StringBuilder();
        Bitmap[] handBmps = new Bitmap[toInfer.size()];
        String[] resStrs = new String[toInfer.size()];

        for (int hi = 0; hi < toInfer.size(); hi++) {
            float[] hb = toInfer.get(hi);

            // 再次分面检验（二次验证防漏判与抖动）
            int[] faceSq = getSquareBox(hb, MODEL_SIZE, MODEL_SIZE, 0.0f);
            byte[] clsRgb = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, faceSq, FACE_SIZE, FACE_SIZE);
            if (!mIsRotated) clsRgb = rotate180RGB(clsRgb, FACE_SIZE, FACE_SIZE);

            float[] faceRes = mYolo.nativeClsChain(3, clsRgb, FACE_SIZE, FACE_SIZE);
            int faceIdx = (int) faceRes[0];
            float faceConf = faceRes[1];

            boolean isExpected = (mCurrentState == STATE_WAIT_BACK && faceIdx == 0) ||
                    (mCurrentState == STATE_WAIT_PALM && faceIdx == 1);
            if (faceConf < 0.6f || !isExpected) {
                mValidFrameCount = 0;
                runOnUiThread(() -> {
                    mView.setImageBitmap(finalOriginalBmp);
                    mView.setHands(hands);
                    mView.setAbnormalBoxes(new ArrayList<float[]>());
                    mStatus.setText("抓拍时面变化，请保持稳定重试");
                    mStatus.setTextColor(Color.RED);
                });
                return;
            }

            // 抠图并进行视觉模型推理
            int[] clipSq = getSquareBox(hb, MODEL_SIZE, MODEL_SIZE, 0.05f);
            byte[] clipRgb = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, clipSq, CLIP_SIZE, CLIP_SIZE);
            if (!mIsRotated) clipRgb = rotate180RGB(clipRgb, CLIP_SIZE, CLIP_SIZE);

            final boolean backStage = mCurrentState == STATE_WAIT_BACK;
            // The stage picks center group 0 or 1 with its threshold and class names, all read at
            // capture time.
            final int centerWhich = backStage ? 0 : 1;
            final float currentThr = backStage ? mThrBack : mThrPalm;
            final String faceName = backStage ? "手背" : "手心";
            final List<String> classNames = backStage ? mBackClassNames : mPalmClassNames;
            float[] clipRes = mYolo.nativeClipInfer(clipRgb, CLIP_SIZE, CLIP_SIZE, centerWhich);
            // A null result gives similarity -1 and class -1, which yield the inference-failed
            // verdict and the unknown key; an index outside the name list also gives the unknown
            // key.
            float bestSim = (clipRes != null && clipRes.length >= 2) ? clipRes[1] : -1.0f;
            int cls = (clipRes != null && clipRes.length >= 1) ? (int) clipRes[0] : -1;
            String clsKey = (cls >= 0 && classNames != null && cls < classNames.size()) ? classNames.get(cls) : "未知";
            String clsName = CaptureConfig.labelName(this, clsKey);

            String verdict;
            // A negative similarity is an inference failure, one below the stage threshold is
            // undecided, otherwise the class label wins; e.g. 0.65 against 0.70 is undecided.
            if (bestSim < 0.0f) verdict = "推理失败";
            else if (bestSim < currentThr) verdict = "无法判断";
            else verdict = clsName;

            // 绘制抠图及结果画框
            handBmps[hi] = cropBitmap(finalOriginalBmp, hb, MODEL_SIZE);
            // The crop comes from the full-size display bitmap, not the model buffer, so it keeps
            // the capture resolution; its band color follows the class index even when the verdict
            // is undecided.
            handBmps[hi] = drawClipResultOnCrop(handBmps[hi], verdict, bestSim, faceName, cls);
            resStrs[hi] = String.format("%s %.3f (置信度下限 %.2f)", verdict, bestSim, currentThr);
            sb.append(faceName).append("手").append(hi + 1).append(": ").append(resStrs[hi]).append("\n");
        }

        String fResult = sb.toString();
        // Stage read here so the UI callback files results under the stage they were scored in.
        final boolean fBackStage = mCurrentState == STATE_WAIT_BACK;

        // The state moves forward only inside this UI callback, in the same step as the stage's
        // results are shown. A frame that began before a reset is dropped.
        runOnUiThread(() -> {
            if (flowGen != mFlowGen) return;
            mView.setImageBitmap(finalOriginalBmp);
            mView.setHands(hands);
            mView.setAbnormalBoxes(new ArrayList<float[]>());

            // Dual mode fills slots 1 and 2 for backs and 3 and 4 for palms, with hand order
            // following toInfer.
            if (fDual) {
                if (fBackStage) {
                    // 双手模式第一阶段完成：展示手1/手2手背结果，并进入手心阶段
                    mHandImg1.setImageBitmap(handBmps[0]);
                    mHandTag1.setText("手1·手背");
                    mHandSt1.setText(resStrs[0]);
                    mHandImg2.setImageBitmap(handBmps[1]);
                    mHandTag2.setText("手2·手背");
                    mHandSt2.setText(resStrs[1]);
                    mInfo.setText("手背检测:\n" + fResult);
                    mCurrentState = STATE_WAIT_PALM;
                    mStatus.setText("✅ 双手背完成！请同时翻面，展示两只手的【手心】...");
                    mStatus.setTextColor(Color.GREEN);
                } else {
                    mHandImg3.setImageBitmap(handBmps[0]);
                    mHandTag3.setText("手1·手心");
                    mHandSt3.setText(resStrs[0]);
                    mHandImg4.setImageBitmap(handBmps[1]);
                    mHandTag4.setText("手2·手心");
                    mHandSt4.setText(resStrs[1]);
                    mInfo.setText(mInfo.getText() + "\n手心检测:\n" + fResult);
                    mCurrentState = STATE_FINISHED;
                    mStatus.setText("🎉 检测完成！(手背 " + String.format("%.2f", mThrBack) + " / 手心 " + String.format("%.2f", mThrPalm) + ")");
                    mStatus.setTextColor(Color.CYAN);
                    mBtnSave.setEnabled(true);
                }
            } else {
                // 单手模式
                if (fBackStage) {
                    // The back crop and text are kept so the palm step can restore slot 1 beside
                    // the palm result.
                    mBackBitmap = handBmps[0];
                    mFinalResult1 = resStrs[0];
                    mHandImg1.setImageBitmap(mBackBitmap);
                    mHandTag1.setText("手背");
                    mHandSt1.setText("手背: " + mFinalResult1);
                    TextView g1 = findViewById(R.id.tv_group1_title);
                    g1.setText("手背");
                    mInfo.setText("手背检测:\n" + fResult);
                    mCurrentState = STATE_WAIT_PALM;
                    mStatus.setText("✅ 手背完成！请翻面，展示【手心】...");
                    mStatus.setTextColor(Color.GREEN);
                } else {
                    mPalmBitmap = handBmps[0];
                    mFinalResult2 = resStrs[0];
                    mHandImg2.setImageBitmap(mPalmBitmap);
                    mHandTag2.setText("手心");
                    mHandSt2.setText("手心: " + mFinalResult2);
                    TextView g2 = findViewById(R.id.tv_group2_title);
                    g2.setText("手心");
                    if (mBackBitmap != null) {
                        mHandImg1.setImageBitmap(mBackBitmap);
                        mHandSt1.setText("手背: " + mFinalResult1);
                    }
                    mInfo.setText(mInfo.getText() + "\n手心检测:\n" + fResult);
                    mCurrentState = STATE_FINISHED;
                    mStatus.setText("🎉 检测完成！(手背 " + String.format("%.2f", mThrBack) + " / 手心 " + String.format("%.2f", mThrPalm) + ")");
                    mStatus.setTextColor(Color.CYAN);
                    mBtnSave.setEnabled(true);
                }
            }
        });
    } catch (Exception e) {
        // A failure only logs; the finally block still clears isProcessing and closes the image.
        Log.e(TAG, "frame fail", e);
    } finally {
        isProcessing = false;
        image.close();
    }
}

/**
 * 根据原始手部框计算正方形边界（允许一定比例的边缘填充 paddingRatio）
 */
private int[] getSquareBox(float[] box, int imgW, int imgH, float paddingRatio) {
// Squares the box around its center with side equal to the longer edge times (1 + paddingRatio),
// then clamps to the image, so near an edge the result can be narrower than square; e.g.
// (100,120,300,260) with 0.05 gives (95,85,305,295).
int x1 = (int)box[0], y1 = (int)box[1], x2 = (int)box[2], y2 = (int)box[3];
int w = x2 - x1, h = y2 - y1;
int maxSide = (int) (Math.max(w, h) * (1.0f + paddingRatio));

int cx = (x1 + x2) / 2;
int cy = (y1 + y2) / 2;

int sx1 = Math.max(0, cx - maxSide / 2);
int sy1 = Math.max(0, cy - maxSide / 2);
int sx2 = Math.min(imgW, cx + maxSide / 2);
int sy2 = Math.min(imgH, cy + maxSide / 2);

return new int[]{sx1, sy1, sx2, sy2};
}

/**
 * 根据规划的正方形边框，对 RGB 图像进行抠图、按短边近似中心裁剪并缩放到对应的输出 RGB 尺寸
 */
private byte[] cropAndCenterResize(byte[] src, int sw, int sh, int[] sqBox, int dw, int dh) {
// Nearest-neighbour crop: the clamped box is scaled so its shorter side becomes dw, then the
// middle dw×dh is cut; callers pass dw equal to dh. E.g. a 210×150 box into 224 scales by 1.493 to
// 313×224 and keeps columns from 44. An empty box gives a black buffer of the output size.
int x1 = sqBox[0], y1 = sqBox[1], x2 = sqBox[2], y2 = sqBox[3];
x1 = Math.max(0, x1); y1 = Math.max(0, y1); x2 = Math.min(sw, x2); y2 = Math.min(sh, y2);

int cw = x2 - x1, ch = y2 - y1;
if (cw <= 0 || ch <= 0) return new byte[dw * dh * 3];

// 先把短边缩放到 dw，长边等比缩放
int rw = (int)(cw * ((float)dw / Math.min(cw, ch)));
int rh = (int)(ch * ((float)dw / Math.min(cw, ch)));
// Float rounding can leave a side one short of dw (255 for 256), so both are held at dw or more.
if (rw < dw) rw = dw; if (rh < dh) rh = dh;

byte[] resized = new byte[rw * rh * 3];
for (int dy = 0; dy < rh; dy++) {
// Source row by integer scaling, e.g. output row 112 of 224 from a 150-row box reads y1 +
// 112*150/224 = y1 + 75.
int sy = y1 + (dy * ch / rh);
int srcRow = sy * sw * 3;
int dstRow = dy * rw * 3;
for (int dx = 0; dx < rw; dx++) {
int sx = x1 + (dx * cw / rw);
resized[dstRow + dx*3]     = src[srcRow + sx*3];
resized[dstRow + dx*3 + 1] = src[srcRow + sx*3 + 1];
resized[dstRow + dx*3 + 2] = src[srcRow + sx*3 + 2];
}
}

// 居中 dw×dh
int cx = (rw - dw) / 2;
// Offsets center the window in the resized image; an odd leftover pixel falls on the far side.
int cy = (rh - dh) / 2;

byte[] dst = new byte[dw * dh * 3];
for (int dy = 0; dy < dh; dy++) {
int srcRow = (cy + dy) * rw * 3;
int dstRow = dy * dw * 3;
for (int dx = 0; dx < dw; dx++) {
int sx = cx + dx;
dst[dstRow + dx*3]     = resized[srcRow + sx*3];
dst[dstRow + dx*3 + 1] = resized[srcRow + sx*3 + 1];
dst[dstRow + dx*3 + 2] = resized[srcRow + sx*3 + 2];
}
}
return dst;
}

/**
 * 把模型 640x640 letterbox 坐标系下的手框映射回原始 Bitmap 并抠图（用于 UI 展示）
 */
private Bitmap cropBitmap(Bitmap src, float[] box640, int modelSize) {
// Reverses the letterbox, recomputing scale and padding from the bitmap size to match
// yuvToRgbLetterbox; e.g. 640×480 gives scale 1 and 80 padding rows, so a box y of 100 becomes row
// 20. A box mapping to nothing returns the whole bitmap.
float imgW = src.getWidth(), imgH = src.getHeight();
float scale = Math.min(modelSize / imgW, modelSize / imgH);
float padX = (modelSize - imgW * scale) / 2.0f;
float padY = (modelSize - imgH * scale) / 2.0f;

int x1 = (int)((box640[0] - padX) / scale);
int y1 = (int)((box640[1] - padY) / scale);
int x2 = (int)((box640[2] - padX) / scale);
int y2 = (int)((box640[3] - padY) / scale);

x1 = Math.max(0, x1); y1 = Math.max(0, y1);
x2 = Math.min((int)imgW, x2); y2 = Math.min((int)imgH, y2);

if (x2 <= x1 || y2 <= y1) return src;
return Bitmap.createBitmap(src, x1, y1, x2 - x1, y2 - y1);
}

/**
 * 在抠图上方用小画框和文字直接呈现推理结果
 */
private Bitmap drawClipResultOnCrop(Bitmap crop, String verdict, float sim, String faceName, int clsIdx) {
// Draws on a mutable ARGB copy, leaving the input bitmap untouched.
if (crop == null) return null;
Bitmap out = crop.copy(Bitmap.Config.ARGB_8888, true);
Canvas c = new Canvas(out);
Paint p = new Paint();
p.setStyle(Paint.Style.FILL);

// 背景条颜色按类别下标区分，无类别时为灰色
int color;
if (clsIdx == 0) color = Color.GREEN;
else if (clsIdx == 1) color = Color.rgb(255, 152, 0);
else if (clsIdx > 1) color = Color.RED;
else color = Color.GRAY;

p.setColor(color);
p.setAlpha(230);

Paint txt = new Paint();
txt.setColor(Color.WHITE);
txt.setTextSize(28);
txt.setStyle(Paint.Style.FILL);
txt.setShadowLayer(4, 0, 0, Color.BLACK);

String label = String.format("%s %s %.3f", faceName, verdict, sim);
// A 36-pixel band across the full width carries face, verdict and similarity in 28-pixel white
// text with a shadow.
c.drawRect(0, 0, out.getWidth(), 36, p);
c.drawText(label, 8, 28, txt);

return out;
}

/**
 * Returns a new filtered bitmap turned 180°; the input is not modified.
 */
private Bitmap rotate180Bitmap(Bitmap src) {
Matrix matrix = new Matrix();
matrix.postRotate(180);
return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
}

/**
 * Returns a new buffer with pixel (x, y) moved to (w-1-x, h-1-y), three bytes per pixel; src must
 * hold w×h×3 bytes.
 */
private byte[] rotate180RGB(byte[] src, int w, int h) {
byte[] dst = new byte[src.length];
int rowSize = w * 3;
for (int y = 0; y < h; y++) {
int srcRow = y * rowSize;
int dstRow = (h - 1 - y) * rowSize;
for (int x = 0; x < w; x++) {
int srcIdx = srcRow + x * 3;
int dstIdx = dstRow + (w - 1 - x) * 3;
dst[dstIdx]     = src[srcIdx];
dst[dstIdx + 1] = src[srcIdx + 1];
dst[dstIdx + 2] = src[srcIdx + 2];
}
}
return dst;
}

/**
 * Full-resolution conversion using row and pixel strides, so both planar and interleaved chroma
 * layouts read correctly; each chroma sample serves a 2×2 block through y/2 and x/2. Each term is
 * truncated to int before clamping to 0..255.
 */
private Bitmap yuvToBitmap(Image image) {
Image.Plane[] pl = image.getPlanes();
ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
int yrs = pl[0].getRowStride(), yps = pl[0].getPixelStride();
int urs = pl[1].getRowStride(), ups = pl[1].getPixelStride();
int vrs = pl[2].getRowStride(), vps = pl[2].getPixelStride();
int iw = image.getWidth(), ih = image.getHeight();
int[] pixels = new int[iw * ih];
for (int y = 0; y < ih; y++) {
int yOff = y * yrs;
for (int x = 0; x < iw; x++) {
int Y = yb.get(yOff + x * yps) & 0xFF;
int U = (ub.get(y/2 * urs + x/2 * ups) & 0xFF) - 128;
int V = (vb.get(y/2 * vrs + x/2 * vps) & 0xFF) - 128;
int r = clamp(Y + (int)(1.402f*V));
int g = clamp(Y - (int)(0.344f*U) - (int)(0.714f*V));
int b = clamp(Y + (int)(1.772f*U));
pixels[y*iw+x] = 0xFF000000 | (r<<16) | (g<<8) | b;
}
}
return Bitmap.createBitmap(pixels, iw, ih, Bitmap.Config.ARGB_8888);
}

/**
 * Nearest-neighbour scale of the frame into a tw×th packed RGB buffer, keeping aspect ratio and
 * centering it; e.g. 1280×720 into 640×640 gives scale 0.5, a 640×360 image and 140 padding rows
 * above and below. Every byte is first set to 114, so the borders are an even grey.
 */
private void yuvToRgbLetterbox(Image image, byte[] rgb, int tw, int th) {
Image.Plane[] pl = image.getPlanes();
ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
int yrs = pl[0].getRowStride(), yps = pl[0].getPixelStride();
int urs = pl[1].getRowStride(), ups = pl[1].getPixelStride();
int vrs = pl[2].getRowStride(), vps = pl[2].getPixelStride();
int iw = image.getWidth(), ih = image.getHeight();

float scale = Math.min((float)tw/iw, (float)th/ih);
int nw = (int)(iw*scale), nh = (int)(ih*scale);
int padX = (tw - nw)/2, padY = (th - nh)/2;

Arrays.fill(rgb, (byte)114);
for (int dy = 0; dy < nh; dy++) {
// Source coordinates come from dividing by the scale, e.g. output column 100 at scale 0.5 reads
// column 200.
int sy = (int)(dy/scale);
int outRow = (dy + padY) * tw + padX;
for (int dx = 0; dx < nw; dx++) {
int sx = (int)(dx/scale);
int y = yb.get(sy*yrs + sx*yps) & 0xFF;
int u = (ub.get(sy/2*urs + sx/2*ups) & 0xFF) - 128;
int v = (vb.get(sy/2*vrs + sx/2*vps) & 0xFF) - 128;
int r = (int)(y + 1.402f*v);
int g = (int)(y - 0.344136f*u - 0.714136f*v);
int b = (int)(y + 1.772f*u);
r = clamp(r); g = clamp(g); b = clamp(b);
int o = (outRow + dx) * 3;
rgb[o] = (byte)r; rgb[o+1] = (byte)g; rgb[o+2] = (byte)b;
}
}
}

private int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

// 置信度进度<->阈值换算：进度 0~1000 对应阈值 0.50~1.00
private static int thrToProgress(float thr) {
// Maps 0.50–1.00 linearly onto 0–1000, e.g. 0.70 gives 400; out-of-range values clamp to the ends.
int p = Math.round((thr - 0.5f) / 0.5f * 1000f);
return Math.max(0, Math.min(1000, p));
}
private static float progressToThr(int progress) {
// Inverse of thrToProgress, e.g. 400 gives 0.70; the result is capped at 1.0.
float v = 0.5f + (progress / 1000f) * 0.5f;
return Math.min(1.0f, v);
}

private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

@Override protected void onDestroy() {
super.onDestroy();
// Set first so any frame still being delivered is dropped before the session, camera and reader
// are closed. The thread is joined before the reader is closed, so the reader's images and the
// models are freed only after the frame it was on.
stop = true;
try { if (mSession != null) mSession.close(); } catch (Throwable e) {}
try { if (mCamera != null) mCamera.close(); } catch (Throwable e) {}
try { if (mThread != null) { mThread.quitSafely(); mThread.join(); } } catch (Throwable e) {}
try { if (mReader != null) mReader.close(); } catch (Throwable e) {}
// Model release comes last, and like every teardown step its errors are swallowed, so one failing
// close does not skip the rest.
if (mYolo != null) { try { mYolo.nativeDeinit(); } catch (Throwable e) {} }
}
}
