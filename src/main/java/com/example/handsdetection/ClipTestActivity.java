/*
 * Shows a landscape test screen that lists the image files under the jpg asset folder and runs
 * image-only classification on the tapped one, without any hand detection step. initModel copies
 * the encoder and per-class center files into the cache and hands their paths to YoloDual. Each
 * tap decodes the image, center-crops it to 256×256, packs it as RGB bytes and passes it to
 * nativeClipInfer together with the current face slot (0 back, 1 palm). The last class and
 * similarity are kept so that moving the slider or switching faces can re-judge the result against
 * that face's own threshold.
 */
package com.example.handsdetection;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 独立 CLIP 测试页（横屏）：
 * 列出 assets/jpg 图片，点选后纯图像推理不经过手部检测 → CLIP → 类别 + 最大相似度
 * "面: 手背 ↔ 手心"按钮可切 slot
 * 进度条调当前面（手背/手心）的独立置信度下限
 */
public class ClipTestActivity extends Activity {

    /**
     * Asset name of the image encoder; it is copied to the cache dir because the native init call
     * receives file paths.
     */
    private static final String CLIP_MODEL = "mobileclip_image_encoder_rk3576.rknn";
    private static final String[] DEFAULT_BACK_BINS = {
            "back_normal.bin", "back_jewelry.bin", "back_bandage.bin"
    };
    private static final String[] DEFAULT_PALM_BINS = {
            "palm_normal.bin", "palm_jewelry.bin", "palm_bandage.bin"
    };
    private static final int CLIP_SIZE = 256;

    /**
     * Stays null when initialization fails or throws; every inference path checks for null first.
     */
    private YoloDual mYolo;
    private final List<String> mBackClassNames = new ArrayList<>();
    private final List<String> mPalmClassNames = new ArrayList<>();

    private ListView mLv;
    private ImageView mPreview;
    private TextView mResult;
    private TextView mThrLabel;
    private SeekBar mThrBar;
    private Button mBtnCenter;

    /** slot 0=手背 / 1=手心 */
    private float mThrBack = 0.7f;
    /**
     * Per-face thresholds start at 0.7, are overwritten from Settings in onCreate, and only the
     * slot chosen by mCenterWhich is read or changed.
     */
    private float mThrPalm = 0.7f;

    private float curThr() {
        return mCenterWhich == 0 ? mThrBack : mThrPalm;
    }

    private void setCurThr(float v) {
        if (mCenterWhich == 0) mThrBack = v;
        else mThrPalm = v;
    }
    /**
     * Face slot, always 0 or 1; it selects the threshold, the class-name list and the slot
     * argument of nativeClipInfer.
     */
    private int mCenterWhich = 0;
    /**
     * Cache of the last inference result, so slider moves redraw the verdict without running
     * inference again; -1 means nothing has been run yet.
     */
    private int mLastCls = -1;
    private float mLastBestSim = -1f;
    /**
     * Name of the last tapped image; switching faces re-runs inference on it, since the result
     * depends on the slot.
     */
    private String mCurrentName = null;

    private List<String> mImgNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_clip_test);

        mThrBack = Settings.getClipThrBack(this);
        mThrPalm = Settings.getClipThrPalm(this);

        mLv = findViewById(R.id.lv_clip_imgs);
        mPreview = findViewById(R.id.iv_clip_preview);
        mResult = findViewById(R.id.tv_clip_result);
        mThrLabel = findViewById(R.id.tv_thr_label_clip);
        mThrBar = findViewById(R.id.sb_clip_test_thr);

        Button btnBack = findViewById(R.id.btn_clip_test_back);
        btnBack.setOnClickListener(v -> finish());

        mBtnCenter = findViewById(R.id.btn_clip_center);
        mBtnCenter.setText(mCenterWhich == 0 ? "面: 手背" : "面: 手心");
        mBtnCenter.setOnClickListener(v -> {
            // 1 - x flips between 0 and 1.
            mCenterWhich = 1 - mCenterWhich;
            mBtnCenter.setText(mCenterWhich == 0 ? "面: 手背" : "面: 手心");
            syncThrBar();
            // The old result was computed for the other face, so it is recomputed rather than just
            // re-judged.
            if (mCurrentName != null) {
                runClipOn(mCurrentName);
            }
        });

        mThrBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Maps progress 0..1000 linearly onto a threshold of 0.5..1.0, e.g. progress 400
                // gives 0.5 + 0.4 × 0.5 = 0.70.
                float v = 0.5f + (progress / 1000f) * 0.5f;
                v = Math.min(1.0f, v);
                setCurThr(v);
                // Only user drags are saved; when syncThrBar changes the progress, the listener
                // still applies the value but does not write it back to Settings.
                if (fromUser) {
                    if (mCenterWhich == 0) Settings.setClipThrBack(ClipTestActivity.this, v);
                    else Settings.setClipThrPalm(ClipTestActivity.this, v);
                }
                mThrLabel.setText(String.format("置信度下限: %.2f", v));
                runOnUiThread(ClipTestActivity.this::refreshResult);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        // Runs after the listener is set, so the bar and label show the saved back-of-hand
        // threshold.
        syncThrBar();

        // 列出 assets/jpg 图片
        try {
            // Any failure here leaves the list empty and only shows a toast.
            String[] files = getAssets().list("jpg");
            for (String f : files) {
                // Only .jpg, .jpeg and .png names, in any letter case, are listed; other files in
                // the folder are skipped.
                if (f.toLowerCase().endsWith(".jpg") || f.toLowerCase().endsWith(".jpeg")
                        || f.toLowerCase().endsWith(".png")) {
                    mImgNames.add(f);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "列出图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, mImgNames);
        mLv.setAdapter(adapter);
        // Positions index mImgNames directly, because the adapter is backed by that same list.
        mLv.setOnItemClickListener((parent, view, position, id) -> {
            runClipOn(mImgNames.get(position));
        });

        // 初始化 CLIP 模型
        initModel();
    }

    private void initModel() {
        try {
            // 把 assets 里的 CLIP + bins 拷到 cache，拿到文件路径数组
            File clipFile = copyAssetToCache(CLIP_MODEL);
            // Paths are ordered all back centers first, then all palm centers, matching the order
            // of the counts array given with them.
            List<String> paths = new ArrayList<>();
            ClipModelManager.FaceConfig[] custom = ClipModelManager.loadCurrent(this);
            if (custom != null) {
                // Custom configs supply center files and names as-is; custom[0] holds the back
                // face and custom[1] the palm face.
                for (File f : custom[0].centerFiles) paths.add(f.getAbsolutePath());
                for (File f : custom[1].centerFiles) paths.add(f.getAbsolutePath());
                mBackClassNames.addAll(custom[0].names);
                mPalmClassNames.addAll(custom[1].names);
            } else {
                for (String s : DEFAULT_BACK_BINS) {
                    paths.add(copyAssetToCache(s).getAbsolutePath());
                    // Strips the prefix and the four-character ".bin" suffix to get the label key,
                    // e.g. "back_normal.bin" gives substring(5, 11) = "normal".
                    String key = s.substring("back_".length(), s.length() - 4);
                    mBackClassNames.add(CaptureConfig.labelName(this, key));
                }
                for (String s : DEFAULT_PALM_BINS) {
                    paths.add(copyAssetToCache(s).getAbsolutePath());
                    String key = s.substring("palm_".length(), s.length() - 4);
                    mPalmClassNames.add(CaptureConfig.labelName(this, key));
                }
            }

            mYolo = new YoloDual();

            float[] ret = mYolo.nativeInitClipDynamic(
                    clipFile.getAbsolutePath(),
                    paths.toArray(new String[0]),
                    new int[] { mBackClassNames.size(), mPalmClassNames.size() });
            // A nonzero first element of the returned array is treated as failure, and its value
            // is shown in the message.
            if ((int) ret[0] != 0) {
                // Without a loaded model, taps on the list do nothing.
                mYolo = null;
                mResult.setText("视觉模型初始化失败: " + ret[0]);
                Toast.makeText(this, "视觉模型初始化失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "视觉模型加载成功（手背 " + mBackClassNames.size()
                    + " 类 / 手心 " + mPalmClassNames.size() + " 类）", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception, from a copy or a config load, also disables inference.
            mYolo = null;
            mResult.setText("初始化异常: " + e.getMessage());
            Toast.makeText(this, "初始化异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses a cached copy only when its bytes match the asset; otherwise it overwrites the file
     * by streaming 8 KB at a time.
     */
    private File copyAssetToCache(String name) throws Exception {
        File f = new File(getCacheDir(), name);
        // Content comparison rather than existence alone lets an updated asset replace a stale
        // cache file.
        if (f.exists() && sameContent(f, name)) return f;
        try (InputStream is = getAssets().open(name);
             FileOutputStream fos = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
        }
        return f;
    }

    /**
     * Compares the asset and the file in 8 KB blocks and returns false on the first length or byte
     * difference, or on any I/O error.
     */
    private boolean sameContent(File f, String assetName) {
        try (InputStream in = getAssets().open(assetName);
             InputStream fin = new FileInputStream(f)) {
            byte[] a = new byte[8192];
            byte[] b = new byte[8192];
            while (true) {
                // readFully fills whole blocks, so both streams stay aligned even when a single
                // read returns fewer bytes.
                int n1 = readFully(in, a);
                int n2 = readFully(fin, b);
                if (n1 != n2) return false;
                // Both streams ended at the same point with no difference found; two empty streams
                // give 0 and 0 and count as equal.
                if (n1 <= 0) return true;
                for (int i = 0; i < n1; i++) {
                    if (a[i] != b[i]) return false;
                }
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Keeps reading until buf is full or the stream ends, and returns the byte count; this is
     * smaller than buf.length only at the end of the stream.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }

    /** 选一张图片，仅跑 CLIP 推理 */
    private void runClipOn(String name) {
        // Does nothing when initModel did not load the model.
        if (mYolo == null) return;
        // Recorded before decoding, so a face switch retries this image even if this run fails.
        mCurrentName = name;
        mResult.setText("识别中: " + name);
        try {
            Bitmap src;
            try (InputStream is = getAssets().open("jpg/" + name)) {
                src = BitmapFactory.decodeStream(is);
            }
            // BitmapFactory returns null for data it cannot decode, and that case is reported
            // here.
            if (src == null) {
                mResult.setText("图片解码失败");
                return;
            }
            mPreview.setImageBitmap(src);

            // 短边等比 → 中心 256×256 crop
            Bitmap crop = shortEdgeCenterCrop(src, CLIP_SIZE, CLIP_SIZE);
            // 拿 RGB 字节
            byte[] rgb = bitmapToRgb(crop);
            // The result is read as [class index, best similarity]; a missing or short array
            // becomes -1 values, which are shown as a failed inference.
            float[] res = mYolo.nativeClipInfer(rgb, CLIP_SIZE, CLIP_SIZE, mCenterWhich);
            float bestSim = (res != null && res.length >= 2) ? res[1] : -1f;
            int cls = (res != null && res.length >= 1) ? (int) res[0] : -1;
            refreshResult(cls, bestSim);
        } catch (Exception e) {
            mResult.setText("识别失败: " + e.getMessage());
        }
    }

    /** 用上次推理结果刷新判定文案（拖动滑条时复用） */
    private void refreshResult() {
        refreshResult(mLastCls, mLastBestSim);
    }

    /**
     * Stores the values as the new cached result, then judges them: a negative similarity means
     * failure, a value below the current face's threshold gives "cannot judge", and otherwise the
     * class name is shown.
     */
    private void refreshResult(int cls, float bestSim) {
        mLastCls = cls;
        mLastBestSim = bestSim;
        float thr = curThr();
        List<String> classNames = (mCenterWhich == 0) ? mBackClassNames : mPalmClassNames;
        String clsName = "未知";
        // An index outside the current face's list keeps the "unknown" name.
        if (cls >= 0 && classNames != null && cls < classNames.size()) {
            // 去掉类名中 " (" 起的后缀
            String rawName = classNames.get(cls);
            if (rawName.contains(" (")) {
                clsName = rawName.substring(0, rawName.indexOf(" ("));
            } else {
                clsName = rawName;
            }
        }
        String verdict;
        // -1 is the failure value produced by runClipOn, and also the initial cache value.
        if (bestSim < 0f) {
            verdict = "推理失败";
        } else if (bestSim < thr) {
            verdict = "无法判断";
        } else {
            verdict = clsName;
        }
        mResult.setText(String.format(
                "最大相似度: %.4f\n判定(%s 置信度下限 %.2f): %s\n%s 类别 argmax",
                bestSim,
                mCenterWhich == 0 ? "手背" : "手心",
                thr,
                verdict,
                mCenterWhich == 0 ? mBackClassNames.size() : mPalmClassNames.size()));
    }

    /** 把当前 slot 的阈值同步到 SeekBar 进度与标签 */
    private void syncThrBar() {
        float thr = curThr();
        // Inverse of the slider mapping, clamped to 0..1000, e.g. 0.70 gives round(0.2 / 0.5 ×
        // 1000) = 400; saved values below 0.5 pin the bar at 0.
        int progress = Math.max(0, Math.min(1000,
                Math.round((thr - 0.5f) / 0.5f * 1000f)));
        mThrBar.setProgress(progress);
        mThrLabel.setText(String.format("置信度下限: %.2f", thr));
    }

    /** 短边等比缩放 → 中心裁剪成 dw×dh */
    private Bitmap shortEdgeCenterCrop(Bitmap src, int dw, int dh) {
        int sw = src.getWidth(), sh = src.getHeight();
        // The larger ratio makes the short edge exactly fill the target, e.g. 640×480 to 256×256
        // gives scale max(0.4, 0.533) = 0.533, so about 341×256.
        float scale = Math.max((float) dw / sw, (float) dh / sh);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, sw, sh, m, true);
        // Centers the crop window; in the example x0 = (341 - 256) / 2 = 42 and y0 = 0.
        int x0 = (scaled.getWidth() - dw) / 2;
        int y0 = (scaled.getHeight() - dh) / 2;
        return Bitmap.createBitmap(scaled, x0, y0, dw, dh);
    }

    /** Bitmap → RGB 字节数组（HWC，3通道） */
    private byte[] bitmapToRgb(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // getPixels returns ARGB ints row by row, so pixel i maps to bytes 3i..3i+2 in HWC order
        // and alpha is dropped.
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            rgb[i * 3]     = (byte) ((p >> 16) & 0xFF);  // R
            rgb[i * 3 + 1] = (byte) ((p >> 8)  & 0xFF);  // G
            rgb[i * 3 + 2] = (byte) (p & 0xFF);          // B
        }
        return rgb;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mYolo != null) {
            // Any Throwable from native release is ignored, so teardown always completes.
            try { mYolo.nativeDeinit(); } catch (Throwable ignore) {}
        }
    }
}
