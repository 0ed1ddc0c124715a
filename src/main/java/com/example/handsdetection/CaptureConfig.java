/*
 * Keeps each face's label keys and their display names in a labels.json file in the app's internal
 * files directory, and maps the four capture cells to a hand side and a face. loadLabels rebuilds
 * two static caches, sLabels and sNames, from that file, and writes the built-in defaults when the
 * file is missing or fails to parse. labelsOf and labelName call loadLabels first, so every lookup
 * reflects the file as it is now. saveLabels replaces the key lists, merges in names and rewrites
 * the file. The cell helpers combine CELL_FACES and CELL_POS with a swap flag to name each cell.
 */
package com.example.handsdetection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 采集视角/标签体系：
 * - 每个手掌截 4 图 = 左/右手 × 手背/手心；手背=手的背面, 手心=手的手心
 * - 标签：存 keys（如 normal/nail/jewelry/bandage）+ 中文名 names（用于按钮/日志显示）
 * - 存储目录：/sdcard/Android/data/包名/files/Capture_asset/1/
 */
public final class CaptureConfig {
    public static final String[] FACES = {"back", "palm"};        // 0=手背 1=手心
    public static final String[] SIDES = {"left", "right"};
    /**
     * Cell indexes 0 to 3 are read together with CELL_POS: cells 0 and 1 are the back in the left
     * and right image halves, and cells 2 and 3 are the palm.
     */
    public static final String[] CELL_FACES = {"back", "back", "palm", "palm"};

    // ===== 标签存储 =====
    // labels.json 格式: {"back":{"keys":["normal","nail"],"names":["正常","美甲"]},"palm":{...}}

    public static File labelsFile(Context ctx) {
        return new File(ctx.getFilesDir(), "labels.json");
    }

    private static Map<String, java.util.List<String>> defaultLabels() {
        Map<String, java.util.List<String>> m = new HashMap<>();
        m.put("back", new ArrayList<>(Arrays.asList("normal", "nail", "jewelry", "bandage")));
        m.put("palm", new ArrayList<>(Arrays.asList("normal", "jewelry", "bandage")));
        return m;
    }

    // 内存中的标签缓存，每次 loadLabels 时从文件重新读取
    private static Map<String, java.util.List<String>> sLabels = null;
    /**
     * Names are keyed by label key alone, so a key used on both faces shares one display name.
     */
    private static Map<String, String> sNames = new HashMap<>(); // key->中文名

    public static void loadLabels(Context ctx) {
        // Both caches are reset before reading, so keys or names that were removed from the file
        // do not linger from an earlier load.
        sLabels = new HashMap<>();
        sNames = new HashMap<>();
        File f = labelsFile(ctx);
        if (f.exists()) {
            try {
                String s = readFile(f);
                org.json.JSONObject o = new org.json.JSONObject(s);
                parseFaceJson(o, "back");
                parseFaceJson(o, "palm");
                // Returning here skips the default write; a face absent from the JSON simply gets
                // no list in sLabels.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 文件不存在或解析失败时写入预设标签
        saveLabels(ctx, getDefaultLabels(), null);
    }

    private static void parseFaceJson(org.json.JSONObject root, String face) throws Exception {
        org.json.JSONObject o = root.optJSONObject(face);
        if (o == null) return;
        org.json.JSONArray keys = o.optJSONArray("keys");
        org.json.JSONArray names = o.optJSONArray("names");
        java.util.List<String> list = new ArrayList<>();
        // Keys and names are paired by index; if the names array is shorter than keys, the extra
        // keys stay unnamed.
        for (int i = 0; i < keys.length(); i++) {
            String k = keys.getString(i);
            list.add(k);
            // 读出key的中文名
            if (names != null && i < names.length()) {
                String cn = names.getString(i);
                // Empty or literal "null" entries are not stored, so builtinName supplies the text
                // for those keys.
                if (!cn.isEmpty() && !cn.equals("null")) sNames.put(k, cn);
            }
        }
        sLabels.put(face, list);
    }

    public static void saveLabels(Context ctx, Map<String, java.util.List<String>> labels,
                                  Map<String, String> names) {
        // The caller's map becomes the cache itself.
        sLabels = labels;
        // Names are merged into the existing map: a key not in names keeps any earlier name, and
        // no entry is removed here.
        if (names != null) sNames.putAll(names);
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            // Only back and palm are written; a face missing from labels is written with empty
            // arrays, and any other map entries are dropped.
            for (String face : FACES) {
                java.util.List<String> list = labels.get(face);
                if (list == null) list = new ArrayList<>();
                org.json.JSONObject obj = new org.json.JSONObject();
                org.json.JSONArray keys = new org.json.JSONArray();
                org.json.JSONArray nameArr = new org.json.JSONArray();
                for (String k : list) {
                    keys.put(k);
                    // A key with no known name is written as "", so names stay aligned with keys
                    // index by index.
                    String cn = sNames.containsKey(k) ? sNames.get(k) : "";
                    nameArr.put(cn);
                }
                obj.put("keys", keys);
                obj.put("names", nameArr);
                root.put(face, obj);
            }
            File f = labelsFile(ctx);
            writeFile(f, root.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    // 返回某面所使用的 keys（不带中文名）
    public static java.util.List<String> labelsOf(Context ctx, String face) {
        // Rereads the file on every call and may write the defaults as a side effect.
        loadLabels(ctx);
        java.util.List<String> list = sLabels.get(face);
        // An unknown face gives an empty list instead of null.
        if (list == null) list = new ArrayList<>();
        return list;
    }

    // 某个label的中文显示名（用于按钮）
    public static String labelName(Context ctx, String key) {
        loadLabels(ctx);
        String cn = sNames.containsKey(key) ? sNames.get(key) : builtinName(key);
        // A stored name such as "美甲 (nail)" is cut at " (" to become "美甲".
        if (cn != null && cn.contains(" (")) cn = cn.substring(0, cn.indexOf(" ("));
        // A key such as "foo" with no stored name gets "foo" back from builtinName, which equals
        // the key, so the key itself is returned.
        return (cn == null || cn.equals(key) || cn.isEmpty()) ? key : cn;
    }

    // 内置 key -> 中文名映射
    public static String builtinName(String key) {
        if ("normal".equals(key))return"正常";
        if ("nail".equals(key))return"美甲";
        if ("jewelry".equals(key))return"首饰";
        if ("bandage".equals(key))return"创可贴";
        // Unknown keys come back unchanged, which labelName treats as having no display name.
        return key;
    }

    private static String readFile(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f)) {
            // The buffer is sized from the file length before reading.
            byte[] buf = new byte[(int) f.length()];
            fis.read(buf);
            return new String(buf, "UTF-8");
        }
    }
    private static void writeFile(File f, String s) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(s.getBytes("UTF-8")); }
    }
    private static Map<String, java.util.List<String>> getDefaultLabels() {
        Map<String, java.util.List<String>> m = new HashMap<>();
        java.util.List<String> back = new ArrayList<>();
        back.add("normal"); back.add("nail"); back.add("jewelry"); back.add("bandage");
        m.put("back", back);
        java.util.List<String> palm = new ArrayList<>();
        palm.add("normal"); palm.add("jewelry"); palm.add("bandage");
        m.put("palm", palm);
        return m;
    }

    public static String faceName(String face) { return "back".equals(face) ? "手背" : "手心"; }
    public static String sideName(String side) { return "left".equals(side) ? "左手" : "右手"; }

    public static String sideOfCell(int cell, boolean pairSwapLeftRight) {
        boolean imageLeft = CELL_POS[cell] == 0;
        // The swap flag inverts the image half: cell 1 has CELL_POS 1, so it gives "right" without
        // a swap and "left" with one.
        boolean isLeft = (imageLeft != pairSwapLeftRight);
        return isLeft ? "left" : "right";
    }

    public static String cellName(int cell, boolean pairSwapLeftRight) {
        // For example, cellName(0, false) gives "左手" + "手背", the left hand's back.
        return sideName(sideOfCell(cell, pairSwapLeftRight)) + faceName(CELL_FACES[cell]);
    }

    public static java.io.File captureRoot(Context ctx) {
        java.io.File base = ctx.getExternalFilesDir(null);
        // If the external files dir is unavailable, the same app-specific path is built from the
        // external storage root.
        if (base == null) {
            base = new java.io.File(
                    android.os.Environment.getExternalStorageDirectory(),
                    "Android/data/" + ctx.getPackageName() + "/files");
        }
        return new java.io.File(base, "Capture_asset/1");
    }

    // 每格在图像中的位置：0=左半 1=右半
    public static final int[] CELL_POS    = {0, 1, 0, 1};
}
