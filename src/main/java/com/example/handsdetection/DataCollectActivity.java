/*
 * Runs a two-step hand capture in which each batch fills four cells before anything is written to
 * storage. Every camera frame is turned into a preview bitmap and a 640 model buffer, and hands
 * are detected and filtered in that buffer. A frame is accepted when the two largest hands are of
 * similar size and both show the face the current stage expects. Once enough consecutive frames
 * are accepted, each hand goes to its left or right cell, and the stage moves from back to palm to
 * review. In review the preview freezes, the user can relabel cells, and the save action writes
 * images and per-label feature files on a background thread before resetting for a new batch.
 */
package com.example.handsdetection;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数据采集：两步抓拍。
 *
 * <p>1. 第一步：两只手背并排放入画面 → 自动抓拍，按手的中心 x 坐标分左右，填入前两格。<br>
 * 2. 第二步：翻面，两只手心并排放入画面 → 自动抓拍，同样分左右，填入后两格。<br>
 * 3. 四格填满后可点击单张图片修改类别，再点「保存全部」一次保存；「重拍全部」清空重来。
 *
 * <p>继承自 {@link CameraActivity}，复用其预览与帧处理流水线。
 */
public class DataCollectActivity extends CameraActivity {

    // ========== 配置常量 ==========
    private static final float FACE_CONF_MIN = 0.6f;      // 手面分类置信度门槛（低于不抓拍）
    // 左右两只手离摄像头的距离必须差不多：用「较小手面积 / 较大手面积」判断，低于此值就提示调整。
    private static final float HAND_SIZE_RATIO_MIN = 0.7f;
    // 过滤掉面积小于最大一只手 40% 的检测框（视为误识别）。
    private static final float HAND_AREA_RATIO_MIN = 0.4f;

    // ========== 状态机 ==========
    private static final int STAGE_BACK = 0;   // 手背并排
    private static final int STAGE_PALM = 1;   // 手心并排
    private static final int STAGE_REVIEW = 2; // 四格填满，待用户确认保存
    /**
     * Moves from back to palm to review. Only captureStage advances it and only resetFlow puts it
     * back to the back stage, so cells 0/1 are always filled before 2/3.
     */
    private int mStage = STAGE_BACK;
    /**
     * Counts consecutive frames that passed every check in the current stage. Any rejected frame,
     * a flip or a capture sets it back to zero.
     */
    private int mStageFrames = 0;
    private volatile boolean mReviewing = false;  // 审核态：只显示画面，不检测不抓拍
    private volatile boolean mForceCapture = false; // 手动抓拍：下一帧满足条件即抓拍，不等稳定帧数

    // 左右交换开关，通过 Settings 持久化
    private boolean mSwapLR = false;

    // ========== 4张待审核图 ==========
    private final Bitmap[] mCellFull = new Bitmap[4];
    /**
     * Same four indices as mCellFull. These are always the 224 crops, while mCellFull may hold a
     * larger square cut from the preview. Both are set together in storeCell, so a non-null full
     * image implies a non-null crop.
     */
    private final Bitmap[] mCellCrop = new Bitmap[4];
    private final String[] mCellFace = new String[4];
    private final String[] mCellSide = new String[4];
    private final float[] mCellFaceConf = new float[4];
    private final String[] mCellLabels = new String[4];  // 每格当前选中的类别 key
    private String mSessionId = "";

    // ========== UI ==========
    private ImageView[] mCellImg;    // 4
    private TextView[] mCellTag;     // 4
    private TextView[] mCellSt;      // 4
    private Button mBtnAction;
    private Button mBtnSwap;
    private Button mBtnRetake;
    private TextView mCapStatus;

    // ========== 保存器 ==========
    private HandDatasetSaver mSaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first, so the inherited views (mInfo, mHandImg*, mStatus,
        // mView) exist before this subclass looks them up.
        super.onCreate(savedInstanceState);
        // The saver is created before setupUi and resetFlow because refreshStatus, reached through
        // resetFlow, reads its totals.
        mSaver = new HandDatasetSaver(this);
        mCapStatus = mInfo;
        // The swap flag must be restored before resetFlow, which derives each cell's side and
        // titles from it.
        mSwapLR = Settings.getSwapLR(this);   // 恢复上次的左右设置
        setupUi();
        // Runs after setupUi so the cell views and buttons that the title and status updates touch
        // are already assigned.
        resetFlow();
        toast("\u91c7\u96c6\u76ee\u5f55: " + mSaver.getRootDisplay());
        mSaver.writeSummary();
    }

    // 装配自定义 UI：绑定四格引用，改造按钮
    private void setupUi() {
        View row1 = findViewById(R.id.row1_layout);
        if (row1 != null) row1.setVisibility(View.VISIBLE);
        View row2 = findViewById(R.id.row2_layout);
        if (row2 != null) row2.setVisibility(View.VISIBLE);

        // 4个格子
        mCellImg = new ImageView[]{mHandImg1, mHandImg2, mHandImg3, mHandImg4};
        mCellTag = new TextView[]{mHandTag1, mHandTag2, mHandTag3, mHandTag4};
        mCellSt = new TextView[]{mHandSt1, mHandSt2, mHandSt3, mHandSt4};

        // 抓拍按钮：采集态手动抓拍，审核态保存全部
        mBtnAction = findViewById(R.id.btn_capture);
        mBtnAction.setVisibility(View.VISIBLE);
        mBtnAction.setText("\u624b\u52a8\u6293\u62cd");
        mBtnAction.setOnClickListener(v -> onActionButton());
        // 把抓拍按钮和「重拍全部」放到同一行
        if (mBtnAction.getParent() instanceof android.widget.LinearLayout) {
            // The capture button is moved into a new horizontal row inserted where it stood. It
            // takes 2 weight units and the retake button takes 1, so the two share one line in a
            // 2:1 width ratio.
            android.widget.LinearLayout root = (android.widget.LinearLayout) mBtnAction.getParent();
            int idx = root.indexOfChild(mBtnAction);
            root.removeView(mBtnAction);
            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            android.widget.LinearLayout.LayoutParams rowLp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(4);
            // After the removal idx can be at most the reduced child count, so the row takes the
            // button's old position, or the end if the button was last.
            root.addView(row, Math.min(idx, root.getChildCount()), rowLp);

            row.addView(mBtnAction, new android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 2));

            // The retake button exists only when the capture button sits in a LinearLayout;
            // otherwise mBtnRetake stays null.
            mBtnRetake = new Button(this);
            mBtnRetake.setText("\u91cd\u62cd\u5168\u90e8");
            mBtnRetake.setTextSize(13);
            mBtnRetake.setOnClickListener(v -> { resetFlow(); toast("\u5df2\u6e05\u7a7a\uff0c\u91cd\u65b0\u5f00\u59cb"); });
            row.addView(mBtnRetake, new android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        // 操作栏改为：左右交换 + 翻转
        buildActionBar();

        // 隐藏用不到的按钮
        View btnSave = findViewById(R.id.btn_save);
        if (btnSave != null) btnSave.setVisibility(View.GONE);
        View btnRotate = findViewById(R.id.btn_rotate);
        if (btnRotate != null) btnRotate.setVisibility(View.GONE);
        View btnReset = findViewById(R.id.btn_reset);
        if (btnReset != null) btnReset.setVisibility(View.GONE);

        // 点击格子打开类别选择对话框
        for (int i = 0; i < 4; i++) {
            final int cellIndex = i;
            // Each listener captures its own final index. A tap only opens the picker when that
            // cell already holds an image, and the picker itself also refuses to open outside
            // review.
            if (mCellImg[i] != null) {
                mCellImg[i].setOnClickListener(v -> {
                    if (mCellFull[cellIndex] != null) showSingleCategoryPicker(cellIndex);
                    else toast("\u8be5\u4f4d\u7f6e\u8fd8\u6ca1\u6709\u56fe\u7247");
                });
            }
        }
    }

    /**
     * 清空 btn_mode 所在的操作栏，换成两个等宽按钮：
     *   左：左右交换（显示当前状态，点击切换）
     *   右：翻转画面
     */
    private void buildActionBar() {
        View anchor = findViewById(R.id.btn_mode);
        // When btn_mode is missing or not inside a LinearLayout, the bar is left as it is and
        // mBtnSwap stays null, so later code checks it before use.
        if (anchor == null || !(anchor.getParent() instanceof android.widget.LinearLayout)) return;
        android.widget.LinearLayout bar = (android.widget.LinearLayout) anchor.getParent();
        // Every existing child of that bar is dropped, not just btn_mode, and the bar is rebuilt
        // with two equal-weight buttons.
        bar.removeAllViews();

        mBtnSwap = new Button(this);
        mBtnSwap.setTextSize(13);
        mBtnSwap.setOnClickListener(v -> toggleSwap());
        bar.addView(mBtnSwap, lp(1));

        Button btnFlip = new Button(this);
        btnFlip.setText("\u7ffb\u8f6c");
        btnFlip.setTextSize(13);
        btnFlip.setOnClickListener(v -> {
            // Flipping changes the orientation of both the model input and the preview on the next
            // frame.
            mIsRotated = !mIsRotated;
            // Resetting the stability count means frames counted in the old orientation never
            // complete a capture in the new one.
            mStageFrames = 0;
            toast(mIsRotated ? "\u5df2\u5012\u7f6e\u753b\u9762\uff08\u5f53\u524d\u9ed8\u8ba4\uff09"
                    : "\u5df2\u6062\u590d\u6b63\u5e38\u753b\u9762");
        });
        bar.addView(btnFlip, lp(1));
    }

    /** 按权重等分宽度的布局参数 */
    private android.widget.LinearLayout.LayoutParams lp(int weight) {
        return new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }

    /** dp 转像素 */
    private int dp(int dipValue) {
        // Rounds to the nearest pixel. For example, dp(4) at density 2.75 gives round(11.0) = 11
        // px.
        return Math.round(dipValue * getResources().getDisplayMetrics().density);
    }

    /** 当前格名称 */
    private String cellName(int i) { return CaptureConfig.cellName(i, mSwapLR); }

    /**
     * 按当前左右设置更新四格的分组标题、状态文字，以及左右交换按钮的文字。
     */
    private void applyCellTitles() {
        int[] groupIds = {R.id.tv_group1_title, R.id.tv_group2_title, R.id.tv_group3_title, R.id.tv_group4_title};
        for (int i = 0; i < 4; i++) {
            // Titles come from CaptureConfig together with the current swap flag, so toggling the
            // swap renames every group, tag and status line together.
            String name = cellName(i);
            TextView g = findViewById(groupIds[i]);
            if (g != null) g.setText(name);
            if (mCellTag[i] != null) mCellTag[i].setText(name);
            if (mCellSt[i] != null) {
                // A filled cell shows its name plus the currently chosen label. An empty cell
                // shows a waiting prompt with its name.
                if (mCellFull[i] != null) {
                    mCellSt[i].setText(name + " \u00b7 " + CaptureConfig.labelName(this, mCellLabels[i]));
                } else {
                    mCellSt[i].setText("\u7b49\u5f85\u653e\u5165 " + name);
                }
            }
        }
        if (mBtnSwap != null) {
            mBtnSwap.setText(mSwapLR ? "\u5de6=\u53f3\u624b" : "\u5de6=\u5de6\u624b");
        }
    }

    @Override
    protected void resetFlow() {
        // Returns to the first stage and clears both review and forced-capture flags. The frame
        // thread then starts detecting again from the next image.
        mStage = STAGE_BACK;
        mStageFrames = 0;
        mReviewing = false;
        mForceCapture = false;
        for (int i = 0; i < 4; i++) {
            mCellFull[i] = null;
            mCellCrop[i] = null;
            mCellFaceConf[i] = 0;
            // Face and side are reset from the cell index. Faces are fixed per cell, while sides
            // depend on the current swap flag.
            mCellFace[i] = CaptureConfig.CELL_FACES[i];
            mCellSide[i] = CaptureConfig.sideOfCell(i, mSwapLR);
            mCellLabels[i] = "normal";
        }
        // A new batch id is taken from the current local time at second resolution, so two resets
        // within the same second share an id.
        mSessionId = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // This subclass's state is cleared before delegating to the parent's reset.
        super.resetFlow();
    }

    @Override
    protected void onAfterResetFlow() {
        applyCellTitles();
        if (mBtnAction != null) mBtnAction.setText("\u624b\u52a8\u6293\u62cd");
        mStatus.setText("\u7b2c 1 \u6b65\uff1a\u4e24\u53ea\u624b\u80cc\u5e76\u6392\u653e\u5165\u753b\u9762\uff08"+cellName(0)+" / "+cellName(1)+"\uff09");
        mStatus.setTextColor(Color.WHITE);
        refreshStatus();
    }

    // ========== 每帧：检测双手 → 筛选 → 手面分类 → 抓拍 ==========
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Frames are dropped while stopped, when no image is ready, or while a previous frame is
        // still being processed. A dropped image is closed at once so the reader's buffers are not
        // held.
        if (stop) return;
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        if (isProcessing) { image.close(); return; }
        try {
            isProcessing = true;
            // The frame counter increases for every processed frame, including frames in review.
            // saveBatch records its value at save time.
            mFrameCount++;
            // 1) YUV → 原始预览位图
            Bitmap raw = yuvToBitmap(image);
            // 2) YUV → letterbox RGB（640）供模型使用，倒置时一并旋转
            byte[] rgb = mRgbBuf;
            yuvToRgbLetterbox(image, rgb, MODEL_SIZE, MODEL_SIZE);
            // rotate180RGB returns a new array here, so mRgbBuf itself keeps the unrotated
            // letterbox data.
            if (mIsRotated) rgb = rotate180RGB(rgb, MODEL_SIZE, MODEL_SIZE);
            // 预览位图（与上面的 rgb 保持同一方向）
            Bitmap shown = mIsRotated ? rotate180Bitmap(raw) : raw;

            // 3) 审核态：只显示画面，不检测不抓拍
            if (mReviewing) {
                // In review only the preview image is replaced. Detection, hand boxes and status
                // text stay frozen, and the finally block still closes the image.
                runOnUiThread(() -> mView.setImageBitmap(shown));
                return;
            }

            // 4) 检测画面中所有的手
            float[] segRes = mYolo.nativeDetectFast(rgb, MODEL_SIZE, MODEL_SIZE);

            // The detector output starts with a count, followed by six floats per detection; box
            // corners are at offsets 2..5 from each detection's start. A missing result counts as
            // zero detections.
            int numAll = segRes == null ? 0 : (int) segRes[0];
            if (numAll <= 0) {
                mStageFrames = 0;
                showLive(shown, new ArrayList<>(), "\u672a\u68c0\u6d4b\u5230\u624b");
                return;
            }
            // 收集面积大于 0 的检测框，并记录最大面积
            List<float[]> boxes = new ArrayList<>();
            float maxArea = 0;
            for (int i = 0; i < numAll; i++) {
                // Detection i starts at 1 + 6*i. For example, detection 1 starts at 7 and its box
                // is read from indices 9..12.
                int o = 1 + i * 6;
                float a = area(new float[]{segRes[o + 2], segRes[o + 3], segRes[o + 4], segRes[o + 5]});
                // Boxes with zero or inverted extent are skipped, because area clamps negative
                // widths and heights to zero.
                if (a <= 0) continue;
                boxes.add(new float[]{segRes[o + 2], segRes[o + 3], segRes[o + 4], segRes[o + 5]});
                if (a > maxArea) maxArea = a;
            }
            // 丢掉面积小于 maxArea*0.4 的框
            List<float[]> hands = new ArrayList<>();
            for (float[] b : boxes) {
                // Boxes much smaller than the largest are dropped. For example, with maxArea =
                // 10000 any box under 4000 is discarded, while a box of exactly 4000 is kept.
                if (maxArea > 0 && area(b) < maxArea * HAND_AREA_RATIO_MIN) continue;
                hands.add(b);
            }
            // Fewer than two remaining hands resets the stability count. The hint then reports how
            // many hands were found.
            if (hands.size() < 2) {
                mStageFrames = 0;
                showLive(shown, hands, "\u8bf7\u628a\u4e24\u53ea\u624b\u5e76\u6392\u653e\u5165\u753b\u9762\uff08\u5f53\u524d " + hands.size() + " \u53ea\uff09");
                return;
            }
            // 面积从大到小排序，取前两只
            Collections.sort(hands, (p, q) -> Float.compare(area(q), area(p)));
            // After the descending sort, only the two largest boxes are used. A third hand that
            // passed the area filter is drawn but never captured.
            float[] hand1 = hands.get(0), hand2 = hands.get(1);

            // 5) 两只手面积要相近，否则说明离摄像头的距离差太多
            float areaA = area(hand1), areaB = area(hand2);
            // Smaller area over larger area, always in (0, 1]. For example, 6000 and 9000 give
            // 0.667, which is below 0.7, so the frame is rejected.
            float ratio = Math.min(areaA, areaB) / Math.max(areaA, areaB);
            if (ratio < HAND_SIZE_RATIO_MIN) {
                mStageFrames = 0;
                showLive(shown, hands, "\u4e24\u53ea\u624b\u79bb\u6444\u50cf\u5934\u8ddd\u79bb\u5dee\u592a\u591a\uff0c\u8bf7\u8c03\u6574\u5230\u5dee\u4e0d\u591a\u5927");
                return;
            }

            // 6) 两只手的手面都要符合当前阶段要求
            //    STAGE_BACK：两只手都是手背
            //    STAGE_PALM：两只手都是手心
            String expectedFace = (mStage == STAGE_BACK) ? "back" : "palm";
            // Both hands are classified in size order. The first failure stops the loop, so a
            // low-confidence first hand leaves the second unclassified.
            float[][] hArr = new float[][]{hand1, hand2};
            int[][] sqBoxes = new int[2][];
            byte[][] crops = new byte[2][];
            float[] confs = new float[2];
            boolean faceOk = true;
            String wrongFace = "";
            for (int i = 0; i < 2; i++) {
                // Builds a square around the box in 640 model coordinates, using 0.05 as the
                // margin argument. The same square is later used to cut the preview snapshot.
                int[] sq = getSquareBox(hArr[i], MODEL_SIZE, MODEL_SIZE, 0.05f);
                byte[] crop224 = cropAndCenterResize(rgb, MODEL_SIZE, MODEL_SIZE, sq);
                // The classifier receives the crop turned 180° relative to rgb when the view is
                // not flipped. When it is flipped, the crop keeps the already rotated orientation.
                if (!mIsRotated) crop224 = rotate180RGB(crop224, 224, 224);
                // The classifier output is read as class id then confidence. Class 0 is treated as
                // back and anything else as palm.
                float[] cls = mYolo.nativeClsChain(3, crop224, 224, 224);
                int clsId = (int) cls[0];
                float conf = cls[1];
                sqBoxes[i] = sq; crops[i] = crop224; confs[i] = conf;
                // Low confidence leaves wrongFace empty, which selects the hold-steady hint. A
                // confident but wrong face fills wrongFace and selects the flip-over hint instead.
                if (conf < FACE_CONF_MIN) { faceOk = false; break; }
                String cf = (clsId == 0) ? "back" : "palm";
                if (!expectedFace.equals(cf)) { faceOk = false; wrongFace = cf; break; }
            }
            if (!faceOk) {
                mStageFrames = 0;
                String hint = wrongFace.isEmpty()
                        ? "\u6b63\u5728\u8bc6\u522b\u624b\u5fc3/\u624b\u80cc\uff0c\u8bf7\u4fdd\u6301\u7a33\u5b9a"
                        : "\u73b0\u5728\u770b\u5230\u7684\u662f" + CaptureConfig.faceName(wrongFace) + "\uff0c\u8bf7\u7ffb\u5230" + CaptureConfig.faceName(expectedFace);
                showLive(shown, hands, hint);
                return;
            }

            // 7) 连续稳定若干帧后抓拍（手动抓拍跳过帧数要求）
            mStageFrames++;
            // At least one accepted frame is always needed. For example, with mRequiredValidFrames
            // = 5, the capture fires on the fifth consecutive accepted frame.
            int need = Math.max(1, mRequiredValidFrames);
            // A manual capture bypasses only the frame count. The size, count and face checks
            // above must still pass on that frame.
            if (mStageFrames < need && !mForceCapture) {
                showLive(shown, hands, "\u5df2\u5c31\u4f4d\uff0c\u4fdd\u6301\u7a33\u5b9a (" + mStageFrames + "/" + need + ")");
                return;
            }
            // Both the force flag and the count are cleared before capturing, so the next stage
            // starts counting from zero.
            mForceCapture = false;
            mStageFrames = 0;
            // The squares, crops and confidences passed in belong to the same two hands that were
            // just classified, in size order.
            captureStage(shown, hand1, hand2, sqBoxes[0], sqBoxes[1], crops[0], crops[1], confs[0], confs[1]);
        } catch (Exception e) {
            Log.e("Capture", "frame fail", e);
        } finally {
            // Runs on every path, including the early returns, so the busy flag is always released
            // and the image always closed.
            isProcessing = false;
            image.close();
        }
    }

    private static float area(float[] b) {
        // Box layout is x1, y1, x2, y2. For example, {10, 20, 110, 70} gives 100 * 50 = 5000, and
        // an inverted box gives 0.
        return Math.max(0, b[2] - b[0]) * Math.max(0, b[3] - b[1]);
    }

    // ========== 抓拍当前阶段：按位置分左右，存入对应两格 ==========
    private void captureStage(Bitmap shown,
                              float[] h1, float[] h2,
                              int[] sq1, int[] sq2,
                              byte[] crop1, byte[] crop2,
                              float conf1, float conf2) {
        // 按中心 x 坐标分左右：中心 x 较小的那只进左格
        int leftIdx = (h1[0] + h1[2]) / 2 > (h2[0] + h2[2]) / 2 ? 1 : 0;
        // 左/右手的检测输出
        int[] Lbox = leftIdx == 0 ? sq1 : sq2;
        // Centres use the original detection boxes. For example, if hand1's centre is at 400 and
        // hand2's at 200, leftIdx is 1, so hand2 fills the left cell.
        int[] Rbox = leftIdx == 0 ? sq2 : sq1;
        byte[] Lcrop = leftIdx == 0 ? crop1 : crop2;
        byte[] Rcrop = leftIdx == 0 ? crop2 : crop1;
        float Lconf = leftIdx == 0 ? conf1 : conf2;
        float Rconf = leftIdx == 0 ? conf2 : conf1;
        // 手背存 0/1 格，手心存 2/3 格
        int base = (mStage == STAGE_BACK) ? 0 : 2;

        // The left-hand image always fills the even cell of the pair and the right-hand image the
        // odd one, before the swap flag picks each cell's side label.
        storeCell(base, Lbox, Lcrop, Lconf, shown);
        storeCell(base + 1, Rbox, Rcrop, Rconf, shown);

        // The stage is captured before it changes so the UI runnable can tell which step just
        // completed.
        boolean wasBack = mStage == STAGE_BACK;
        if (wasBack) {
            mStage = STAGE_PALM;   // 进入第二步，等用户翻手
        } else {
            mStage = STAGE_REVIEW; // 四格填满，等用户确认保存
            // Set on the frame thread before the UI post, so the very next frame already takes the
            // review path and stops detecting.
            mReviewing = true;     // 冻结画面
        }

        // Only the two cells filled by this capture are redrawn. In review the action button
        // becomes the save button.
        runOnUiThread(() -> {
            for (int i = 0; i < 2; i++) {
                int ci = base + i;
                if (mCellImg[ci] != null) mCellImg[ci].setImageBitmap(mCellFull[ci]);
                if (mCellTag[ci] != null) mCellTag[ci].setText("\u5df2\u91c7\u96c6");
                if (mCellSt[ci] != null) mCellSt[ci].setText(cellName(ci) + " \u00b7 \u5f85\u9009\u7c7b\u522b");
            }
            if (wasBack) {
                mStatus.setText("\u2705 \u624b\u80cc\u5df2\u91c7\u96c6\uff0c\u8bf7\u7ffb\u9762\uff0c\u628a\u4e24\u53ea\u624b\u5fc3\u5e76\u6392\u653e\u5165\u753b\u9762\uff08" + cellName(2) + " / " + cellName(3) + "\uff09");
                mStatus.setTextColor(Color.GREEN);
            } else {
                mStatus.setText("\u2705 \u56db\u683c\u5df2\u586b\u6ee1\uff0c\u70b9\u51fb\u56fe\u7247\u4fee\u6539\u7c7b\u522b\uff0c\u786e\u8ba4\u540e\u70b9\u3010\u4fdd\u5b58\u5168\u90e8\u3011");
                mStatus.setTextColor(Color.CYAN);
                if (mBtnAction != null) mBtnAction.setText("\u4fdd\u5b58\u5168\u90e8");
            }
            refreshStatus();
        });
    }

    // ========== 缓存一格：原图方块 + 224 裁剪，仅缓存，不落盘 ==========
    private void storeCell(int cell, int[] sq640, byte[] crop224,
                           float faceConf, Bitmap shown) {
        // Face and side are set again at capture time, so a side reflects the swap flag in force
        // when the hand was taken.
        mCellFace[cell] = CaptureConfig.CELL_FACES[cell];
        mCellSide[cell] = CaptureConfig.sideOfCell(cell, mSwapLR);
        mCellFaceConf[cell] = faceConf;
        // 224 裁剪图
        Bitmap crop224Bmp = rgbToBitmap(crop224, 224, 224);
        // 从预览图上裁出方块；裁剪失败时退回 224 裁剪图
        Bitmap fullSnap = cropBitmap(shown, new float[]{
                sq640[0], sq640[1], sq640[2], sq640[3]
        }, MODEL_SIZE);
        // A result identical to the preview object is treated as a failed crop, so the cell falls
        // back to the 224 image and never keeps the whole frame.
        if (fullSnap == shown) fullSnap = null;
        // The full snapshot comes from the preview, which shares rgb's orientation, so it matches
        // the classified crop.
        mCellFull[cell] = fullSnap != null ? fullSnap : crop224Bmp;
        mCellCrop[cell] = crop224Bmp;
    }

    // 仅刷新实时预览（画面 + 手框 + 提示，不抓拍）
    private void showLive(Bitmap shown,
                          List<float[]> hands, String hint) {
        // The hand list is copied before posting so later frames cannot change the boxes the view
        // draws.
        final List<float[]> fHands = new ArrayList<>(hands);
        runOnUiThread(() -> {
            // Checked on the UI thread because frames posted just before a capture can run after
            // review starts; without it they would overwrite the frozen result.
            if (mReviewing) return;   // 审核态不刷新实时预览
            mView.setImageBitmap(shown);
            mView.setHands(fHands);
            mStatus.setText((mStage == STAGE_BACK ? "\u7b2c1\u6b65\u00b7\u624b\u80cc\uff1a" : "\u7b2c2\u6b65\u00b7\u624b\u5fc3\uff1a") + hint);
            mStatus.setTextColor(Color.WHITE);
            refreshStatus();
        });
    }

    // ========== 动作按钮 ==========
    private void onActionButton() {
        // The same button saves in review and forces a capture in both capture stages.
        if (mStage == STAGE_REVIEW) {
            saveBatch();   // 审核态：保存图片并生成特征文件
        } else {
            // 采集态：下一帧满足条件即抓拍，不等稳定帧数
            mForceCapture = true;
            toast("\u4e0b\u4e00\u5e27\u6ee1\u8db3\u6761\u4ef6\u5c31\u6293\u62cd");
        }
    }

    // ========== 左右交换开关（通过 Settings 持久化） ==========
    private void toggleSwap() {
        // The new value is saved through Settings at once, so the next onCreate restores it.
        mSwapLR = !mSwapLR;
        Settings.setSwapLR(this, mSwapLR);
        // Sides are recomputed for every cell, including ones already captured, so a later save
        // uses the current mapping. Faces are not touched.
        for (int i = 0; i < 4; i++) {
            mCellSide[i] = CaptureConfig.sideOfCell(i, mSwapLR);
        }
        applyCellTitles();
        toast("\u753b\u9762\u5de6\u4fa7 = " + CaptureConfig.sideName(CaptureConfig.sideOfCell(0, mSwapLR)));
        refreshStatus();
    }

    // ========== 单张类别选择器（审核态点击图片） ==========
    private void showSingleCategoryPicker(int cellIndex) {
        // Labels can only be changed once all four cells are filled.
        if (mStage != STAGE_REVIEW) { toast("\u8bf7\u5148\u5b8c\u6210\u91c7\u96c6"); return; }
        String face = mCellFace[cellIndex];
        List<String> keys = CaptureConfig.labelsOf(this, face);
        String[] displayNames = new String[keys.size()];
        // If the current label is not in this face's list, indexOf returns -1 and the dialog opens
        // with nothing checked.
        int checkedItem = keys.indexOf(mCellLabels[cellIndex]);
        for (int i = 0; i < keys.size(); i++) {
            displayNames[i] = CaptureConfig.labelName(this, keys.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle("\u9009\u62e9 " + cellName(cellIndex) + " \u7684\u7c7b\u522b")
                .setSingleChoiceItems(displayNames, checkedItem, (dialog, which) -> {
                    // Only the label and status text change; the images stay as captured. The
                    // dialog closes on the first choice.
                    mCellLabels[cellIndex] = keys.get(which);
                    if (mCellSt[cellIndex] != null) {
                        mCellSt[cellIndex].setText(cellName(cellIndex) + " \u00b7 " + displayNames[which]);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    // ========== 一次保存4张（审核态点击「保存全部」） ==========
    private void saveBatch() {
        // 先快照当前状态，再在后台线程保存
        Bitmap[] fulls = mCellFull.clone();
        // clone gives shallow array copies. resetFlow can then null the cell arrays while the
        // worker thread still holds these images and strings.
        Bitmap[] crops = mCellCrop.clone();
        String[] faces = mCellFace.clone();
        String[] sides = mCellSide.clone();
        float[] confs = mCellFaceConf.clone();
        String[] labels = mCellLabels.clone();
        String session = mSessionId;
        // The frame count and batch id are read on the UI thread before the worker starts, so
        // every save in the batch records the same values.
        int frame = mFrameCount;
        // Save all can't be tapped again until this batch is written.
        mBtnAction.setEnabled(false);
        toast("\u6b63\u5728\u4fdd\u5b58\u6570\u636e\u5e76\u8bad\u7ec3\u6a21\u578b...");
        // Images and features are written off the UI thread. The button is re-enabled and the flow
        // reset only after all four cells are done.
        new Thread(() -> {
            int ok = 0;
            int modelUpdates = 0;
            for (int i = 0; i < 4; i++) {
                // Empty cells are skipped. After a normal two-step capture all four are filled, so
                // the loop writes up to four items.
                if (fulls[i] == null) continue;
                // 1. 保存图片
                int seq = mSaver.save(faces[i], sides[i], labels[i],
                        fulls[i], crops[i], frame, confs[i], -1, 0f, session);
                // A positive sequence number counts as a saved image. Feature generation below
                // still runs even if this image save fails.
                if (seq > 0) ok++;

                // 2. 提取特征，生成 .bin 文件
                try {
                    // a) 224 裁剪图转成 RGB byte[]
                    int w = crops[i].getWidth();
                    int h = crops[i].getHeight();
                    int[] pixels = new int[w * h];
                    crops[i].getPixels(pixels, 0, w, 0, 0, w, h);
                    byte[] rgb = new byte[w * h * 3];
                    for (int p = 0; p < pixels.length; p++) {
                        rgb[p * 3]     = (byte) ((pixels[p] >> 16) & 0xFF); // R
                        rgb[p * 3 + 1] = (byte) ((pixels[p] >> 8) & 0xFF);  // G
                        rgb[p * 3 + 2] = (byte) ((pixels[p]) & 0xFF);       // B
                    }

                    // b) 提取 512 维特征向量
                    float[] feature = mYolo.nativeClipExtractFeature(rgb, w, h);
                    // A feature is written only when extraction returns exactly DIM values;
                    // otherwise this cell adds no file and no model update.
                    if (feature != null && feature.length == ClipModelManager.DIM) {
                        File modelsDir = new File(getExternalFilesDir(null), "Models");
                        if (!modelsDir.exists()) modelsDir.mkdirs();
                        // 文件名只用 手面_类别，同类特征覆盖为最新
                        String binName = faces[i] + "_" + labels[i] + ".bin";
                        // The file name holds only face and label, so a later batch with the same
                        // face and label replaces the earlier file.
                        File binFile = new File(modelsDir, binName);
                        // 以小端 float 写入
                        try (FileOutputStream fos = new FileOutputStream(binFile)) {
                            // DIM floats at 4 bytes each, written little-endian. With DIM = 512
                            // that gives a 2048-byte file.
                            ByteBuffer bb = ByteBuffer.allocate(ClipModelManager.DIM * 4);
                            bb.order(ByteOrder.LITTLE_ENDIAN);
                            for (float v : feature) bb.putFloat(v);
                            fos.write(bb.array());
                            modelUpdates++;
                            Log.i("BinGen", "\u8bad\u7ec3\u6a21\u578b\u6210\u529f: " + binName);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BinGen", "\u751f\u6210 bin \u5931\u8d25", e);
                }
            }
            // Copies into effectively final locals so the UI lambda can read the totals.
            int finalOk = ok;
            int finalModel = modelUpdates;
            runOnUiThread(() -> {
                toast(String.format("\u5df2\u4fdd\u5b58 %d/4 \u5f20\u56fe\uff0c\u751f\u6210\u4e86 %d \u4e2a\u672c\u5730 .bin", finalOk, finalModel));
                mBtnAction.setEnabled(true);
                // Resetting after the toast clears the cells, returns to the back stage and ends
                // the frozen review.
                resetFlow();
            });
        }, "save-batch").start();
    }

    // ========== 状态刷新 ==========
    private void refreshStatus() {
        // mCapStatus is the inherited mInfo view. Without it no status summary is shown.
        if (mCapStatus == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u5b58 ").append(mSaver.total()).append(" \u5f20");
        // The batch counter follows the stage: 0/4 during the back step, 2/4 during the palm step,
        // and 4/4 awaiting save in review.
        if (mStage == STAGE_REVIEW)
            sb.append("   \u672c\u6279 4/4 \u5f85\u4fdd\u5b58");
        else
            sb.append("   \u672c\u6279 ").append(mStage == STAGE_BACK ? 0 : 2).append("/4");
        sb.append('\n');
        // Lists one line per face: the saved count for each of its labels, then left and right
        // totals from the saver.
        for (String f : CaptureConfig.FACES) {
            sb.append(CaptureConfig.faceName(f)).append(": ");
            for (String li : CaptureConfig.labelsOf(this, f)) {
                sb.append(CaptureConfig.labelName(this, li)).append(countOf(f, li)).append(' ');
            }
            sb.append(" \u5de6").append(mSaver.sideTotal(f, "left"))
                    .append(" \u53f3").append(mSaver.sideTotal(f, "right"));
            sb.append('\n');
        }
        mCapStatus.setText(sb.toString().trim());
    }

    private int countOf(String face, String label) {
        // Totals come from the saver only, so cells that are captured but unsaved are not counted.
        return mSaver.count(face, label);
    }

    // ========== 工具：RGB byte[] → Bitmap ==========
    private Bitmap rgbToBitmap(byte[] rgb, int w, int h) {
        // Expects w*h*3 bytes in R, G, B order. Each pixel is packed as opaque ARGB; for example,
        // 255, 128, 0 becomes 0xFFFF8000.
        int[] px = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int r = rgb[i * 3] & 0xFF;
            int g = rgb[i * 3 + 1] & 0xFF;
            int b = rgb[i * 3 + 2] & 0xFF;
            px[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
