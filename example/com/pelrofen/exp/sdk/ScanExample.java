package com.pelrofen.exp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * A host app under Robolectric: scans the picture named by -Dpicture=FILE with the scan screen in
 * single-result mode, then with ExpScannerCardUtil.recognizeExpSelect, and prints what each reports.
 * Not a test: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    private Camera camera;
    /**
     * Set from the listener and read by the feeding loop, so it is volatile to make the write
     * visible to this thread.
     */
    private volatile boolean done;

    @Test
    public void scan() throws Exception {
        String path = System.getProperty("picture");
        // ImageIO.read gives null for a file no installed reader understands, and the lines below
        // then throw.
        BufferedImage picture = ImageIO.read(new File(path));

        // The phone is held upright over the picture, the waybill across the screen's scan line
        // (180 dp from the top by default): a 480x640 view of it, as the camera's 640x480 frames.
        BufferedImage view = new BufferedImage(480, 640, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = view.createGraphics();
        // Fills the view in the Graphics2D default colour, white, so the space around the picture
        // reads as blank paper.
        g.fillRect(0, 0, 480, 640);
        // Keeps the picture's shape at 480 wide: a 1000x500 picture becomes 240 high and is drawn
        // from row 180 - 120 = 60.
        int height = picture.getHeight() * 480 / picture.getWidth();
        g.drawImage(picture, 0, 180 - height / 2, 480, height, null);
        g.dispose();
        byte[] gray = new byte[480 * 640];
        view.getRaster().getDataElements(0, 0, 480, 640, gray);
        // Turns the upright 480x640 view into the landscape NV21 frame the back camera hands over.
        byte[] frame = Pictures.frame(gray, 480, 640);

        ScanHost.registerBackCamera();
        ISCardScanActivity.setListener(new ISCardScanActivity.OnCardResultListener() {
            public void resultSuccessCallback(String number, String detail) {
                System.out.println("scan screen: number " + number + ", phone " + detail);
                done = true;
            }

            public void resultSuccessKeepPreviewCallback(String number, String detail, int type) {
                System.out.println("scan screen: number " + number + ", type " + type);
            }

            public void updatePreviewUICallBack(Activity context, RelativeLayout relativeLayout, Camera camera) {
                // The screen hands over its camera here, and feed needs it.
                ScanExample.this.camera = camera;
            }

            public void resultErrorCallBack(int code) {
                System.out.println("scan screen: error " + code);
            }
        });
        ScanHost.start(new Intent()
                .putExtra(ISCardScanActivity.EXTRA_KEY_APP_KEY, System.getProperty("appKey", "demo-key"))
                .putExtra(ISCardScanActivity.EXTRA_KEY_BOOL_KEEP_PREVIEW, false));
        // Up to 10 frames 100 ms apart, idling the main looper so results posted there reach the
        // listener. Single-result mode needs two equal frames, so at least two are fed.
        for (int i = 0; i < 10 && !done; i++) {
            ScanHost.feed(camera, frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done) {
            System.out.println("scan screen: no number in 10 frames");
        }

        new ExpScannerCardUtil().recognizeExpSelect(path, new IRecogStatusListener() {
            public void onRecognizeExp(String result, int type) {
                System.out.println("recognizeExpSelect: number " + result + ", type " + type);
            }

            public void onRecognizeError(int code) {
                System.out.println("recognizeExpSelect: error " + code);
            }
        });
    }
}
