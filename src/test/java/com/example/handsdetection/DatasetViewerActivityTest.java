/*
 * Tests DatasetViewerActivity against images written with HandDatasetSaver and feature files
 * copied into Models. They check the per-label counts and total, that the file list leaves out
 * crop copies, that a tapped file reaches the preview, and that the import stores the right
 * classes in ClipModelManager. A second test checks that the import is refused when one face has
 * no feature file.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatasetViewerActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Copies the face's normal feature file under the given label, so any label can be given a
     * file with valid content.
     */
    private void feature(String face, String label) throws Exception {
        File models = new File(mApp.getExternalFilesDir(null), "Models");
        models.mkdirs();
        Files.copy(new File("src/main/assets/" + face + "_normal.bin").toPath(),
                new File(models, face + "_" + label + ".bin").toPath());
    }

    @Test public void showsTheCountsAndImportsTheFeatures() throws Exception {
        HandDatasetSaver saver = new HandDatasetSaver(mApp);
        Bitmap img = Frames.of(new int[]{Frames.BACK, 0, 0, 100, 100});
        // Back left, back right and palm left give back normal 2 (1 left, 1 right), palm normal 1
        // (1 left, 0 right), and a total of 3.
        saver.save("back", "left", "normal", img, img, 1, 0.9f, -1, 0f, "s");
        saver.save("back", "right", "normal", img, img, 1, 0.9f, -1, 0f, "s");
        saver.save("palm", "left", "normal", img, img, 1, 0.9f, -1, 0f, "s");
        feature("back", "normal");
        feature("back", "nail");
        feature("palm", "normal");

        DatasetViewerActivity page = Robolectric.buildActivity(DatasetViewerActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        assertNotNull(Frames.find(root, "正常: 2 (左 1 / 右 1)"));
        assertNotNull(Frames.find(root, "正常: 1 (左 1 / 右 0)"));
        assertNotNull(Frames.find(root, "合计: 3"));

        // A label lists its full images only; tapping one shows it.
        Frames.find(root, "正常: 2").performClick();
        // The listing must hold no _crop224 names, although each save also writes a crop.
        assertNull(Frames.find(root, "_crop224"));
        Frames.find(root, "back_normal_right_default_").performClick();
        // content → ScrollView → column; the preview is the column's last child because it was
        // added last.
        ViewGroup list = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) list.getChildAt(0);
        assertNotNull(((ImageView) column.getChildAt(column.getChildCount() - 1)).getDrawable());

        Frames.find(root, "导入").performClick();
        // The back gets normal and nail in label order, and the palm gets normal only.
        assertEquals("导入成功（手背 2 类 / 手心 1 类）", ShadowToast.getTextOfLatestToast());
        ClipModelManager.FaceConfig[] cfg = ClipModelManager.loadCurrent(mApp);
        assertEquals(Arrays.asList("normal", "nail"), cfg[0].keys);
        assertEquals(Arrays.asList("正常", "美甲"), cfg[0].names);
        assertEquals(Collections.singletonList("normal"), cfg[1].keys);
    }

    @Test public void importIsRefusedWithoutFeaturesForAFace() throws Exception {
        // Only the back has a file, so the palm's name is reported and nothing is stored.
        feature("back", "normal");
        DatasetViewerActivity page = Robolectric.buildActivity(DatasetViewerActivity.class).setup().get();
        Frames.find(page.getWindow().getDecorView(), "导入").performClick();
        assertEquals("导入失败：手心没有特征文件，请先采集", ShadowToast.getTextOfLatestToast());
        assertNull(ClipModelManager.loadCurrent(mApp));
    }
}
