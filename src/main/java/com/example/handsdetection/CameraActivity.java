/*
 * Runs a two-stage hand capture on camera frames. Frames from the back camera arrive on a
 * background handler thread. Each is turned from YUV into a display bitmap and a 640x640
 * letterboxed RGB buffer, optionally turned 180 degrees, and passed to a native detector and then
 * a side classifier through YoloDual. A capture happens only after the kept boxes pass the area
 * and count checks and the classifier reports the side the current stage expects, with confidence
 * of at least 0.6, on mRequiredValidFrames processed frames in a row. A capture then posts a UI
 * update that moves the flow from back to palm to finished, and results posted before a reset are
 * dropped by comparing mFlowGen. Camera permission must be granted before the models load, and
 * both models must load before the camera opens.
 */
package com.example.handsdetection;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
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
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Two threads touch this activity: the UI thread runs lifecycle methods, button listeners and
 * every posted runnable, while the handler thread named cam runs camera callbacks and
 * onImageAvailable. mCurrentState is written only on the UI thread and read on both.
 */
public class CameraActivity extends Activity implements ImageReader.OnImageAvailableListener {

    private static final String TAG = "CameraFlow";

    /**
     * Side length of the square RGB input the detector receives; detector boxes are in this
     * 640x640 letterboxed space, and cropBitmap maps them back onto the camera-size bitmap.
     */
    protected static final int MODEL_SIZE = 640;       // YOLO 主模型输入（Letterbox）
    /**
     * Asset names that initModel copies into the cache directory before their paths reach the
     * native loaders.
     */
    private static final String SEG_MODEL = "hand_seg.rknn";
    private static final String FACE_MODEL = "hand_cls.rknn";

    // ==================== 子类扩展点 ====================
    /** 推理前调用，返回 false 则跳过本帧 */
    protected boolean beforeFrameProcess() { return true; }

    /** 每只手通过所有前置检查后，抓拍成功时调用，可进行额外推理 */
    protected void onHandCaptured(int handIndex, byte[] clsRgb224, Bitmap handPreview,
                                   int faceIdx, float faceConf, int abnIdx, float abnConf) {}

    /** 抓拍完成后调用，传入当前帧的检测结果供子类绘制扩展 UI */
    protected void onInferenceFinished(List<float[]> hands640, byte[] rgb640, Bitmap raw) {}

    /** resetFlow 末尾回调，子类可重置扩展 UI */
    protected void onAfterResetFlow() {}

    /**
     * Capture size used for the ImageReader and the overlay mapping; applySettings overwrites
     * these in onCreate, falling back to 640x480 when the stored resolution cannot be parsed.
     */
    private int mCapW = 640;
    private int mCapH = 480;
    /**
     * Handed to the native detector once, right after it loads, so a changed setting takes effect
     * only when the activity is created again.
     */
    private float mSegConf = 0.8f;            // 手部检测置信度

    /**
     * Flow stages run back, then palm, then finished; in the finished stage onImageAvailable drops
     * every frame until resetFlow returns to the back stage.
     */
    protected static final int STATE_WAIT_BACK = 0;       // 正面手背
    protected static final int STATE_WAIT_PALM = 1;       // 翻转手心
    protected static final int STATE_FINISHED = 2;        // 完成后停留
    /**
     * In dual mode the smaller of the two hand areas divided by the larger must reach this; areas
     * 30000 and 20000 give 0.667, so that frame is rejected.
     */
    private static final float HAND_SIZE_RATIO_MIN = 0.7f;
    /**
     * Number of consecutive processed frames that must pass the side check before a capture;
     * mValidFrameCount counts them and is zeroed by any failing frame, by a capture and by
     * resetFlow.
     */
    protected int mRequiredValidFrames = 2;
    protected int mValidFrameCount = 0;

    /**
     * Native detector and classifier wrapper, created in initModel and released last in onDestroy.
     */
    protected YoloDual mYolo;

    // UI
    protected OverlayView mView;
    /**
     * Four image, tag and state slots: single mode uses slots 1 and 2 for back and palm, while
     * dual mode uses 1 and 2 for the two backs and 3 and 4 for the two palms.
     */
    protected ImageView mHandImg1, mHandImg2, mHandImg3, mHandImg4;
    protected TextView mHandTag1, mHandTag2, mHandTag3, mHandTag4;
    protected TextView mHandSt1, mHandSt2, mHandSt3, mHandSt4;
    protected TextView mStatus, mInfo;
    private Button mBtnReset, mBtnRotate, mBtnSave;
    private Button mBtnMode;   // 单手 / 双手 切换
    private View mRow2Layout;

    protected HandlerThread mThread;
    protected Handler mHandler;
    protected CameraDevice mCamera;
    protected CameraCaptureSession mSession;
    protected ImageReader mReader;

    /**
     * stop is set in onDestroy; isProcessing stays raised while a frame is worked on, so frames
     * arriving meanwhile are closed unprocessed.
     */
    protected volatile boolean stop = false;
    protected volatile boolean isProcessing = false;
    // 流程控制变量
    protected volatile int mCurrentState = STATE_WAIT_BACK;
    // Counts resets: a frame's results that were posted before a reset are dropped.
    protected volatile int mFlowGen = 0;
    /**
     * Single-mode back and palm crops, kept so the back crop can be shown again beside the palm;
     * resetFlow clears them.
     */
    protected Bitmap mPalmBitmap = null;
    protected Bitmap mBackBitmap = null;

    // 保存检测结果文字
    private String mFinalResult1 = "";
    private String mFinalResult2 = "";

    // 双手模式下手背阶段抓拍的 bitmap
    private Bitmap mDualImg1Back = null;
    private Bitmap mDualImg2Back = null;

    /**
     * Counts frames that reach the skip check; it is read and written only on the cam thread.
     */
    protected int mFrameCount = 0;
    /**
     * When true, both the display bitmap and the detector input are turned 180 degrees before
     * inference; toggled from the UI and read once per frame.
     */
    protected volatile boolean mIsRotated = true;  // 默认开启180度旋转
    protected volatile boolean mDualMode = false;   // 双手模式开关
    /**
     * Letterbox buffer reused for every frame; yuvToRgbLetterbox overwrites it in full, and with
     * rotation on the frame works on a new rotated copy instead.
     */
    protected byte[] mRgbBuf = new byte[MODEL_SIZE * MODEL_SIZE * 3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 固定横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_camera);
        mView = findViewById(R.id.overlay_view);
        // 读取用户分辨率/置信度/帧数，并同步到 OverlayView 用于坐标映射
        applySettings();
        mView.setCaptureSize(mCapW, mCapH);
        mStatus = findViewById(R.id.tv_status);

        mInfo = findViewById(R.id.tv_info);

        mRow2Layout = findViewById(R.id.row2_layout);
        mHandImg1 = findViewById(R.id.iv_hand1);
        mHandTag1 = findViewById(R.id.tv_hand_tag1);
        mHandSt1  = findViewById(R.id.tv_hand_state1);

        mHandImg2 = findViewById(R.id.iv_hand2);
        mHandTag2 = findViewById(R.id.tv_hand_tag2);
        mHandSt2  = findViewById(R.id.tv_hand_state2);

        mHandImg3 = findViewById(R.id.iv_hand3);
        mHandTag3 = findViewById(R.id.tv_hand_tag3);
        mHandSt3  = findViewById(R.id.tv_hand_state3);

        mHandImg4 = findViewById(R.id.iv_hand4);
        mHandTag4 = findViewById(R.id.tv_hand_tag4);
        mHandSt4  = findViewById(R.id.tv_hand_state4);

        mBtnReset = findViewById(R.id.btn_reset);
        mBtnSave = findViewById(R.id.btn_save);
        mBtnRotate = findViewById(R.id.btn_rotate);
        mBtnMode   = findViewById(R.id.btn_mode);

        mHandSt1.setText("等待检测...");
        mHandSt2.setText("等待检测...");
        mHandSt3.setText("等待检测...");
        mHandSt4.setText("等待检测...");
        mStatus.setText("请将【手背】放入画面...");

        // Save stays disabled until the palm capture runnable enables it; resetFlow disables it
        // again.
        mBtnSave.setEnabled(false);

        mBtnReset.setOnClickListener(v -> resetFlow());
        mBtnSave.setOnClickListener(v -> saveResultsToGallery());
        mBtnRotate.setOnClickListener(v -> {
            mIsRotated = !mIsRotated;
            toast(mIsRotated ? "已倒置画面（默认）" : "已恢复正常画面");
        });

        // Switching mode resets the flow, so captures from one mode never mix with the other; the
        // second image row is visible only in dual mode.
        mBtnMode.setOnClickListener(v -> {
            mDualMode = !mDualMode;
            mBtnMode.setText(mDualMode ? "双手" : "单手");
            toast(mDualMode ? "双手模式：需两只手同时检测" : "单手模式");
            mRow2Layout.setVisibility(mDualMode ? View.VISIBLE : View.GONE);
            resetFlow();
        });

        // The handler thread must start before the permission check, because openCamera, reached
        // through initModel, registers its reader and camera callbacks on mHandler.
        mThread = new HandlerThread("cam"); mThread.start();
        mHandler = new Handler(mThread.getLooper());
        ensureCameraPermission();
    }

    /** 重置所有 UI 组件到“背”阶段（或双手子阶段） */
    protected void resetFlow() {
        // Runs on the UI thread. Bumping mFlowGen makes a capture runnable already posted by the
        // frame thread return without touching the state, so an older result never overwrites a
        // reset.
        mCurrentState = STATE_WAIT_BACK;
        mFlowGen++;
        mValidFrameCount = 0;
        mPalmBitmap = null;
        mBackBitmap = null;
        mDualImg1Back = null;
        mDualImg2Back = null;
        // 清空文字结果
        mFinalResult1 = "";
        mFinalResult2 = "";

        // 重置 4 组图
        mHandImg1.setImageBitmap(null);
        mHandImg2.setImageBitmap(null);
        mHandImg3.setImageBitmap(null);
        mHandImg4.setImageBitmap(null);

        mHandSt1.setText("等待检测...");
        mHandSt2.setText("等待检测...");
        mHandSt3.setText("等待检测...");
        mHandSt4.setText("等待检测...");
        // The group titles are looked up on each reset; in single mode only the first two tags and
        // titles are rewritten, since the second row is hidden.
        TextView g1 = findViewById(R.id.tv_group1_title);
        TextView g2 = findViewById(R.id.tv_group2_title);
        TextView g3 = findViewById(R.id.tv_group3_title);
        TextView g4 = findViewById(R.id.tv_group4_title);
        if (mDualMode) {
            // 双手模式：4 组标签
            mHandTag1.setText("手1·手背");
            mHandTag2.setText("手2·手背");
            mHandTag3.setText("手1·手心");
            mHandTag4.setText("手2·手心");
            g1.setText("手1·手背");
            g2.setText("手2·手背");
            g3.setText("手1·手心");
            g4.setText("手2·手心");
        } else {
            // 单手模式：只设置前 2 组
            mHandTag1.setText("手背");
            mHandTag2.setText("手心");
            g1.setText("手背");
            g2.setText("手心");
        }
        mStatus.setText(mDualMode ? "请同时放入【两只手背】..." : "请将【手背】放入画面...");
        mStatus.setTextColor(Color.WHITE);
        mInfo.setText("");
        mBtnSave.setEnabled(false);

        // 子类扩展 UI 在此回调里重置
        onAfterResetFlow();
    }

    // ==================== 保存功能（截取全屏含底部文字） ====================
    private void saveResultsToGallery() {
        // Refuses to save until both stages were captured, that is until the state is finished.
        if (mCurrentState != STATE_FINISHED) {
            toast("还没有完成检测，无法保存");
            return;
        }

        // 截取完整屏幕（包含图片和下方的 mInfo 检测文字）
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The content view is drawn at its current on-screen size into a new ARGB bitmap, so the
        // saved image holds the hand crops and the info text as displayed.
        Bitmap fullScreenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fullScreenshot);
        rootView.draw(canvas);

        // The timestamp is precise to the second, so two saves within the same second produce the
        // same display name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // 保存完整长图，文件名以 Result_ 为前缀
        boolean saved = saveBitmapToGallery(fullScreenshot, "Result_" + timeStamp + ".jpg");

        toast(saved ? "完整结果截图已保存至相册" : "保存到相册失败");
    }

    /**
     * Inserts a MediaStore image row and streams the bitmap into it as a JPEG at quality 95. It
     * returns false for a null bitmap, when the insert yields no uri, or when writing throws; in
     * that last case the new row is deleted.
     */
    private boolean saveBitmapToGallery(Bitmap bitmap, String fileName) {
        if (bitmap == null) return false;
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // On Android 10 and later the image goes under Pictures/YoloResults and is marked
            // pending, which keeps it hidden from other apps until IS_PENDING is cleared after the
            // write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/YoloResults");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "保存到相册失败", e);
            // A half-written entry is removed rather than left pending.
            if (uri != null) getContentResolver().delete(uri, null, null);
        }
        return false;
    }

    /**
     * Loads the models at once if the camera permission is already held; otherwise it asks with
     * request code 1 and continues in onRequestPermissionsResult.
     */
    private void ensureCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) initModel();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] p, int[] r) {
        super.onRequestPermissionsResult(rc, p, r);
        // Only the first result is checked because only the camera permission is requested; a
        // denial or an empty result array closes the activity.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) initModel();
        else { toast("需要摄像头权限"); finish(); }
    }

    /**
     * 读取设置项（分辨率、置信度、有效帧数）
     * 并更新本地变量，供 openCamera 和推理阈值使用
     */
    private void applySettings() {
        mSegConf = Settings.getSegConf(this);
        mRequiredValidFrames = Settings.getValidFrames(this);
        String res = Settings.getResolution(this);
        try {
            // Parses a string such as 1280x720 into width 1280 and height 720; a value without an
            // x, or with non-numeric parts, throws and the 640x480 default is used.
            String[] wh = res.toLowerCase().split("x");
            mCapW = Integer.parseInt(wh[0].trim());
            mCapH = Integer.parseInt(wh[1].trim());
        } catch (Exception e) {
            mCapW = 640; mCapH = 480;
        }
        Log.i(TAG, "settings: conf=" + mSegConf
                + " frames=" + mRequiredValidFrames
                + " res=" + mCapW + "x" + mCapH);
    }

    private void initModel() {
        try {
            // Both model files are copied out of assets first because the native loaders take
            // filesystem paths.
            File segFile = copyAssetToCache(SEG_MODEL);
            File faceFile = copyAssetToCache(FACE_MODEL);
            mYolo = new YoloDual();
            // Element 0 of each native init result is a status code, and any non-zero value ends
            // the activity before the camera opens; mode and confidence are set only after the
            // detector loaded.
            float[] retSeg = mYolo.nativeInitSegOnly(segFile.getAbsolutePath());
            if ((int)retSeg[0] != 0) { toast("找手模型初始化失败"); finish(); return; }
            mYolo.nativeSetMode(1);
            mYolo.nativeSetSegConf(mSegConf);

            float[] clsInfo = mYolo.nativeInitClsFace2(faceFile.getAbsolutePath());
            if ((int)clsInfo[0] != 0) { toast("分面模型初始化失败"); finish(); return; }

            toast("模型加载成功");
            // The camera opens only after both models loaded, so onImageAvailable can call mYolo
            // without a null check.
            openCamera();
        } catch (Exception e) {
            Log.e(TAG, "init fail", e); toast("初始化异常: " + e.getMessage());
        }
    }

    /**
     * Reuses the cached copy when its length equals the asset's declared length, otherwise copies
     * in 8 KB chunks. openFd works only on assets stored uncompressed, so a compressed model asset
     * makes this throw into the handler in initModel.
     */
    private File copyAssetToCache(String name) throws Exception {
        File f = new File(getCacheDir(), name);
        long assetLen;
        try (AssetFileDescriptor afd = getAssets().openFd(name)) { assetLen = afd.getDeclaredLength(); }
        // 缓存文件大小与 asset 一致时直接复用
        if (f.exists() && f.length() == assetLen) return f;
        try (InputStream is = getAssets().open(name); FileOutputStream fos = new FileOutputStream(f)) {
            byte[] buf = new byte[8192]; int n; while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
        }
        return f;
    }

    private void openCamera() {
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            String id = null;
            // Picks the first back-facing camera; when none reports back-facing the first listed
            // id is used, and with no cameras at all the activity closes.
            for (String cid : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(cid);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { id = cid; break; }
            }
            if (id == null && cm.getCameraIdList().length > 0) id = cm.getCameraIdList()[0];
            if (id == null) { toast("无摄像头"); finish(); return; }

            // YUV_420_888 frames at the capture size with up to three buffered images; because
            // onImageAvailable uses acquireLatestImage, older queued frames are skipped rather
            // than processed late.
            mReader = ImageReader.newInstance(mCapW, mCapH, ImageFormat.YUV_420_888, 3);
            mReader.setOnImageAvailableListener(this, mHandler);

            // All device and session callbacks run on mHandler, the same thread as frame
            // processing, so they never run in parallel with a frame.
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
                                    // The single repeating request targets only the ImageReader
                                    // surface, so every frame reaches the app through
                                    // onImageAvailable and the screen shows only the bitmaps this
                                    // code posts to the overlay.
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
                // On disconnect or error the device is closed and no reopen is attempted, so
                // frames stop arriving.
                @Override public void onDisconnected(CameraDevice c) { c.close(); }
                @Override public void onError(CameraDevice c, int e) { c.close(); }
            }, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "openCamera fail", e);
            toast("打开摄像头失败: " + e.getMessage());
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (stop) return;
        Image image = reader.acquireLatestImage();
        if (image == null) return;

        // Frames are dropped while one is still in work or after the flow finished, so the
        // finished screen keeps showing the last captured frame.
        if (isProcessing || mCurrentState == STATE_FINISHED) { image.close(); return; }

        // 跳帧：每 3 帧处理 1 次
        mFrameCount++;
        // Only frames reaching this point are counted, so with a steady stream the 3rd, 6th, 9th
        // and so on of them are processed.
        if (mFrameCount % 3 != 0) { image.close(); return; }

        try {
            isProcessing = true;
            // The reset counter is read before any work, so the final runnable can tell whether
            // resetFlow ran while this frame was in progress.
            final int flowGen = mFlowGen;

            Bitmap originalBmp = yuvToBitmap(image);
            byte[] rgb = mRgbBuf;
            // The bitmap stays at camera size for display and cropping, while the RGB buffer is
            // the 640x640 letterboxed copy the models see.
            yuvToRgbLetterbox(image, rgb, MODEL_SIZE, MODEL_SIZE);

            // 开启 180 度翻转时，同时翻转图像和 RGB 缓冲，
            // 后续推理与 Bitmap 裁剪都在翻转后的视角中进行
            if (mIsRotated) {
                originalBmp = rotate180Bitmap(originalBmp);
                // rotate180RGB returns a new array, so from here on rgb no longer refers to
                // mRgbBuf.
                rgb = rotate180RGB(rgb, MODEL_SIZE, MODEL_SIZE);
            }
            // 固定最终画面，后续代码共享这张已翻转的图
            final Bitmap currentBmp = originalBmp;
            // 子类可在此处过滤帧（返回 false 则跳过推理）
            if (!beforeFrameProcess()) { isProcessing = false; image.close(); return; }


            // 找手检测（native 快速路径）
            float[] segRes = mYolo.nativeDetectFast(rgb, MODEL_SIZE, MODEL_SIZE);
            // A null result or a zero hand count shows the raw frame with no boxes and breaks the
            // run of valid frames.
            if (segRes == null || (int)segRes[0] == 0) {
                mValidFrameCount = 0;
                runOnUiThread(() -> {
                    mView.setImageBitmap(currentBmp);
                    mView.setHands(new ArrayList<>());
                    mStatus.setText(mCurrentState == STATE_WAIT_BACK ? "未检测到手，请展示【手背】..." : "未检测到手，请展示【手心】...");
                    mStatus.setTextColor(Color.YELLOW);
                });
                isProcessing = false; image.close(); return;
            }

            // Result layout as read here: index 0 holds the box count, each box takes 6 floats
            // starting at index 1 with x1, y1, x2, y2 at offsets 2 to 5, and an optional small-box
            // count follows the last box.
            int nh = (int) segRes[0];
            // debug: 检测到的小框数量（疑似手指/首饰）
            int smallCount = segRes.length > 1 + nh * 6 ? (int) segRes[1 + nh * 6] : 0;
            if (smallCount > 0) {
                Log.i(TAG, "检测到 " + smallCount + " 个小框（疑似手指/首饰）");
            }
            List<float[]> hands640 = new ArrayList<>();

            // 过滤：只保留面积 >= 最大手的 40% 的框，去除手指/首饰等小框
            // 阈值可按场景调整：偏高=只保留大手，偏低=允许更小的手
            final float MIN_AREA_RATIO = 0.4f;
            // 第一遍：计算最大面积
            List<float[]> allBoxes = new ArrayList<>();
            // Pass one records the largest area and copies the coordinates; pass two keeps boxes
            // of at least 40% of it. With a largest area of 40000 the cut is 16000, so a
            // 10000-area box is dropped, and the largest box survives whenever its area is
            // positive.
            float filterMaxArea = 0;
            for (int i = 0; i < nh; i++) {
                int base = 1 + i * 6;
                float x1 = segRes[base+2], y1 = segRes[base+3], x2 = segRes[base+4], y2 = segRes[base+5];
                float area = (x2 - x1) * (y2 - y1);
                if (area > filterMaxArea) filterMaxArea = area;
                allBoxes.add(new float[]{x1, y1, x2, y2});
            }
            // 第二遍：过滤掉面积过小的框
            for (float[] b : allBoxes) {
                float area = (b[2] - b[0]) * (b[3] - b[1]);
                if (filterMaxArea > 0 && area >= filterMaxArea * MIN_AREA_RATIO) {
                    hands640.add(b);
                }
            }

            // Reached only when no box had a positive area, and treated like a frame without
            // hands.
            if (hands640.isEmpty()) {
                mValidFrameCount = 0;
                runOnUiThread(() -> {
                    mView.setImageBitmap(currentBmp);
                    mView.setHands(new ArrayList<>());
                    mStatus.setText(mCurrentState == STATE_WAIT_BACK ? "未检测到手，请展示【手背】..." : "未检测到手，请展示【手心】...");
                    mStatus.setTextColor(Color.YELLOW);
                });
                isProcessing = false; image.close(); return;
            }

            // 确定本轮要对哪些手进行分类
            final List<float[]> toInfer;
            // The mode is read once per frame, so the results below always match toInfer.
            final boolean fDual = mDualMode;
            // 双手模式检查：需要 2 只手且面积相近
            if (fDual) {
                // Dual mode needs at least two kept boxes; with three or more, only the first two
                // in detector order are compared and captured.
                if (hands640.size() < 2) {
                    mValidFrameCount = 0;
                    runOnUiThread(() -> {
                        mView.setImageBitmap(currentBmp);
                        mView.setHands(hands640);
                        mStatus.setText("双手模式：请将【两只手】都放入画面 (当前 " + hands640.size() + " 只手)");
                        mStatus.setTextColor(Color.YELLOW);
                    });
                    isProcessing = false; image.close(); return;
                }
                // 检查两只手面积是否相近
                float[] b1 = hands640.get(0), b2 = hands640.get(1);
                float a1 = (b1[2] - b1[0]) * (b1[3] - b1[1]);
                float a2 = (b2[2] - b2[0]) * (b2[3] - b2[1]);
                // maxA is positive here because both boxes passed the area filter, so the ratio
                // cannot divide by zero.
                float minA = Math.min(a1, a2), maxA = Math.max(a1, a2);
                if (minA / maxA < HAND_SIZE_RATIO_MIN) {
                    mValidFrameCount = 0;
                    runOnUiThread(() -> {
                        mView.setImageBitmap(currentBmp);
                        mView.setHands(hands640);
                        mStatus.setText("双手大小不一致，请调整两只手与摄像头距离一致");
                        mStatus.setTextColor(Color.YELLOW);
                    });
                    isProcessing = false; image.close(); return;
                }
                // 双手模式：取前两只手（按原始顺序，不排序以保持组对应）
                toInfer = new ArrayList<>(hands640.subList(0, 2));
            } else {
                // 单手模式：只取最大的手
                float maxArea = -1; int bestIdx = 0;
                // Single mode keeps the largest kept box; on equal areas the earlier index wins
                // because the comparison is strict.
                for (int i = 0; i < hands640.size(); i++) {
                    float[] b = hands640.get(i);
                    float area = (b[2] - b[0]) * (b[3] - b[1]);
                    if (area > maxArea) { maxArea = area; bestIdx = i; }
                }
                toInfer = new ArrayList<>();
                toInfer.add(hands640.get(bestIdx));
            }

            // 分面检查：对每只手进行正反面 + 置信度检测
            boolean currentFrameValid = true;
            boolean allFaceOk = true;
            boolean allExpected = true;
            String wrongFaceName = "";

            // Check pass: each hand is cropped and classified, and the loop stops at the first
            // hand whose confidence is under 0.6 or whose side does not match the stage, with
            // class 0 taken as back and class 1 as palm.
            for (int hi = 0; hi < toInfer.size(); hi++) {
                float[] hb = toInfer.get(hi);

                // 1:1 正方形补边，精准对齐训练集尺寸
                int[] sqBox = getSquareBox(hb, MODEL_SIZE, MODEL_SIZE, 0.05f);
                // getSquareBox widens the box to a square around its centre, and
                // cropAndCenterResize turns that region into a 224x224 RGB crop.
                byte[] clsRgb = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, sqBox);
                // The crop is turned only when the frame was not, so the classifier gets the same
                // 180-degree orientation whether rotation is on or off.
                if (!mIsRotated) {
                    clsRgb = rotate180RGB(clsRgb, 224, 224);
                }
                float[] faceRes = mYolo.nativeClsChain(3, clsRgb, 224, 224);
                int faceIdx = (int) faceRes[0];
                float faceConf = faceRes[1];

                // 置信度过低
                if (faceConf < 0.6f) {
                    currentFrameValid = false; allFaceOk = false; break;
                }
                // 正反面不符
                boolean isExpected = (mCurrentState == STATE_WAIT_BACK && faceIdx == 0) ||
                                     (mCurrentState == STATE_WAIT_PALM && faceIdx == 1);
                if (!isExpected) {
                    currentFrameValid = false; allExpected = false;
                    wrongFaceName = (faceIdx == 0) ? "手背" : "手心";
                    break;
                }
            }

            // A passing frame adds one and any failure restarts the count, so a capture needs
            // consecutive passing frames; with the requirement at 2, the first pass shows (1/2)
            // and the second captures.
            if (currentFrameValid) mValidFrameCount++;
            else mValidFrameCount = 0;

            if (mValidFrameCount < mRequiredValidFrames) {
                // 局部变量拷贝，确保 lambda 捕获值稳定（不受外部修改影响）
                final int currentCount = mValidFrameCount;
                final boolean fAllFaceOkTemp = allFaceOk;
                final boolean fAllExpectedTemp = allExpected;
                final String fWrongFaceNameTemp = wrongFaceName;
                final boolean fIsBackStage = (mCurrentState == STATE_WAIT_BACK);
                // Status priority: low confidence first, then a wrong side naming the side seen,
                // otherwise a countdown toward the capture.
                runOnUiThread(() -> {
                    mView.setImageBitmap(currentBmp);
                    mView.setHands(hands640);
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
                isProcessing = false; image.close(); return;
            }

            // 帧数达标，抓拍当前稳定帧
            mValidFrameCount = 0;

            // 对每只手分类 + UI 回调
            final StringBuilder sb = new StringBuilder();
            // One slot per inferred hand, filled by index, so in dual mode slots 0 and 1 stay tied
            // to the first and second detected box.
            final Bitmap[] handBmps = new Bitmap[toInfer.size()];
            final String[] resStrs = new String[toInfer.size()];
            // Capture pass: repeats the crop and classification on the same rgb buffer, then crops
            // the display bitmap and hands each result to onHandCaptured.
            for (int hi = 0; hi < toInfer.size(); hi++) {
                float[] hb = toInfer.get(hi);

                // 1:1 正方形补边
                int[] sqBox = getSquareBox(hb, MODEL_SIZE, MODEL_SIZE, 0.05f);
                byte[] clsRgb = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, sqBox);
                // x1..y2 hold the clamped square box, so the preview bitmap matches the classifier
                // crop rather than the raw detection box.
                int x1 = sqBox[0], y1 = sqBox[1], x2 = sqBox[2], y2 = sqBox[3];

                // The crop is turned after the square box was read, so onHandCaptured receives it
                // in the orientation the classifier saw.
                if (!mIsRotated) {
                    clsRgb = rotate180RGB(clsRgb, 224, 224);
                }
                float[] faceRes = mYolo.nativeClsChain(3, clsRgb, 224, 224);
                int faceIdx = (int) faceRes[0];
                float faceConf = faceRes[1];
                if (faceConf < 0.6f) {
                    currentFrameValid = false; allFaceOk = false; break;
                }
                boolean isExpected = (mCurrentState == STATE_WAIT_BACK && faceIdx == 0) ||
                                     (mCurrentState == STATE_WAIT_PALM && faceIdx == 1);
                if (!isExpected) {
                    currentFrameValid = false; allExpected = false;
                    wrongFaceName = (faceIdx == 0) ? "手背" : "手心";
                    break;
                }

                // 异常分类结果的默认值，传给子类扩展回调
                int abnIdx = 0; float abnConf = 0f;

                // 裁剪 Bitmap
                handBmps[hi] = cropBitmap(currentBmp, new float[]{x1, y1, x2, y2}, MODEL_SIZE);

                // 子类扩展回调（分类推理在子类中完成）
                onHandCaptured(hi, clsRgb, handBmps[hi], faceIdx, faceConf, abnIdx, abnConf);

                // Every captured hand gets the same fixed label, and the summary lines number the
                // hands from 1.
                resStrs[hi] = "已抓拍";
                sb.append("手").append(hi + 1).append(": 已抓拍").append("\n");
            }

            // 子类扩展回调：推理结束，传入当前帧结果供子类绘制扩展 UI
            onInferenceFinished(toInfer, rgb, currentBmp);

            // UI 更新（拷贝循环局部变量供 lambda 使用）
            final String fResult = sb.toString();
            // The stage is read on this thread before posting, and the runnable uses this copy
            // rather than the live field.
            final boolean fBackStage = (mCurrentState == STATE_WAIT_BACK);

            // Stage and mode were copied before posting, so the branch below matches the frame
            // that was captured. The state itself changes only inside this UI runnable, which
            // drops the frame when the flow was reset after it began.
            runOnUiThread(() -> {
                if (flowGen != mFlowGen) return;
                mView.setImageBitmap(currentBmp);
                mView.setHands(hands640);
                // In dual mode the back capture fills slots 1 and 2 and the palm capture fills
                // slots 3 and 4, with hand 1 always from toInfer index 0 and hand 2 from index 1.
                if (fDual) {
                    // 双手模式：逐手填充
                    if (fBackStage) {
                        mDualImg1Back = handBmps[0]; mDualImg2Back = handBmps[1];
                        mHandImg1.setImageBitmap(mDualImg1Back);
                        mHandTag1.setText("手1·手背"); mHandSt1.setText(resStrs[0]);
                        mHandImg2.setImageBitmap(mDualImg2Back);
                        mHandTag2.setText("手2·手背"); mHandSt2.setText(resStrs[1]);
                        mInfo.setText("手背检测:\n" + fResult);
                        // The state changes here on the UI thread, so frames processed before this
                        // runnable runs are still checked against the back stage.
                        mCurrentState = STATE_WAIT_PALM;
                        mStatus.setText("✅ 双手背完成！请同时翻面，展示两只手的【手心】...");
                        mStatus.setTextColor(Color.GREEN);
                    } else {
                        mHandImg3.setImageBitmap(handBmps[0]);
                        mHandTag3.setText("手1·手心"); mHandSt3.setText(resStrs[0]);
                        mHandImg4.setImageBitmap(handBmps[1]);
                        mHandTag4.setText("手2·手心"); mHandSt4.setText(resStrs[1]);
                        // The palm summary is appended to the text left by the back stage, so the
                        // info view ends up holding both.
                        mInfo.setText(mInfo.getText() + "\n手心检测:\n" + fResult);
                        mCurrentState = STATE_FINISHED;
                        mStatus.setText("🎉 检测完成！请点击保存结果");
                        mStatus.setTextColor(Color.CYAN);
                        mBtnSave.setEnabled(true);
                    }
                } else {
                    // 单手模式：2 组显示
                    if (fBackStage) {
                        mBackBitmap = handBmps[0];
                        mFinalResult1 = resStrs[0];
                        mHandImg1.setImageBitmap(mBackBitmap);
                        mHandTag1.setText("手背"); mHandSt1.setText("手背: " + mFinalResult1);
                        ((TextView) findViewById(R.id.tv_group1_title)).setText("手背");
                        mInfo.setText("手背检测:\n" + fResult);
                        mCurrentState = STATE_WAIT_PALM;
                        mStatus.setText("✅ 手背完成！请翻面，展示【手心】...");
                        mStatus.setTextColor(Color.GREEN);
                    } else {
                        mPalmBitmap = handBmps[0];
                        mFinalResult2 = resStrs[0];
                        mHandImg2.setImageBitmap(mPalmBitmap);
                        mHandTag2.setText("手心"); mHandSt2.setText("手心: " + mFinalResult2);
                        ((TextView) findViewById(R.id.tv_group2_title)).setText("手心");
                        // The back crop and its text are shown again beside the palm result
                        // whenever a back crop is held.
                        if (mBackBitmap != null) {
                            mHandImg1.setImageBitmap(mBackBitmap);
                            mHandSt1.setText("手背: " + mFinalResult1);
                        }
                        mInfo.setText(mInfo.getText() + "\n手心检测:\n" + fResult);
                        mCurrentState = STATE_FINISHED;
                        mStatus.setText("🎉 检测完成！请点击保存结果");
                        mStatus.setTextColor(Color.CYAN);
                        mBtnSave.setEnabled(true);
                    }
                }
            });

        } catch (Exception e) { Log.e(TAG, "frame fail", e); }
        finally { isProcessing = false; image.close(); }
    }

    // ==================== Bitmap 旋转工具类 ====================

    /** 对生成的 Bitmap 进行 180 度旋转，解决展示时的方向问题 */
    protected Bitmap rotate180Bitmap(Bitmap src) {
        // Returns a new bitmap turned by 180 degrees, built through a rotation matrix with
        // filtering on.
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /** 对 YOLO 的 RGB 像素阵列进行 180 度旋转 */
    protected byte[] rotate180RGB(byte[] src, int w, int h) {
        // Maps pixel (x, y) to (w-1-x, h-1-y) in a new array of the same length, keeping each
        // 3-byte triple in order; for w = h = 640, pixel (0, 0) lands at (639, 639).
        byte[] dst = new byte[src.length];
        int rowSize = w * 3;
        for (int y = 0; y < h; y++) {
            int srcRow = y * rowSize;
            int dstRow = (h - 1 - y) * rowSize;
            for (int x = 0; x < w; x++) {
                int srcIdx = srcRow + x * 3;
                int dstIdx = dstRow + (w - 1 - x) * 3;
                dst[dstIdx] = src[srcIdx];
                dst[dstIdx + 1] = src[srcIdx + 1];
                dst[dstIdx + 2] = src[srcIdx + 2];
            }
        }
        return dst;
    }

    // ==================== 辅助工具函数 ====================

    protected Bitmap cropBitmap(Bitmap src, float[] box640, int modelSize) {
        // Inverts the letterbox: scale and padding are recomputed from the bitmap size, then each
        // coordinate is shifted by the padding and divided by the scale. For a 640x480 bitmap the
        // scale is 1 and padY is 80, so box y 100 becomes row 20. The result is clamped to the
        // bitmap, and an empty box returns the whole bitmap.
        float imgW = src.getWidth();
        float imgH = src.getHeight();
        float scale = Math.min(modelSize / imgW, modelSize / imgH);
        float padX = (modelSize - imgW * scale) / 2.0f;
        float padY = (modelSize - imgH * scale) / 2.0f;

        int x1 = (int) ((box640[0] - padX) / scale);
        int y1 = (int) ((box640[1] - padY) / scale);
        int x2 = (int) ((box640[2] - padX) / scale);
        int y2 = (int) ((box640[3] - padY) / scale);

        x1 = Math.max(0, x1); y1 = Math.max(0, y1);
        x2 = Math.min((int) imgW, x2); y2 = Math.min((int) imgH, y2);

        if (x2 > x1 && y2 > y1) {
            return Bitmap.createBitmap(src, x1, y1, x2 - x1, y2 - y1);
        }
        return src;
    }

    /**
     * Nearest-neighbour crop and resize of an RGB buffer: the box is clamped to the source, and
     * each destination pixel reads source pixel (x1 + dx*cw/dw, y1 + dy*ch/dh) with integer
     * division.
     */
    private byte[] cropAndResize(byte[] src, int sw, int sh,
                                  int x1, int y1, int x2, int y2,
                                  int dw, int dh) {
        byte[] dst = new byte[dw * dh * 3];
        x1 = Math.max(0, x1); y1 = Math.max(0, y1);
        x2 = Math.min(sw, x2); y2 = Math.min(sh, y2);
        int cw = x2 - x1, ch = y2 - y1;
        for (int dy = 0; dy < dh; dy++) {
            int sy = y1 + dy * ch / dh;
            int srcRow = sy * sw * 3;
            int dstRow = dy * dw * 3;
            for (int dx = 0; dx < dw; dx++) {
                int sx = x1 + dx * cw / dw;
                dst[dstRow + dx * 3] = src[srcRow + sx * 3];
                dst[dstRow + dx * 3 + 1] = src[srcRow + sx * 3 + 1];
                dst[dstRow + dx * 3 + 2] = src[srcRow + sx * 3 + 2];
            }
        }
        return dst;
    }

    /** 计算以检测框中心为中心、边长为 max(w,h)*(1+padding) 的正方形裁剪区间 [sx1,sy1,sx2,sy2] */
    protected int[] getSquareBox(float[] box, int imgW, int imgH, float paddingRatio) {
        // Example: box (100,120)-(300,400) gives w 200, h 280, side (int)(280*1.05) = 294 and
        // centre (200,260), so the square is (53,113)-(347,407); clamping at the image edges can
        // leave the result narrower or shorter than a square.
        int x1 = (int) box[0], y1 = (int) box[1], x2 = (int) box[2], y2 = (int) box[3];
        int w = x2 - x1, h = y2 - y1;
        // 取较长边，再乘padding比例，避免裁剪出的正方形太小
        int maxSide = (int)(Math.max(w, h) * (1.0f + paddingRatio));
        int cx = (x1 + x2) / 2, cy = (y1 + y2) / 2;
        int sx1 = Math.max(0, cx - maxSide / 2), sy1 = Math.max(0, cy - maxSide / 2);
        int sx2 = Math.min(imgW, cx + maxSide / 2), sy2 = Math.min(imgH, cy + maxSide / 2);
        return new int[]{sx1, sy1, sx2, sy2};
    }

    /** 从 RGB 源图裁剪正方形区域，并中心裁剪为 224×224。适配分面模型输入要求 */
    protected byte[] cropAndCenterResize(byte[] src, int sw, int sh, int[] sqBox) {
        // Nearest-neighbour scales the clamped box so its shorter side becomes 256, then takes the
        // central 224x224. A 512x512 box becomes 256x256 and is cut from offset (16,16); a 320x256
        // box keeps its size and is cut from (48,16).
        int x1 = sqBox[0], y1 = sqBox[1], x2 = sqBox[2], y2 = sqBox[3];
        x1 = Math.max(0, x1); y1 = Math.max(0, y1);
        x2 = Math.min(sw, x2); y2 = Math.min(sh, y2);
        int cw = x2 - x1, ch = y2 - y1;

        // 先缩放整个区域到较大尺寸（保持比例），再中心裁剪到 224×224
        int rw = (int)(cw * (256.0f / Math.min(cw, ch))); // 256 是缩放后的短边长度
        int rh = (int)(ch * (256.0f / Math.min(cw, ch)));
        byte[] resized = new byte[rw * rh * 3];
        for (int dy = 0; dy < rh; dy++) {
            int sy = y1 + dy * ch / rh;
            int srcRow = sy * sw * 3;
            int dstRow = dy * rw * 3;
            for (int dx = 0; dx < rw; dx++) {
                int sx = x1 + dx * cw / rw;
                resized[dstRow + dx * 3]     = src[srcRow + sx * 3];
                resized[dstRow + dx * 3 + 1] = src[srcRow + sx * 3 + 1];
                resized[dstRow + dx * 3 + 2] = src[srcRow + sx * 3 + 2];
            }
        }

        // 中心裁剪到 224×224
        int cx = (rw - 224) / 2, cy = (rh - 224) / 2;
        byte[] dst = new byte[224 * 224 * 3];
        for (int dy = 0; dy < 224; dy++) {
            int srcRow = (cy + dy) * rw * 3;
            int dstRow = dy * 224 * 3;
            for (int dx = 0; dx < 224; dx++) {
                int sx = cx + dx;
                dst[dstRow + dx * 3]     = resized[srcRow + sx * 3];
                dst[dstRow + dx * 3 + 1] = resized[srcRow + sx * 3 + 1];
                dst[dstRow + dx * 3 + 2] = resized[srcRow + sx * 3 + 2];
            }
        }
        return dst;
    }

    /**
     * Full-size YUV to ARGB conversion that honours each plane's row and pixel strides; chroma is
     * read at (x/2, y/2) because the U and V planes hold one sample per 2x2 block, and each
     * channel is clamped to 0..255.
     */
    protected Bitmap yuvToBitmap(Image image) {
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
                int U = (ub.get(y / 2 * urs + (x / 2) * ups) & 0xFF) - 128;
                int V = (vb.get(y / 2 * vrs + (x / 2) * vps) & 0xFF) - 128;
                int r = clamp(Y + (int)(1.402f * V));
                int g = clamp(Y - (int)(0.344f * U) - (int)(0.714f * V));
                int b = clamp(Y + (int)(1.772f * U));
                pixels[y * iw + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, iw, ih, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fills the whole target with the value 114, then writes the scaled image centred in it,
     * sampling source pixel (dx/scale, dy/scale). For a 640x480 frame the scale is 1, nw is 640,
     * nh is 480, padX is 0 and padY is 80, so the 80 rows above and below keep the fill value.
     */
    protected void yuvToRgbLetterbox(Image image, byte[] rgb, int tw, int th) {
        Image.Plane[] pl = image.getPlanes();
        ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
        int yrs = pl[0].getRowStride(), yps = pl[0].getPixelStride();
        int urs = pl[1].getRowStride(), ups = pl[1].getPixelStride();
        int vrs = pl[2].getRowStride(), vps = pl[2].getPixelStride();
        int iw = image.getWidth(), ih = image.getHeight();
        float scale = Math.min((float) tw / iw, (float) th / ih);
        int nw = (int) (iw * scale), nh = (int) (ih * scale);
        int padX = (tw - nw) / 2, padY = (th - nh) / 2;
        Arrays.fill(rgb, (byte) 114);
        for (int dy = 0; dy < nh; dy++) {
            int sy = (int) (dy / scale), outRow = (dy + padY) * tw + padX;
            for (int dx = 0; dx < nw; dx++) {
                int sx = (int) (dx / scale);
                int y = yb.get(sy * yrs + sx * yps) & 0xFF;
                int u = (ub.get((sy / 2) * urs + (sx / 2) * ups) & 0xFF) - 128;
                int v = (vb.get((sy / 2) * vrs + (sx / 2) * vps) & 0xFF) - 128;
                int r = (int)(y + 1.402f * v);
                int g = (int)(y - 0.344136f * u - 0.714136f * v);
                int b = (int)(y + 1.772f * u);
                r = clamp(r); g = clamp(g); b = clamp(b);
                int o = (outRow + dx) * 3;
                rgb[o] = (byte) r; rgb[o + 1] = (byte) g; rgb[o + 2] = (byte) b;
            }
        }
    }

    /**
     * Keeps a converted channel inside 0..255, so the later byte cast cannot wrap.
     */
    private int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
    protected void toast(final String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Setting stop makes frames already queued on the handler return early. The thread is
        // joined, so the reader's images and the native models, released last, are freed only
        // after the frame it was on.
        stop = true;
        try { if (mSession != null) mSession.close(); } catch (Throwable ignored) {}
        try { if (mCamera != null) mCamera.close(); } catch (Throwable ignored) {}
        try { if (mThread != null) { mThread.quitSafely(); mThread.join(); } } catch (Throwable ignored) {}
        try { if (mReader != null) mReader.close(); } catch (Throwable ignored) {}
        if (mYolo != null) try { mYolo.nativeDeinit(); } catch (Throwable ignored) {}
    }
}
