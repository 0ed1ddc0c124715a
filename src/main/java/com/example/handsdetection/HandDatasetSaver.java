/*
 * Writes captured hand images and their metadata into a per-face, per-label folder tree under the
 * capture root from CaptureConfig, and keeps in-memory image counts that mirror what is on disk.
 * The constructor creates the folders, moves an old labels.csv to the current header, then scans
 * the folders to fill three count maps. Each save writes a full JPEG and an optional crop, appends
 * one CSV row (falling back to an orphan CSV), bumps the counts and rewrites summary.txt. Counts
 * are only rebuilt from disk on construction or by calling refreshCounts.
 */
package com.example.handsdetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 数据集落盘。目录布局：
 *   {root}/{face}/{label}/*.jpg
 *   {root}/meta/labels.csv
 *   {root}/meta/summary.txt
 *
 * 带 side 参数（"left"/"right"），计数按 (face,side,label) 缓存，左右独立。
 * 旧 CSV 文件（表头无 side 列）在构造时换成新表头，旧数据行原样保留。
 */
public final class HandDatasetSaver {

    /**
     * Goes into every saved file name and into the person_id column of each CSV row.
     */
    public static final String DEFAULT_PERSON = "default";

    private static final String TAG = "Capture";

    private final Context mContext;
    private final File mRoot;
    /**
     * Counts only full-frame JPEGs, never the _crop224 copies; save derives the next seq from this
     * value.
     */
    private final Map<String, Integer> mCounts = new HashMap<>();      // key: face/label
    /**
     * Only files whose names carry _left_ or _right_ feed this map and mSideTotals, so left plus
     * right can be lower than the matching mCounts entry.
     */
    private final Map<String, Integer> mSideCounts = new HashMap<>();  // key: face/side/label
    private final Map<String, Integer> mSideTotals = new HashMap<>();  // key: face/side

    /**
     * Folders and the CSV header are set up before counting, so the scan finds every configured
     * label folder; only the application context is kept, so the saver does not hold an Activity.
     */
    public HandDatasetSaver(Context ctx) {
        mContext = ctx.getApplicationContext();
        mRoot = CaptureConfig.captureRoot(ctx);
        ensureDirs();
        refreshCounts();
        Log.i(TAG, "capture root = " + mRoot.getAbsolutePath());
    }

    public File getRoot() { return mRoot; }
    public String getRootDisplay() { return mRoot.getAbsolutePath(); }

    /**
     * One folder per face/label pair taken from CaptureConfig, plus meta; mkdirs on a folder that
     * already exists does nothing.
     */
    private void ensureDirs() {
        for (String face : CaptureConfig.FACES) {
            for (String label : CaptureConfig.labelsOf(mContext, face)) {
                new File(mRoot, face + "/" + label).mkdirs();
            }
        }
        new File(mRoot, "meta").mkdirs();
        File csv = new File(mRoot, "meta/labels.csv");
        ensureCsvHeader(csv);
    }

    /**
     * 确保 CSV 文件有包含 side 列的新表头。
     * 若为旧表头（无 side），重写整个文件：换上新表头，其余旧行原样保留。
     */
    private void ensureCsvHeader(File csv) {
        // A missing or zero-length CSV just gets the header and no rows.
        if (!csv.exists() || csv.length() == 0) {
            try (FileWriter fw = new FileWriter(csv, false)) {
                fw.write(CSV_HEADER);
            } catch (Exception e) { Log.e(TAG, "csv header fail", e); }
            return;
        }
        // 检查是否已是新表头
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(csv), "UTF-8"))) {
            String firstLine = br.readLine();
            if (firstLine == null) {
                try (FileWriter fw = new FileWriter(csv, false)) { fw.write(CSV_HEADER); }
                return;
            }
            // Any first line containing ",side," counts as already migrated, and the file is left
            // untouched.
            if (firstLine.contains(",side,")) return;  // 已迁移
            // 是旧表头，重写文件
            StringBuilder sb = new StringBuilder();
            // The old header was consumed by the first readLine, so only the data rows are
            // buffered; each one is kept as is with a '\n' added, and keeps its old, shorter
            // column count.
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            // 删除原文件并以新表头重写
            csv.delete();
            // The new file holds the current header followed by the buffered old rows.
            try (FileWriter fw = new FileWriter(csv, false)) {
                fw.write(CSV_HEADER);
                fw.write(sb.toString());
                Log.i(TAG, "csv header upgraded, bytes=" + csv.length());
            }
        } catch (Exception e) {
            Log.e(TAG, "csv header upgrade fail", e);
        }
    }

    /**
     * Rebuilds all three maps from the files on disk; call it after files are added or removed
     * outside save so seq and the totals stay in step.
     */
    public void refreshCounts() {
        mCounts.clear();
        mSideCounts.clear();
        mSideTotals.clear();
        for (String face : CaptureConfig.FACES) {
            for (String label : CaptureConfig.labelsOf(mContext, face)) {
                scanCount(face, label);
            }
            for (String side : CaptureConfig.SIDES) {
                // 只为扫描中未出现的一侧补 0，不覆盖已统计的总数
                if (!mSideTotals.containsKey(face + "/" + side)) {
                    mSideTotals.put(face + "/" + side, 0);
                }
            }
        }
    }

    private void scanCount(String face, String label) {
        File dir = new File(mRoot, face + "/" + label);
        String[] names = dir.list();
        // list() gives null when the folder is missing or unreadable, which is counted as zero
        // images.
        if (names == null) { mCounts.put(face + "/" + label, 0); return; }
        int n = 0;
        for (String name : names) {
            // For example, a_b_left_default_x.jpg counts and a_b_left_default_x_crop224.jpg is
            // skipped, so each saved pair adds one.
            if (!name.endsWith(".jpg") || name.endsWith("_crop224.jpg")) continue;
            n++;
            String side = sideOfName(name);
            // Files without a side marker still count toward the face/label total but toward
            // neither side.
            if (side != null) {
                String sk = face + "/" + side + "/" + label;
                Integer c = mSideCounts.get(sk);
                mSideCounts.put(sk, c == null ? 1 : c + 1);
                String tk = face + "/" + side;
                Integer t = mSideTotals.get(tk);
                mSideTotals.put(tk, t == null ? 1 : t + 1);
            }
        }
        mCounts.put(face + "/" + label, n);
    }

    /**
     * Requires underscores on both sides, matching the face_label_side_person_stamp names save
     * builds; "_left_" is tested first, so a name holding both markers counts as left.
     */
    private static String sideOfName(String name) {
        if (name.contains("_left_"))  return "left";
        if (name.contains("_right_")) return "right";
        return null;
    }

    /**
     * Missing keys read as zero, so unknown faces or labels never throw.
     */
    public int count(String face, String label) {
        Integer n = mCounts.get(face + "/" + label);
        return n == null ? 0 : n;
    }

    public int count(String face, String side, String label) {
        Integer n = mSideCounts.get(face + "/" + side + "/" + label);
        return n == null ? 0 : n;
    }

    public int sideTotal(String face, String side) {
        Integer n = mSideTotals.get(face + "/" + side);
        return n == null ? 0 : n;
    }

    /**
     * Recomputed on each call and summed only over labels CaptureConfig lists now; folders of
     * labels no longer listed are ignored.
     */
    public int total() {
        int n = 0;
        for (String face : CaptureConfig.FACES) {
            for (String label : CaptureConfig.labelsOf(mContext, face)) {
                n += count(face, label);
            }
        }
        return n;
    }

    /**
     * 保存一对图片到 {face}/{label}/，并追加 CSV 行。
     * @param side "left" 或 "right"
     * @param abnIdx 异常类索引
     * @return 当前 (face,label) 的全局 seq；失败返回 -1
     */
    public int save(String face, String side, String label,
                    Bitmap full, Bitmap crop, int frameIndex, float faceConf,
                    int abnIdx, float abnConf, String sessionId) {
        // Rejected calls (no full bitmap, a label not configured for this face, or a side other
        // than exactly "left" or "right") return -1 and write nothing.
        if (full == null) return -1;
        if (!CaptureConfig.labelsOf(mContext, face).contains(label)) {
            Log.e(TAG, "bad face/label: " + face + "/" + label); return -1;
        }
        if (!"left".equals(side) && !"right".equals(side)) {
            Log.e(TAG, "bad side: " + side); return -1;
        }
        File dir = new File(mRoot, face + "/" + label);
        // If the face/label count is 12, this save gets seq 13; the number goes into the CSV row
        // and then replaces the cached count.
        int seq = count(face, label) + 1;
        // The millisecond stamp makes names unique across saves, apart from two saves within the
        // same millisecond, which the loop below handles.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String base = face + "_" + label + "_" + side + "_" + HandDatasetSaver.DEFAULT_PERSON + "_" + stamp;
        File fullFile = new File(dir, base + ".jpg");
        File cropFile = new File(dir, base + "_crop224.jpg");
        // If base.jpg exists, base_2.jpg is tried, then base_3.jpg, and so on; the crop name takes
        // the same suffix so the pair stays matched.
        int dup = 2;
        while (fullFile.exists()) {
            fullFile = new File(dir, base + "_" + dup + ".jpg");
            cropFile = new File(dir, base + "_" + dup + "_crop224.jpg");
            dup++;
        }
        // A failed full image stops here with -1, before any CSV row or count change.
        if (!writeJpeg(full, fullFile)) return -1;
        String cropRel = "";
        int cw = 0, ch = 0;
        // The crop is optional: without it or if its write fails, file_224 stays empty and
        // crop_w/crop_h are 0.
        if (crop != null && writeJpeg(crop, cropFile)) {
            cropRel = relPath(cropFile);
            cw = crop.getWidth();
            ch = crop.getHeight();
        }
        boolean ok = appendCsv(face, side, label, seq, frameIndex, faceConf, abnIdx, abnConf,
                               relPath(fullFile), cropRel, cw, ch, sessionId);
        // The fallback row has the same columns as the main CSV, so the two files can be merged.
        if (!ok) {
            // CSV 写入失败时也记一行到副文件，避免静默丢数据
            ok = appendCsvTo(new File(mRoot, "meta/labels_orphan.csv"),
                    face, side, label, seq, frameIndex, faceConf, abnIdx, abnConf,
                    relPath(fullFile), cropRel, cw, ch, sessionId);
            Log.w(TAG, "main csv failed, orphan csv=" + ok);
        }
        if (!ok) {
            Log.e(TAG, "both csv writes failed, keeping image anyway: " + fullFile);
        }
        // Counts move forward once the full image is on disk, even when both CSV writes failed, so
        // they keep matching the files a rescan would find.
        mCounts.put(face + "/" + label, seq);
        String sk = face + "/" + side + "/" + label;
        Integer sc = mSideCounts.get(sk);
        mSideCounts.put(sk, sc == null ? 1 : sc + 1);
        String tk = face + "/" + side;
        Integer st = mSideTotals.get(tk);
        mSideTotals.put(tk, st == null ? 1 : st + 1);
        // The whole summary file is rewritten on every successful save.
        writeSummary();
        return seq;
    }

    /**
     * With root /x/capture and file /x/capture/back/fist/a.jpg this gives capture/back/fist/a.jpg;
     * a file outside the root gives only its name.
     */
    private String relPath(File file) {
        String rootPath = mRoot.getAbsolutePath();
        String p = file.getAbsolutePath();
        if (p.startsWith(rootPath)) {
            String rel = p.substring(rootPath.length());
            if (rel.startsWith(File.separator)) rel = rel.substring(1);
            return mRoot.getName() + "/" + rel.replace(File.separatorChar, '/');
        }
        return file.getName();
    }

    /**
     * Encodes the bitmap as JPEG at quality 95, creating the parent folder first if needed.
     */
    private boolean writeJpeg(Bitmap bmp, File out) {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        boolean ok = false;
        try (FileOutputStream fos = new FileOutputStream(out, false)) {
            ok = bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        } catch (Exception e) { Log.e(TAG, "write fail " + out, e); }
        // A file left by a failed or refused compress is deleted, so the scans never count a
        // broken image.
        if (!ok) { out.delete(); return false; }
        return true;
    }

    private boolean appendCsv(String face, String side, String label, int seq, int frameIndex, float faceConf,
                           int abnIdx, float abnConf,
                           String file, String file224, int cw, int ch, String sessionId) {
        File csv = new File(mRoot, "meta/labels.csv");
        return appendCsvTo(csv, face, side, label, seq, frameIndex, faceConf,
                           abnIdx, abnConf, file, file224, cw, ch, sessionId);
    }

    private boolean appendCsvTo(File csv, String face, String side, String label, int seq, int frameIndex, float faceConf,
                           int abnIdx, float abnConf,
                           String file, String file224, int cw, int ch, String sessionId) {
        // Emptiness must be checked before the append-mode FileWriter opens, since opening creates
        // an empty file and the header would then be skipped.
        boolean fresh = !csv.exists() || csv.length() == 0;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        long ts = System.currentTimeMillis();
        String sid = sessionId == null ? "" : sessionId;
        // Column order matches CSV_HEADER field for field; values are not quoted, and floats use
        // Locale.US with three decimals so a comma never appears as the decimal mark.
        String line = ts + "," + date + "," + face + "," + label + ","
                + HandDatasetSaver.DEFAULT_PERSON + "," + seq + "," + frameIndex + ","
                + String.format(Locale.US, "%.3f", faceConf) + ","
                + abnIdx + "," + String.format(Locale.US, "%.3f", abnConf) + ","
                + file + "," + file224 + "," + cw + "," + ch + "," + side + "," + sid + "\n";
        try (FileWriter fw = new FileWriter(csv, true)) {
            if (fresh) fw.write(CSV_HEADER);
            fw.write(line);
            return true;
        } catch (Exception e) { Log.e(TAG, "csv append fail " + csv, e); }
        return false;
    }

    /**
     * Sixteen columns; the ",side," inside it is the marker ensureCsvHeader tests for when
     * deciding whether a file needs migration.
     */
    private static final String CSV_HEADER =
            "time_ms,date,face,label,person_id,seq,frame_index,face_conf,"
            + "abn_idx,abn_conf,file,file_224,crop_w,crop_h,side,session_id\n";

    /**
     * Builds a plain-text report with each face's per-label counts, a left/right breakdown and a
     * grand total, all from the cached maps rather than a new disk scan.
     */
    public void writeSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("root: ").append(mRoot.getAbsolutePath()).append('\n');
        sb.append("updated: ").append(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .append("\n\n");
        int total = 0;
        for (String face : CaptureConfig.FACES) {
            sb.append('[').append(face).append(" / ")
              .append(CaptureConfig.faceName(face)).append("]\n");
            for (String label : CaptureConfig.labelsOf(mContext, face)) {
                // n can exceed l + r when some files have no side marker in their names.
                int n = count(face, label);
                total += n;
                int l = count(face, "left", label);
                int r = count(face, "right", label);
                sb.append(String.format(Locale.US, "  %-8s %5d   (左 %d / 右 %d)\n",
                        label, n, l, r));
            }
            sb.append('\n');
        }
        sb.append("total: ").append(total).append('\n');
        // Overwrites summary.txt in full; a failure is only logged.
        try (FileWriter fw = new FileWriter(new File(mRoot, "meta/summary.txt"), false)) {
            fw.write(sb.toString());
        } catch (Exception e) { Log.e(TAG, "summary fail", e); }
    }
}
