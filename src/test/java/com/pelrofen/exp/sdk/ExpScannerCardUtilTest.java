/*
 * Drives ExpScannerCardUtil under Robolectric with pictures that Pictures draws: bar codes and QR
 * codes placed at known spots in a 480x640 portrait picture, then saved as image files or turned
 * into NV21 camera frames. Each recognition call reports to a Recorder, so a test compares the
 * exact sequence of results and error codes it received. The recognize methods that return text
 * are checked together with getRecognizeType, which keeps state across calls on the one util
 * instance.
 */
package com.pelrofen.exp.sdk;

import static com.pelrofen.exp.sdk.Pictures.blank;
import static com.pelrofen.exp.sdk.Pictures.code128;
import static com.pelrofen.exp.sdk.Pictures.draw;
import static com.pelrofen.exp.sdk.Pictures.frame;
import static com.pelrofen.exp.sdk.Pictures.qr;
import static com.pelrofen.exp.sdk.Pictures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.zxing.common.BitMatrix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpScannerCardUtilTest {

    /**
     * Portrait size of every picture and frame here; Pictures.frame turns it into a 640x480
     * landscape frame, so calls that take the landscape size pass H, W.
     */
    private static final int W = 480;
    private static final int H = 640;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One instance for every call of a test, so getRecognizeType sees the type left by the
     * previous recognize call.
     */
    private final ExpScannerCardUtil util = new ExpScannerCardUtil();

    /** Records what a listener receives, one entry a call. */
    static class Recorder implements IRecogStatusListener, IRecogBarAndPhoneListener {
        final List<String> calls = new ArrayList<>();

        public void onRecognizeExp(String result, int type) {
            calls.add(result + "|" + type);
        }

        public void onRecognizeExpAndPhone(String number, String phone) {
            // A null phone would show as "null"; an empty one leaves nothing after the bar, as in
            // "YT9876543210|".
            calls.add(number + "|" + phone);
        }

        public void onRecognizeError(int code) {
            calls.add("error " + code);
        }
    }

    @Test
    public void engineStartHandsBackTheLicenceRefusal() {
        Application application = RuntimeEnvironment.getApplication();
        // With a key the engine does not accept, both start calls give back a nonzero code instead
        // of 0.
        assertNotEquals(0, util.initExpRecognizer(application, "any-key"));
        assertNotEquals(0, util.initRecognizer(application, "any-key"));
        util.releaseExpRecognizer();
    }

    @Test
    public void recognizeExpSelectReadsTheNumberInAnImageFile() throws Exception {
        Recorder recorder = new Recorder();
        // Code 128 of 400x120 at (40, 200), rows 200 to 320; a bar code read by recognizeExpSelect
        // reports type 1, a QR code type 2.
        byte[] picture = draw(blank(W, H), W, code128("SF1234567890", 400, 120), 40, 200);
        util.recognizeExpSelect(save(picture, W, H, "png", folder.newFile("bill.png")).getPath(), recorder);
        byte[] qrPicture = draw(blank(W, H), W, qr("13800138000", 300), 90, 170);
        util.recognizeExpSelect(save(qrPicture, W, H, "jpeg", folder.newFile("qr.jpg")).getPath(), recorder);
        // A path with no file behind it, and a picture without any code, both end in
        // onRecognizeError(-1); the null listener two calls on must not throw and adds no entry.
        util.recognizeExpSelect(new File(folder.getRoot(), "missing.png").getPath(), recorder);
        util.recognizeExpSelect(save(blank(W, H), W, H, "png", folder.newFile("blank.png")).getPath(), recorder);
        util.recognizeExpSelect(new File(folder.getRoot(), "bill.png").getPath(), null);
        assertEquals(Arrays.asList("SF1234567890|1", "13800138000|2", "error -1", "error -1"), recorder.calls);
    }

    /** A portrait frame with the code at (left, top), read through a 400x120 window at (40, 200) of a screen of its size. */
    private List<String> expAndBar(BitMatrix code, int left, int top, boolean btw) {
        Recorder recorder = new Recorder();
        // Pictures.frame takes the portrait size and gives the 640x480 NV21 frame, yet
        // recognizeExpAndBar is handed the portrait size W x H, with a screen of that same size,
        // so the window needs no scaling.
        byte[] nv21 = frame(draw(blank(W, H), W, code, left, top), W, H);
        util.recognizeExpAndBar(nv21, W, H, W, H, 400, 120, 40, 200, btw, recorder);
        return recorder.calls;
    }

    @Test
    public void recognizeExpAndBarSplitsNumberAndPhone() {
        assertEquals(Arrays.asList("YT9876543210|"), expAndBar(code128("YT9876543210", 360, 80), 60, 220, false));
        // With btw true a QR holding only a phone gives an empty number and that phone; in the
        // next two the number line goes to number and the rest goes to phone exactly as the
        // expected strings show, trailing space included.
        assertEquals(Arrays.asList("|13800138000"), expAndBar(qr("13800138000", 110), 185, 205, true));
        assertEquals(Arrays.asList("YT9876543210|13800138000"), expAndBar(qr("13800138000\nYT9876543210", 110), 185, 205, false));
        assertEquals(Arrays.asList("YT9876543210|Zhang 13800138000 "),
                expAndBar(qr("Zhang\n13800138000\nYT9876543210", 110), 185, 205, false));
    }

    @Test
    public void recognizeExpAndBarReadsOnlyInsideTheScreenWindow() {
        // The same code drawn at row 400 lies below the window's rows 200 to 320, so nothing is
        // read.
        assertEquals(Arrays.asList("error -1"), expAndBar(code128("YT9876543210", 360, 80), 60, 400, false));
        Recorder recorder = new Recorder();
        // a landscape frame, or a window taller than wide, is refused
        util.recognizeExpAndBar(new byte[W * H * 3 / 2], H, W, H, W, 400, 120, 40, 200, false, recorder);
        util.recognizeExpAndBar(new byte[W * H * 3 / 2], W, H, W, H, 120, 400, 40, 200, false, recorder);
        // A null listener gets nothing and must not throw, so only the two refusals above are
        // recorded.
        util.recognizeExpAndBar(new byte[W * H * 3 / 2], W, H, W, H, 400, 120, 40, 200, false, null);
        assertEquals(Arrays.asList("error -1", "error -1"), recorder.calls);
        // a 960x1024 screen, of another shape than the frame: the window's top and height scale by 640/1024
        Recorder scaled = new Recorder();
        byte[] low = frame(draw(blank(W, H), W, code128("YT9876543210", 360, 50), 60, 445), W, H);
        // Top 320 and height 480 on the 1024-high screen map to 320*640/1024 = 200 and
        // 480*640/1024 = 300, so frame rows 200 to 500, which hold the code drawn at rows 445 to
        // 495.
        util.recognizeExpAndBar(low, W, H, 960, 1024, 800, 480, 80, 320, false, scaled);
        assertEquals(Arrays.asList("YT9876543210|"), scaled.calls);
    }

    @Test
    public void detectQRCodeReadsRgbaPixels() {
        Recorder recorder = new Recorder();
        byte[] gray = draw(blank(300, 300), 300, qr("https://example.invalid/t/42", 260), 20, 20);
        // RGBA bytes with alpha 0xFF; a QR read through DetectQRCode reports type 0, while the bar
        // code picture on the next call gives error -1.
        util.DetectQRCode(Pictures.color(gray, 4), 300, 300, recorder);
        byte[] bill = draw(blank(W, H), W, code128("SF1234567890", 400, 120), 40, 200);
        util.DetectQRCode(Pictures.color(bill, 4), W, H, recorder);
        assertEquals(Arrays.asList("https://example.invalid/t/42|0", "error -1"), recorder.calls);
    }

    @Test
    public void decodeJpegToGrayGivesOneByteAPixel() throws Exception {
        byte[] gray = draw(blank(64, 48), 64, code128("A1", 60, 20), 2, 10);
        File jpeg = save(gray, 64, 48, "jpeg", folder.newFile("g.jpg"));
        byte[] decoded = util.DecodeJpegToGray(Files.readAllBytes(jpeg.toPath()));
        assertEquals(64 * 48, decoded.length);
        // JPEG is lossy, so the white corner pixel need only be within 8 of 255; bytes that are no
        // JPEG give null.
        assertEquals(0xFF, decoded[0] & 0xFF, 8);
        assertNull(util.DecodeJpegToGray(new byte[]{1, 2, 3}));
    }

    @Test
    public void getRecognizeTypeKeepsTheLastSuccess() {
        // Pictures.frame puts portrait (x, y) at landscape column y and row 479 - x, so this QR at
        // portrait (140, 100), 200 wide, covers columns 100 to 300 and rows 139 to 339, inside the
        // rectangle {80, 120, 320, 360} used below.
        byte[] qrFrame = frame(draw(blank(W, H), W, qr("13800138000", 200), 140, 100), W, H);
        // The bill covers portrait rows 200 to 320, so frame columns 200 to 320: the one-column
        // rectangle at x 260 crosses it, the one at 400 to 600 misses it.
        byte[] billFrame = frame(draw(blank(W, H), W, code128("SF1234567890", 400, 120), 40, 200), W, H);
        // frame rectangles {left, top, right, bottom} in the 640x480 landscape frame
        assertEquals("13800138000", util.recognizeBill(qrFrame, H, W, new int[]{80, 120, 320, 360}));
        // A QR success sets the type to 2, a bar code success to 1.
        assertEquals(2, util.getRecognizeType());
        assertEquals("SF1234567890", util.recognizeBillBtw(billFrame, H, W, new int[]{260, 0, 261, W}));
        assertEquals(1, util.getRecognizeType());
        // A call that finds nothing, or gets a rectangle of only three values, returns null and
        // leaves the last type, 1, in place.
        assertNull(util.recognizeBill(qrFrame, H, W, new int[]{400, 0, 600, W}));
        assertNull(util.recognizeBillBtw(billFrame, H, W, new int[]{260, 0, 261}));
        assertEquals(1, util.getRecognizeType());
    }
}
