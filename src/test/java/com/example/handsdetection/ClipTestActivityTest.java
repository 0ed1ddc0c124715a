/*
 * Tests ClipTestActivity, which lists sample images and, on a tap, classifies the image against
 * the class centres of the current face. It shows the highest similarity, the decision with its
 * lower bound, and how many classes were compared. The tests use built-in centres, centres
 * imported through ClipModelManager.importModel, the threshold SeekBar, and a model file that
 * cannot load.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClipTestActivityTest {
    private ClipTestActivity mPage;

    private void open() { mPage = Robolectric.buildActivity(ClipTestActivity.class).setup().get(); }

    private String result() { return ((TextView) mPage.findViewById(R.id.tv_clip_result)).getText().toString(); }

    /** Taps the listed image with that name. */
    private void tap(String name) {
        ListView lv = mPage.findViewById(R.id.lv_clip_imgs);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).equals(name)) { lv.performItemClick(null, i, i); return; }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test public void eachSampleShowsItsOwnClassOnItsFace() {
        open();
        // Six images, three labels for each of the two faces, matching the loops below.
        assertEquals(6, ((ListView) mPage.findViewById(R.id.lv_clip_imgs)).getAdapter().getCount());
        for (String face : new String[]{"back", "palm"}) {
            String faceName = CaptureConfig.faceName(face);
            for (String label : new String[]{"normal", "jewelry", "bandage"}) {
                tap(face + "_" + label + ".jpg");
                // Similarity must be 0.99xx or exactly 1.0000, judged against three classes at the
                // default 0.70 bound.
                assertTrue(result(), result().matches("最大相似度: (0\\.99\\d\\d|1\\.0000)\n判定\\(" + faceName
                        + " 置信度下限 0\\.70\\): " + CaptureConfig.builtinName(label) + "\n3 类别 argmax"));
            }
            if (face.equals("back")) {
                // Switching the face re-runs the last image against the palm classes.
                mPage.findViewById(R.id.btn_clip_center).performClick();
                // A back image compared with the palm classes falls below the bound and is
                // undecided.
                assertTrue(result(), result().contains("判定(手心 置信度下限 0.70): 无法判断"));
            }
        }
    }

    @Test public void importedCentersAndTheThreshold() {
        File assets = new File("src/main/assets");
        // Imports only jewelry for the back, from back_jewelry.bin, plus normal and bandage for
        // the palm.
        assertTrue(ClipModelManager.importModel(RuntimeEnvironment.getApplication(),
                Collections.singletonList("jewelry"), Collections.singletonList("首饰"),
                Collections.singletonList(new File(assets, "back_jewelry.bin")),
                Arrays.asList("normal", "bandage"), Arrays.asList("正常", "创可贴"),
                Arrays.asList(new File(assets, "palm_normal.bin"), new File(assets, "palm_bandage.bin"))));
        open();
        tap("back_normal.jpg");
        // With jewelry as the only back class, back_normal.jpg takes it as its argmax at 0.98xx
        // over one class.
        assertTrue(result(), result().matches("最大相似度: 0\\.98\\d\\d\n判定\\(手背 置信度下限 0\\.70\\): 首饰\n1 类别 argmax"));
        ((SeekBar) mPage.findViewById(R.id.sb_clip_test_thr)).setProgress(1000);
        // Progress 1000 shows as a 1.00 bound, so the 0.98 score is now undecided.
        assertTrue(result(), result().contains("判定(手背 置信度下限 1.00): 无法判断"));
    }

    @Test public void aModelThatFailsToLoadClassifiesNothing() throws Exception {
        // A zero-length back feature file: importModel still accepts it, but the page fails to
        // load it at start and after every tap.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.bin");
        assertTrue(empty.createNewFile());
        assertTrue(ClipModelManager.importModel(RuntimeEnvironment.getApplication(),
                Collections.singletonList("normal"), Collections.singletonList("正常"), Collections.singletonList(empty),
                Collections.singletonList("normal"), Collections.singletonList("正常"),
                Collections.singletonList(new File("src/main/assets/palm_normal.bin"))));
        open();
        assertTrue(result(), result().startsWith("视觉模型初始化失败"));
        tap("back_normal.jpg");
        assertTrue(result(), result().startsWith("视觉模型初始化失败"));
    }
}
