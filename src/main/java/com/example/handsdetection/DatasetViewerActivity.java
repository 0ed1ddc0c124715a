/*
 * Builds a scrolling page in code that shows, for each face and label, how many images
 * HandDatasetSaver holds, split into left and right, and a grand total. Tapping a label row fills
 * a file list at the bottom, and tapping a file name decodes that image into the preview below it.
 * The import button copies each existing Models/{face}_{label}.bin into ClipModelManager's staging
 * directory and passes the first two faces' lists to importModel. The staging directory is cleared
 * afterwards whatever the outcome. mFiles and mPreview are shared by the listing and preview
 * steps.
 */
package com.example.handsdetection;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** 数据集查看：各面各类别的采集数量、逐张浏览，并把采集生成的特征导入为识别中心库。 */
public class DatasetViewerActivity extends Activity {
    /**
     * Rows for the label tapped last; listImages empties it before each fill, so only one label's
     * files are ever shown.
     */
    private LinearLayout mFiles;
    /**
     * Shows the file tapped last; each new listing clears it so it never shows an image from
     * another label.
     */
    private ImageView mPreview;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(32, 48, 32, 32);

        ll.addView(text("数据集", 24, Color.BLACK));

        // Each row's click lambda captures this one saver, so every listing resolves against the
        // same root.
        HandDatasetSaver saver = new HandDatasetSaver(this);
        ll.addView(text("目录: " + saver.getRootDisplay(), 14, Color.GRAY));
        for (String face : CaptureConfig.FACES) {
            ll.addView(text(CaptureConfig.faceName(face), 18, Color.BLACK));
            for (String label : CaptureConfig.labelsOf(this, face)) {
                // The two-argument count gives the label's total and the three-argument count
                // gives each side, so back/normal saved once left and once right reads "正常: 2 (左 1
                // / 右 1)".
                TextView row = text(String.format(Locale.US, "  %s: %d (左 %d / 右 %d)",
                        CaptureConfig.labelName(this, label), saver.count(face, label),
                        saver.count(face, "left", label), saver.count(face, "right", label)), 16, Color.DKGRAY);
                // Tapping a label lists its full images.
                row.setOnClickListener(v -> listImages(new File(saver.getRoot(), face + "/" + label)));
                ll.addView(row);
            }
        }
        ll.addView(text("合计: " + saver.total(), 18, Color.BLACK));

        // Added before mFiles and mPreview, so the file list and preview always sit below the
        // counts and the button.
        Button btnImport = new Button(this);
        btnImport.setText("导入采集特征为识别中心库");
        btnImport.setOnClickListener(v -> importFeatures());
        ll.addView(btnImport);

        mFiles = new LinearLayout(this);
        mFiles.setOrientation(LinearLayout.VERTICAL);
        ll.addView(mFiles);
        mPreview = new ImageView(this);
        mPreview.setAdjustViewBounds(true);
        ll.addView(mPreview);

        sv.addView(ll);
        setContentView(sv);
    }

    private TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    /** 列出某类别的原图（不含 _crop224 副本），点选显示。 */
    private void listImages(File dir) {
        mFiles.removeAllViews();
        mPreview.setImageBitmap(null);
        // File.list returns null when the directory is missing or unreadable, which the next line
        // treats like an empty folder; _crop224 copies are filtered out here.
        String[] names = dir.list((d, n) -> n.endsWith(".jpg") && !n.endsWith("_crop224.jpg"));
        if (names == null || names.length == 0) { mFiles.addView(text("（无图片）", 14, Color.GRAY)); return; }
        // File.list gives no order, so sorting keeps the rows in a stable name order.
        Arrays.sort(names);
        for (String n : names) {
            TextView t = text(n, 14, Color.BLUE);
            // Each tap decodes the file again on the UI thread; if decoding fails, decodeFile
            // returns null and the preview goes blank.
            t.setOnClickListener(v -> mPreview.setImageBitmap(BitmapFactory.decodeFile(new File(dir, n).getPath())));
            mFiles.addView(t);
        }
    }

    /** 每个面取已有 Models/{face}_{label}.bin 的类别，经临时目录导入 ClipModelManager。 */
    private void importFeatures() {
        File models = new File(getExternalFilesDir(null), "Models");
        File staging = ClipModelManager.stagingDir(this);
        // Three parallel lists with one entry per face in FACES order; within a face, key, display
        // name and staged file share the same index.
        List<List<String>> keys = new ArrayList<>(), names = new ArrayList<>();
        List<List<File>> bins = new ArrayList<>();
        // Display name of the first face that has no feature file at all; used only to explain a
        // failed import.
        String missing = null;
        try {
            for (String face : CaptureConfig.FACES) {
                List<String> k = new ArrayList<>(), n = new ArrayList<>();
                List<File> f = new ArrayList<>();
                for (String label : CaptureConfig.labelsOf(this, face)) {
                    File bin = new File(models, face + "_" + label + ".bin");
                    // A label with no feature file is skipped, so a face may get fewer classes
                    // than it has labels.
                    if (!bin.exists()) continue;
                    File staged = new File(staging, bin.getName());
                    // REPLACE_EXISTING stops a file left in staging by an earlier run from making
                    // the copy throw.
                    Files.copy(bin.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    k.add(label); n.add(CaptureConfig.labelName(this, label)); f.add(staged);
                }
                // Only the first empty face is recorded, because missing is set once.
                if (k.isEmpty() && missing == null) missing = CaptureConfig.faceName(face);
                // An empty face still adds its lists, so index 0 and index 1 keep matching the
                // first and second face.
                keys.add(k); names.add(n); bins.add(f);
            }
            // Only indices 0 and 1 are passed, and the message reports index 0 as 手背 and index 1
            // as 手心; with back normal and nail and palm normal present, it reads 2 类 and 1 类.
            boolean ok = ClipModelManager.importModel(this, keys.get(0), names.get(0), bins.get(0),
                    keys.get(1), names.get(1), bins.get(1));
            String msg = ok ? "导入成功（手背 " + keys.get(0).size() + " 类 / 手心 " + keys.get(1).size() + " 类）"
                    : missing != null ? "导入失败：" + missing + "没有特征文件，请先采集" : "导入失败";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after success, refusal or an exception, so staged copies never outlive the
            // import.
            ClipModelManager.clearStaging(this);
        }
    }
}
