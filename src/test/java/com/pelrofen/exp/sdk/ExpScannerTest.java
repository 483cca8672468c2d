/*
 * Calls the static ExpScanner entry points directly, the way a host app does, on BILL: a 480x320
 * gray picture with a Code 128 of 400x120 at (40, 100). It checks the bill finder with its
 * one-shot bar code, the detectors that fill a result buffer from RGB data and from NV21 frames
 * cut to a region, and the progress callback of RecognizeImage, which ExpScanner holds only while
 * that call runs.
 */
package com.pelrofen.exp.sdk;

import static com.pelrofen.exp.sdk.Pictures.blank;
import static com.pelrofen.exp.sdk.Pictures.code128;
import static com.pelrofen.exp.sdk.Pictures.draw;
import static com.pelrofen.exp.sdk.Pictures.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrofen.nativelib.ExpScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ExpScanner's public calls, as a host app makes them, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExpScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] BILL = draw(blank(480, 320), 480, code128("ZT2024000123", 400, 120), 40, 100);

    private static String text(byte[] buffer) {
        // The number sits at the start of the result buffer; trim drops the zero bytes after it,
        // since String.trim removes every char up to the space.
        return new String(buffer, 0, 60).trim();
    }

    @Test
    public void findExpressBillKeepsTheCodeForOneRead() {
        int[] rect = new int[4];
        assertTrue(ExpScanner.FindExpressBill(BILL, 480, 320, false, rect, true, true));
        // The found rectangle must lie inside the drawn code, columns 40 to 440 and rows 100 to
        // 220.
        assertTrue(rect[0] >= 40 && rect[0] < rect[2] && rect[2] <= 440 && rect[1] >= 100 && rect[3] <= 220);
        assertEquals("ZT2024000123", ExpScanner.getBarCode());
        // getBarCode hands the code out once; the next call, and one after a failed find, give
        // null, and a null rectangle is accepted as well.
        assertNull(ExpScanner.getBarCode());

        assertTrue(ExpScanner.FindExpressBill(BILL, 480, 320, false, null, true, true));
        assertFalse(ExpScanner.FindExpressBill(blank(480, 320), 480, 320, false, rect, true, true));
        assertNull(ExpScanner.getBarCode());
    }

    @Test
    public void detectExpressBillFillsTheResultBuffer() {
        byte[] out = new byte[200];
        // Pictures.color repeats each gray value three times, giving RGB data of the same picture;
        // after a read the 200-byte buffer's last byte must be 1.
        assertTrue(ExpScanner.DetectExpressBillBarCodeAndNumber(Pictures.color(BILL, 3), 480, 320, out));
        assertEquals("ZT2024000123", text(out));
        assertEquals(1, out[199]);
        assertFalse(ExpScanner.DetectExpressBillBarCodeAndNumber(Pictures.color(blank(480, 320), 3), 480, 320, new byte[200]));

        // the 480x320 portrait picture as a 320x480 landscape frame; the bill lies in x 100..220
        byte[] nv21 = frame(BILL, 480, 320);
        out = new byte[200];
        // The frame is 320 wide; this region starts at x 90 and is 140 wide, covering the bill's
        // 100 to 220, the Btw call reads the one column at x 160, and the region from x 240 misses
        // the bill.
        assertTrue(ExpScanner.DetectExpressBillBarCodeAndNumberROI(nv21, 320, 480, 90, 0, 140, 480, out, 0));
        assertEquals("ZT2024000123", text(out));
        out = new byte[200];
        assertTrue(ExpScanner.DetectExpressBillBarCodeAndNumberROIBtw(nv21, 320, 480, 160, 0, 1, 480, out, 0));
        assertEquals("ZT2024000123", text(out));
        assertFalse(ExpScanner.DetectExpressBillBarCodeAndNumberROI(nv21, 320, 480, 240, 0, 80, 480, new byte[200], 0));
    }

    @Test
    public void recognizeImageHandsTheSavedImageToItsCallBack() throws Exception {
        List<String> steps = new ArrayList<>();
        List<byte[]> images = new ArrayList<>();
        // Records each step with its names and keeps the image bytes, so they can be compared with
        // the file on disk.
        ExpScanner.CallBack callBack = (progress, names, data) -> {
            steps.add(progress + " " + String.join(",", names));
            images.add(data);
        };
        File saved = new File(folder.getRoot(), "cut.jpg");
        assertEquals(0, ExpScanner.RecognizeImage(Pictures.color(BILL, 3), 480, 320, saved.getPath(),
                ExpScanner.IMAGE_FORMAT_JPEG, ExpScanner.MODE_NORMAL, callBack));
        assertEquals(1, steps.size());
        // One step only, the big-image cut, naming the path RecognizeImage saved to and carrying
        // the very bytes of that file.
        assertEquals(ExpScanner.STEP_CUT_BIG_IMAGE + " " + saved.getPath(), steps.get(0));
        assertArrayEquals(Files.readAllBytes(saved.toPath()), images.get(0));

        // the callback is cleared when RecognizeImage returns
        ExpScanner.ProgressCallback(ExpScanner.STEP_RECOGNIZE, new String[]{"late"}, new byte[0]);
        assertEquals(1, steps.size());
    }
}
