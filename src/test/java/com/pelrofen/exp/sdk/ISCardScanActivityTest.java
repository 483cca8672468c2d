/*
 * Runs ISCardScanActivity under Robolectric with the back camera ScanHost registers, feeding it
 * NV21 frames of Code 128 pictures and recording each OnCardResultListener call as a string. The
 * listener is static and set before each test, and updatePreviewUICallBack hands the test the
 * activity, its layout and the camera, which feed and the control tests then use. Tests idle the
 * main looper through await until enough calls have arrived, then compare the whole call list, the
 * tones played and the views; a number is reported only once two frames in a row give the same
 * text.
 */
package com.pelrofen.exp.sdk;

import static com.pelrofen.exp.sdk.Pictures.blank;
import static com.pelrofen.exp.sdk.Pictures.code128;
import static com.pelrofen.exp.sdk.Pictures.draw;
import static com.pelrofen.exp.sdk.Pictures.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ISCardScanActivityTest {

    private static final int W = 480;
    private static final int H = 640;

    /**
     * Copy-on-write, since await reads its size on the test thread between idles while listener
     * calls add to it; a keep call also notes whether it came on the main thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Camera, activity and layout as the screen last handed them to updatePreviewUICallBack; a
     * resumed screen replaces the camera here.
     */
    private Camera camera;
    private Activity host;
    private RelativeLayout hostLayout;

    @Before
    public void registerCameraAndListener() {
        ScanHost.registerBackCamera();
        ISCardScanActivity.setListener(new ISCardScanActivity.OnCardResultListener() {
            public void resultSuccessCallback(String number, String detail) {
                calls.add("success " + number + "|" + detail);
            }

            public void resultSuccessKeepPreviewCallback(String number, String detail, int type) {
                calls.add("keep " + number + "|" + type + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
            }

            public void updatePreviewUICallBack(Activity context, RelativeLayout relativeLayout, Camera camera) {
                ISCardScanActivityTest.this.camera = camera;
                host = context;
                hostLayout = relativeLayout;
            }

            public void resultErrorCallBack(int code) {
                calls.add("error " + code);
            }
        });
    }

    /** Hands a frame to the screen's camera once it has taken the previous one. */
    private void feed(byte[] nv21) throws InterruptedException {
        ScanHost.feed(camera, nv21);
    }

    /** Runs the main thread until the listener has had count calls, or 5 s have passed. */
    private void await(int count) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit; each round idles the main looper so results
        // posted to it reach the listener.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static byte[] picture(String number, int left, int top, int width) {
        // A code 40 px high at (left, top) of a blank 480x640 portrait picture, returned as the
        // 640x480 frame.
        return frame(draw(blank(W, H), W, code128(number, width, 40), left, top), W, H);
    }

    private static byte[] billFrame(String number) {
        // Rows 160 to 200 and x 40 to 440, across the default scan line.
        return picture(number, 40, 160, 400);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView gives its text and a newline; a group gives its children's texts in
            // order, so the result is every text under the view.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void singleResultScanNeedsTwoEqualFrames() throws Exception {
        ISCardScanActivity activity = ScanHost.start(new Intent()
                .putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_KEEP_PREVIEW, false)).get();
        // a different text on the second frame gives nothing yet
        for (String number : Arrays.asList("YT9876543210", "SF1234567890", "SF1234567890")) {
            feed(billFrame(number));
        }
        await(2);
        // The first call, error -10, is the code the engine refusal test expects, yet the screen
        // goes on scanning; YT then SF differ, so only the two SF frames give a result: one
        // success, one tone, and the screen finishes.
        assertEquals(Arrays.asList("error -10", "success SF1234567890|"), calls);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepPreviewScanCollectsEachConfirmedNumber() throws Exception {
        // Without KEEP_PREVIEW the screen keeps scanning after each result and reports through
        // resultSuccessKeepPreviewCallback on the main thread, type 1 for these bar codes.
        ISCardScanActivity activity = ScanHost.start(new Intent()).get();
        feed(billFrame("SF1234567890"));
        feed(billFrame("SF1234567890"));
        await(2);
        feed(billFrame("YT9876543210"));
        feed(billFrame("YT9876543210"));
        await(3);
        assertEquals(Arrays.asList("error -10", "keep SF1234567890|1 main", "keep YT9876543210|1 main"), calls);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // The screen shows the latest number after "当前识别结果：" and lists each confirmed number
        // followed by two spaces.
        String texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.contains("当前识别结果：YT9876543210"));
        assertTrue(texts, texts.contains("SF1234567890  ") && texts.contains("YT9876543210  "));
    }

    @Test
    public void engineRefusalClosesTheScreen() {
        // Built without ScanHost and with a licence the engine rejects: setup alone reports error
        // -10 and closes the screen, with no frame fed.
        ActivityController<ISCardScanActivity> controller = Robolectric.buildActivity(ISCardScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)
                        .putExtra(ISCardScanActivity.EXTRA_KEY_APP_KEY, "not-a-licence")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("error -10"), calls);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void scanWindowFollowsTheExtras() throws Exception {
        // window mode, 100 dp high, 300 dp from the top, 20 dp from the sides
        ScanHost.start(new Intent().putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_KEEP_PREVIEW, false)
                .putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_BAR, false)
                .putExtra(ISCardScanActivity.EXTRA_KEY_PREVIEW_HEIGHT, 100f)
                .putExtra(ISCardScanActivity.EXTRA_KEY_PREVIEW_MATCH_TOP, 300f)
                .putExtra(ISCardScanActivity.EXTRA_KEY_PREVIEW_MATCH_LEFT, 20f));
        // The OUT code, rows 160 to 200, is expected outside the window set by the extras even
        // after two equal frames; the IN code, rows 330 to 370, is expected inside it.
        feed(picture("OUT0000001", 40, 160, 400));
        feed(picture("OUT0000001", 40, 160, 400));
        feed(picture("IN00000002", 40, 330, 400));
        feed(picture("IN00000002", 40, 330, 400));
        await(2);
        assertEquals(Arrays.asList("error -10", "success IN00000002|"), calls);
    }

    @Test
    public void barModeReadsOnlyCodesOnTheScanLine() throws Exception {
        // the default window: 50 dp high, 180 dp from the top, 60 dp from the sides; the bar is its top line
        byte[] belowTheLine = picture("WIN0000003", 80, 190, 320);
        // belowTheLine spans rows 190 to 230 and x 80 to 400, inside the default window but below
        // its top line; acrossTheLine spans rows 160 to 200 across that line, with x 10 to 470
        // reaching nearer the sides.
        byte[] acrossTheLine = picture("BAR0000004", 10, 160, 460);
        ScanHost.start(new Intent().putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_KEEP_PREVIEW, false));
        for (byte[] frame : Arrays.asList(belowTheLine, belowTheLine, acrossTheLine, acrossTheLine)) {
            feed(frame);
        }
        await(2);
        // Index 1, after the leading error -10: bar mode reads only the code across the line.
        assertEquals("success BAR0000004|", calls.get(1));

        calls.clear();
        // The listener set in @Before stays in place for this second screen, so calls keeps
        // recording; window mode now reads only the code inside the window.
        ScanHost.start(new Intent().putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_KEEP_PREVIEW, false)
                .putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_BAR, false));
        for (byte[] frame : Arrays.asList(acrossTheLine, acrossTheLine, belowTheLine, belowTheLine)) {
            feed(frame);
        }
        await(2);
        assertEquals("success WIN0000003|", calls.get(1));
    }

    @Test
    public void hostGetsThePreviewLayoutAndCamera() {
        ISCardScanActivity activity = ScanHost.start(new Intent()).get();
        assertSame(activity, host);
        // The layout handed over is the first child of the content view and holds the SurfaceView
        // the preview draws to.
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), hostLayout);
        assertNotNull(ScanHost.find(hostLayout, SurfaceView.class));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void closeFlashAndTapControls() {
        ISCardScanActivity activity = ScanHost.start(new Intent().putExtra(ISCardScanActivity.EXTRA_KEY_SHOW_CLOSE, true)).get();
        Camera.Parameters parameters = camera.getParameters();
        // Flash modes off and torch are set on the camera's parameters before any tap on the flash
        // button.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        List<ImageView> buttons = new ArrayList<>();
        for (int i = 0; i < hostLayout.getChildCount(); i++) {
            if (hostLayout.getChildAt(i) instanceof ImageView) {
                buttons.add((ImageView) hostLayout.getChildAt(i));
            }
        }
        assertEquals(2, buttons.size());
        // With EXTRA_KEY_SHOW_CLOSE the layout holds two image buttons, close first and flash
        // second in child order.
        ImageView close = buttons.get(0);
        ImageView flash = buttons.get(1);
        assertNotNull(close.getDrawable());
        Drawable flashOff = flash.getDrawable();
        assertNotNull(flashOff);

        flash.performClick();
        // Each tap switches the flash between torch and off and swaps the button's drawable.
        assertNotSame(flashOff, flash.getDrawable());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        ((View) ScanHost.find(hostLayout, SurfaceView.class).getParent()).performClick();
        // A tap on the SurfaceView's parent asks the camera to autofocus; none was asked before
        // it.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        close.performClick();
        // Closing sets result code 0, Activity.RESULT_CANCELED, and finishes the screen.
        assertEquals(0, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continuousAutofocusSetsTheFocusArea() {
        ActivityController<ISCardScanActivity> controller = Robolectric.buildActivity(ISCardScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)
                        .putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_CONTIUE_AUTOFOCUS, true)).setup();
        // The focus modes and one focus area are set after setup but before showSurface, so the
        // values checked are those in place when the surface appears.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);
        ScanHost.showSurface(controller.get());
        parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        Rect area = parameters.getFocusAreas().get(0).rect;
        // Camera focus areas run from -1000 to 1000 on each axis; the area spans the full width
        // and a band of the height.
        assertTrue(area.toString(), area.left == -1000 && area.right == 1000 && area.top < area.bottom);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsANewOne() throws Exception {
        ActivityController<ISCardScanActivity> controller = ScanHost.start(new Intent());
        Camera first = camera;
        // Pausing releases the camera; resuming opens a different one that previews to the same
        // surface holder, and scanning goes on with it.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertNotSame(first, camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(ScanHost.find(hostLayout, SurfaceView.class).getHolder(), shadowOf(camera).getPreviewDisplay());
        feed(billFrame("SF1234567890"));
        feed(billFrame("SF1234567890"));
        await(2);
        assertEquals("keep SF1234567890|1 main", calls.get(1));
        // while the screen's lock keeps its reader on one frame, more frames come and the screen
        // closes: those that find the queue taken are let go, and the reader still stops
        synchronized (controller.get()) {
            for (int i = 0; i < 3; i++) {
                shadowOf(camera).invokePreviewCallback(billFrame("SF1234567890"));
            }
            controller.pause().stop().destroy();
        }
        // The reader thread is read from the private field previewThread by reflection, so
        // renaming that field breaks this test; it must end within 5 s of the teardown.
        Thread reader = ReflectionHelpers.getField(controller.get(), "previewThread");
        reader.join(5000);
        assertFalse(reader.isAlive());
    }
}
