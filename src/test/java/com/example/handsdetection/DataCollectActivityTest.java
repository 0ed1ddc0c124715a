/*
 * Tests DataCollectActivity, which captures a pair of hands per frame, backs first and then palms,
 * with one cell for each hand. The tests choose a label for a cell from a dialog, tap the capture
 * button to save everything, and check the image folders, meta/labels.csv, meta/summary.txt and
 * the 2048-byte feature files in Models. Other tests cover the left/right swap setting, pairs that
 * are refused, and destroy waiting for the camera thread. @Before grants the camera and opens a
 * visible page before each test.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DataCollectActivityTest {
    private ActivityController<DataCollectActivity> mController;
    private DataCollectActivity mPage;

    @Before public void open() {
        Frames.camera();
        mController = Robolectric.buildActivity(DataCollectActivity.class).setup().visible();
        mPage = mController.get();
        Frames.idle();
    }

    private String text(int id) { return ((TextView) mPage.findViewById(id)).getText().toString(); }

    /** Red of the centre of the cell's picture: the frame's BACK hand has 176, BACK2 208. */
    private int centreRed(int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) mPage.findViewById(id)).getDrawable()).getBitmap();
        // Shifting the ARGB pixel right by 16 and masking with 0xFF keeps the red channel, so 176
        // and 208 fall on either side of 192.
        return (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) >> 16) & 0xFF;
    }

    private static String[] jpgs(File dir) {
        // Skips the _crop224 copies, as the dataset viewer does.
        return dir.list((d, n) -> n.endsWith(".jpg") && !n.endsWith("_crop224.jpg"));
    }

    @Test public void backsThenPalmsThenSaveAll() throws Exception {
        // Two frames are enough here for each stage, backs and then palms.
        Frames.feed(Frames.pair(Frames.BACK, Frames.BACK2), 2);
        // The page turns the picture 180 degrees by default: BACK2 is then on the left, in cell 1.
        assertTrue(centreRed(R.id.iv_hand1) > 192);
        assertTrue(centreRed(R.id.iv_hand2) < 192);
        Frames.feed(Frames.pair(Frames.PALM, Frames.PALM), 2);
        assertEquals("\u4fdd\u5b58\u5168\u90e8", text(R.id.btn_capture));

        // Cell 1 (the left back) becomes jewelry: the third back label.
        mPage.findViewById(R.id.iv_hand1).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 selects the third back label.
        picker.getListView().performItemClick(null, 2, 2);
        assertTrue(text(R.id.tv_hand_state1).endsWith("\u9996\u9970"));

        // The loop polls for up to 200 x 50 ms, idling each time so posted toasts appear;
        // String.valueOf turns a missing toast into the text "null".
        mPage.findViewById(R.id.btn_capture).performClick();
        // One tap, one batch: the button waits for the save to end.
        assertFalse(mPage.findViewById(R.id.btn_capture).isEnabled());
        for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains("4/4"); i++) {
            Thread.sleep(50);
            Frames.idle();
        }
        File root = CaptureConfig.captureRoot(mPage);
        String[] jewelry = jpgs(new File(root, "back/jewelry"));
        assertEquals(1, jewelry.length);
        // The cell relabelled as jewelry is saved as the left hand.
        assertTrue(jewelry[0].contains("_left_"));
        assertEquals(1, jpgs(new File(root, "back/normal")).length);
        assertEquals(2, jpgs(new File(root, "palm/normal")).length);
        // Two back images, each with its crop copy, make four files.
        assertEquals(4, new File(root, "back/jewelry").list().length + new File(root, "back/normal").list().length);
        List<String> csv = Files.readAllLines(new File(root, "meta/labels.csv").toPath());
        // Five lines for the four saved images.
        assertEquals(5, csv.size());
        assertTrue(new File(root, "meta/summary.txt").exists());
        assertTrue(mPage.findViewById(R.id.btn_capture).isEnabled());
        for (String bin : new String[]{"back_jewelry", "back_normal", "palm_normal"}) {
            // A label saved from two images, such as palm normal, still gets one 2048-byte feature
            // file.
            assertEquals(2048, new File(mPage.getExternalFilesDir(null), "Models/" + bin + ".bin").length());
        }
    }

    @Test public void swapPutsTheRightHandInTheLeftCell() throws Exception {
        Frames.find(mPage.getWindow().getDecorView(), "\u5de6=\u5de6\u624b").performClick();
        assertTrue(Settings.getSwapLR(mPage));
        // With the swap on, BACK2 still ends up in cell 1, whose name now marks it as the right
        // hand.
        Frames.feed(Frames.pair(Frames.BACK, Frames.BACK2), 2);
        assertTrue(centreRed(R.id.iv_hand1) > 192);
        assertEquals(CaptureConfig.cellName(0, true) + " \u00b7 \u5f85\u9009\u7c7b\u522b", text(R.id.tv_hand_state1));
        assertEquals("right", CaptureConfig.sideOfCell(0, true));
        assertEquals("left", CaptureConfig.sideOfCell(0, false));
    }

    @Test public void pairsThatAreRefused() throws Exception {
        // A single hand is refused, and the status reports the count, 1.
        Frames.feed(Frames.of(new int[]{Frames.BACK, 60, 140, 260, 340}), 1);
        assertTrue(text(R.id.tv_status), text(R.id.tv_status).endsWith("\uff08\u5f53\u524d 1 \u53ea\uff09"));
        // 200x200 beside 120x200: 0.6 of the larger, under the 0.7 that a pair needs.
        Frames.feed(Frames.of(new int[]{Frames.BACK, 60, 140, 260, 340}, new int[]{Frames.BACK, 400, 140, 520, 340}), 1);
        assertTrue(text(R.id.tv_status).endsWith("\u8bf7\u8c03\u6574\u5230\u5dee\u4e0d\u591a\u5927"));
        Frames.feed(Frames.pair(Frames.PALM, Frames.PALM), 1);
        // Palms shown while backs are expected put the palm face's name in the status.
        assertTrue(text(R.id.tv_status).contains(CaptureConfig.faceName("palm")));
    }

    @Test public void destroyWaitsForTheFrameInHand() {
        // mThread can be reached directly here, without reflection.
        AtomicBoolean done = Frames.busy(mPage.mThread);
        mController.pause().stop().destroy();
        assertTrue(done.get());
    }
}
