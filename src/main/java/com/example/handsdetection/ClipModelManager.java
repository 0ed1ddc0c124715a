/*
 * Manages the per-face label center files and the config.json that lists them, under clip_model in
 * the app's internal files directory. importModel deletes the old .bin files, copies the new ones
 * under face_key.bin names, writes config.json, and then pushes the same keys and names into
 * CaptureConfig's label store. loadCurrent reads config.json back, rebuilds the same file names,
 * and returns the back and palm configs only when every check passes. A staging folder in the
 * cache directory holds files before import.
 */
package com.example.handsdetection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** CLIP 分面分类模型文件管理：每个面的各标签特征向量存为 bin，配置写在 config.json。 */
public final class ClipModelManager {
    private ClipModelManager() {}
    public static final int DIM = 512;

    public static File modelDir(Context ctx) { return new File(ctx.getFilesDir(), "clip_model"); }

    /**
     * Each face's keys, names and centerFiles are parallel lists, so one index refers to one label
     * in all three.
     */
    public static class FaceConfig {
        public final String face;
        public final List<String> keys = new ArrayList<>();
        public final List<String> names = new ArrayList<>();
        public final List<File> centerFiles = new ArrayList<>();
        FaceConfig(String f) { face = f; }
    }

    public static FaceConfig[] loadCurrent(Context ctx) {
        File dir = modelDir(ctx);
        File cfg = new File(dir, "config.json");
        // Null means there is no usable model.
        if (!cfg.exists()) return null;
        try {
            JSONObject root = readJson(cfg);
            FaceConfig backCfg = parseFace(root.getJSONObject("back"), "back", dir);
            FaceConfig palmCfg = parseFace(root.getJSONObject("palm"), "palm", dir);
            // A missing bin file, a missing face object (getJSONObject throws) or an empty key
            // list makes the whole model unusable rather than partly loaded.
            for (File ff : backCfg.centerFiles) if (!ff.exists()) return null;
            for (File ff : palmCfg.centerFiles) if (!ff.exists()) return null;
            if (backCfg.keys.isEmpty() || palmCfg.keys.isEmpty()) return null;
            // The array order is fixed: index 0 is back, index 1 is palm.
            return new FaceConfig[]{backCfg, palmCfg};
        } catch (Exception e) { return null; }
    }

    private static FaceConfig parseFace(JSONObject o, String face, File dir) {
        FaceConfig fc = new FaceConfig(face);
        JSONArray keys = o.optJSONArray("keys");
        JSONArray names = o.optJSONArray("names");
        // A missing keys array gives an empty config, which loadCurrent then rejects.
        int n = keys == null ? 0 : keys.length();
        for (int i = 0; i < n; i++) {
            String k = keys.optString(i);
            String nm = names != null && i < names.length()
                ? names.optString(i) : CaptureConfig.builtinName(k);
            fc.keys.add(k); fc.names.add(nm);
            // This naming must match the names importModel copies to.
            fc.centerFiles.add(new File(dir, face + "_" + k + ".bin"));
        }
        return fc;
    }

    /** 导入：先清旧 bin，再拷贝新 bin 并写 config.json（不整目录删除）。不自动备份旧配置。 */
    public static boolean importModel(Context ctx,
                                      List<String> backKeys, List<String> backNames, List<File> backBins,
                                      List<String> palmKeys, List<String> palmNames, List<File> palmBins) {
        try {
            // Each key needs a matching bin; the names lists are not checked here.
            if (backKeys.size() != backBins.size() || palmKeys.size() != palmBins.size()) return false;
            if (backKeys.isEmpty() || palmKeys.isEmpty()) return false;

            File dir = modelDir(ctx);
            File[] olds = dir.listFiles();
            // Only .bin files are deleted, and config.json is overwritten below; listFiles returns
            // null when the directory does not exist yet, so mkdirs comes afterwards.
            if (olds != null) for (File f : olds) if (f.getName().endsWith(".bin")) f.delete();
            dir.mkdirs();

            // For example, back key "nail" is copied to back_nail.bin, the name parseFace
            // rebuilds.
            for (int i = 0; i < backBins.size(); i++) copyTo(backBins.get(i), new File(dir, "back_" + backKeys.get(i) + ".bin"));
            for (int i = 0; i < palmBins.size(); i++) copyTo(palmBins.get(i), new File(dir, "palm_" + palmKeys.get(i) + ".bin"));

            JSONObject root = new JSONObject();
            root.put("back", faceJson(backKeys, backNames));
            root.put("palm", faceJson(palmKeys, palmNames));
            try (FileWriter fw = new FileWriter(new File(dir, "config.json"), false)) { fw.write(root.toString()); }

            // 导入 label 名称到 CaptureConfig 标签系统（供拍摄按钮使用）
            Map<String, List<String>> labels = new java.util.HashMap<>();
            labels.put("back", new ArrayList<>(backKeys));
            labels.put("palm", new ArrayList<>(palmKeys));
            Map<String, String> names = new java.util.HashMap<>();
            putNames(names, backKeys, backNames);
            putNames(names, palmKeys, palmNames);
            // Afterwards the capture labels use the same keys as the imported model.
            CaptureConfig.saveLabels(ctx, labels, names);

            return true;
        } catch (Exception e) { return false; }
    }

    private static void putNames(Map<String, String> into, List<String> keys, List<String> names) {
        // Pairs entries only up to the shorter list.
        for (int i = 0; i < keys.size() && i < names.size(); i++) into.put(keys.get(i), names.get(i));
    }

    private static JSONObject faceJson(List<String> keys, List<String> names) throws Exception {
        JSONObject o = new JSONObject();
        JSONArray ka = new JSONArray(), na = new JSONArray();
        for (String k : keys) ka.put(k);
        // Names are written in full even if their count differs from keys; parseFace pairs them by
        // index.
        for (String n : names) na.put(n);
        o.put("keys", ka); o.put("names", na);
        return o;
    }

    private static void copyTo(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static JSONObject readJson(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            fis.read(buf);
            return new JSONObject(new String(buf, "UTF-8"));
        }
    }

    /**
     * These are the same keys as CaptureConfig's defaults.
     */
    public static String[] defaultBackKeys() { return new String[]{"normal","nail","jewelry","bandage"}; }
    public static String[] defaultPalmKeys() { return new String[]{"normal","jewelry","bandage"}; }

    /** 导入临时目录，导入后清理。 */
    public static File stagingDir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "clip_import");
        // The folder is created on every call, so callers can write into it directly.
        d.mkdirs(); return d;
    }
    public static void clearStaging(Context ctx) {
        File d = stagingDir(ctx);
        File[] fs = d.listFiles();
        // Only direct entries are removed, and File.delete does not remove a directory that still
        // has contents.
        if (fs != null) for (File f : fs) f.delete();
    }
}
