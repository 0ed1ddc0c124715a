/*
 * Robolectric tests drive CameraClipActivity with synthetic frames from Frames, solid coloured
 * rectangles passed through StubCamera, and idle the main looper so the page's posted UI updates
 * run. They cover the single-hand back-then-palm flow ending in a MediaStore save, the confirm
 * count and threshold read from Settings, dual mode, frames the page refuses, a result arriving
 * after a mode switch, and destroy waiting for the camera thread.
 */
package com.example.handsdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.example.handsdetection.stubs.StubCamera;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CameraClipActivityTest {
    /**
     * One hand spanning (160,60)-(480,420), 320x360 pixels in the frame; PALM uses the same
     * rectangle, so only the colour tells the faces apart.
     */
    private static final Bitmap BACK = Frames.of(new int[]{Frames.BACK, 160, 60, 480, 420});
    private static final Bitmap PALM = Frames.of(new int[]{Frames.PALM, 160, 60, 480, 420});
    private ActivityController<CameraClipActivity> mController;
    private CameraClipActivity mPage;

    /**
     * Runs before each test, so the permission is granted and the camera registered before open()
     * creates the page.
     */
    @Before public void camera() { Frames.camera(); }

    private void open() {
        // setup() takes the page through create, start and resume, and visible() attaches its
        // window; idle() then runs whatever those steps posted.
        mController = Robolectric.buildActivity(CameraClipActivity.class).setup().visible();
        mPage = mController.get();
        Frames.idle();
    }

    private String text(int id) { return ((TextView) mPage.findViewById(id)).getText().toString(); }

    @Test public void singleHandBackThenPalmThenSave() throws Exception {
        open();
        // The page takes every third frame and needs two good ones in a row.
        Frames.feed(BitmapFactory.decodeFile("src/main/assets/jpg/back_normal.jpg"), 6);
        assertTrue(text(R.id.tv_status).startsWith("✅ 手背完成"));
        // The pattern needs a three-digit score starting 0.9 and the default 0.70 lower bound; the
        // first argument prints the actual text on failure.
        assertTrue(text(R.id.tv_hand_state1), text(R.id.tv_hand_state1).matches("手背: 正常 0\\.9\\d\\d \\(置信度下限 0\\.70\\)"));
        // Only the back is done, so saving must still be disabled.
        assertFalse(mPage.findViewById(R.id.btn_save).isEnabled());

        Frames.feed(PALM, 6);
        assertTrue(text(R.id.tv_status).startsWith("🎉 检测完成"));
        assertTrue(text(R.id.tv_hand_state2), text(R.id.tv_hand_state2).startsWith("手心: 正常 0.9"));
        assertTrue(mPage.findViewById(R.id.btn_save).isEnabled());

        mPage.findViewById(R.id.btn_save).performClick();
        String name = shadowOf(mPage.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // Eight digits, an underscore, then six digits, taken from the first MediaStore insert the
        // save made.
        assertTrue(name, name.matches("ClipResult_\\d{8}_\\d{6}\\.jpg"));
    }

    @Test public void settingsGiveConfirmCountAndThreshold() throws Exception {
        // Set before open() so the page reads them at creation: three confirming frames, and a
        // back threshold of 1.0 that a score near 0.9 cannot reach.
        Settings.setValidFrames(RuntimeEnvironment.getApplication(), 3);
        Settings.setClipThrBack(RuntimeEnvironment.getApplication(), 1.0f);
        open();
        Frames.feed(BACK, 6);
        // Six frames at every third one gives two processed frames, two of the three needed.
        assertEquals("保持稳定，即将抓拍... (2/3)", text(R.id.tv_status));
        Frames.feed(BACK, 3);
        // The third processed frame completes the capture, but a 0.9 score under the 1.0 bound is
        // judged undecided.
        assertTrue(text(R.id.tv_hand_state1), text(R.id.tv_hand_state1).startsWith("手背: 无法判断 0.9"));
    }

    @Test public void dualModeTakesTwoHandsPerStage() throws Exception {
        open();
        // Switching to dual mode shows the second row: the back stage fills states 1 and 2, the
        // palm stage 3 and 4.
        mPage.findViewById(R.id.btn_mode).performClick();
        assertEquals(View.VISIBLE, mPage.findViewById(R.id.row2_layout).getVisibility());
        Frames.feed(Frames.pair(Frames.BACK, Frames.BACK), 6);
        assertTrue(text(R.id.tv_hand_state1).startsWith("正常 0.9"));
        assertTrue(text(R.id.tv_hand_state2).startsWith("正常 0.9"));
        Frames.feed(Frames.pair(Frames.PALM, Frames.PALM), 6);
        assertTrue(text(R.id.tv_hand_state3).startsWith("正常 0.9"));
        assertTrue(text(R.id.tv_hand_state4).startsWith("正常 0.9"));
        assertTrue(mPage.findViewById(R.id.btn_save).isEnabled());
    }

    @Test public void framesThatAreRefused() throws Exception {
        open();
        // Three frames give one processed frame: a palm at the back stage asks to flip, and a
        // frame with no rectangles reports no hand.
        Frames.feed(PALM, 3);
        assertEquals("当前是【手心】，请翻转展示【手背】", text(R.id.tv_status));
        Frames.feed(Frames.of(), 3);
        assertEquals("未检测到手，请展示【手背】...", text(R.id.tv_status));

        mPage.findViewById(R.id.btn_mode).performClick();
        Frames.feed(BACK, 3);
        // One hand in dual mode is refused with the current count, 1.
        assertEquals("双手模式：请将【两只手】都放入画面 (当前 1 只手)", text(R.id.tv_status));
        // 200x200 beside 120x200: 0.6 of the larger, under the 0.7 that dual mode needs.
        Frames.feed(Frames.of(new int[]{Frames.BACK, 60, 140, 260, 340}, new int[]{Frames.BACK, 400, 140, 520, 340}), 3);
        assertEquals("双手大小不一致，请调整两只手与摄像头距离一致", text(R.id.tv_status));
    }

    @Test public void aCaptureThatEndsAfterAModeSwitchIsDropped() throws Exception {
        open();
        // Five frames leave the page one frame short of its second good processed frame.
        Frames.feed(BACK, 5);
        // The sixth frame captures the back; the mode is switched before its results are shown.
        StubCamera.deliver(BACK);
        // The mode switch happens before the looper is idled, so the capture's posted results run
        // only after the switch and must be discarded.
        mPage.findViewById(R.id.btn_mode).performClick();
        Frames.idle();
        assertEquals("请同时放入【两只手背】...", text(R.id.tv_status));
        assertEquals("等待检测...", text(R.id.tv_hand_state1));
    }

    @Test public void destroyWaitsForTheFrameInHand() throws Exception {
        open();
        // mThread is private, so reflection reaches the page's camera thread.
        Field thread = CameraClipActivity.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        AtomicBoolean done = Frames.busy((HandlerThread) thread.get(mPage));
        mController.pause().stop().destroy();
        // destroy() must block until the 300 ms job on that thread has finished, or the flag would
        // still be false.
        assertTrue(done.get());
    }
}
