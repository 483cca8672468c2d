package com.pelrofen.exp.sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Gray pictures with codes drawn by ZXing's writers, and the camera frames a phone makes of them. */
public final class Pictures {

    private Pictures() {
    }

    public static byte[] blank(int width, int height) {
        byte[] gray = new byte[width * height];
        // 0xFF is white, the paper.
        Arrays.fill(gray, (byte) 0xFF);
        return gray;
    }

    public static BitMatrix code128(String text, int width, int height) {
        return new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height);
    }

    public static BitMatrix qr(String text, int size) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Draws the code's black modules into a gray picture of the given width, at (left, top). */
    public static byte[] draw(byte[] gray, int width, BitMatrix code, int left, int top) {
        // No clipping: a code past the right edge wraps into the next row, and one past the bottom
        // throws.
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    gray[(top + y) * width + left + x] = 0;
                }
            }
        }
        return gray;
    }

    /**
     * The NV21 frame that a back camera (sensor orientation 90) of a phone held upright gives of a
     * portrait picture: the picture turned a quarter into landscape, its gray as the Y plane,
     * chroma 128.
     */
    public static byte[] frame(byte[] portrait, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        // The chroma plane, width * height / 2 bytes, is set to neutral 128 so the frame stays
        // gray.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The landscape frame is height wide and width high. Portrait (x, y) goes to row
                // width-1-x, column y, so in 480x640 the point (0, 0) lands at index 479 * 640.
                nv21[(width - 1 - x) * height + y] = portrait[y * width + x];
            }
        }
        return nv21;
    }

    /** Repeats each gray value bytesPerPixel times (RGB, or RGBA with the alpha at the gray too). */
    public static byte[] color(byte[] gray, int bytesPerPixel) {
        byte[] data = new byte[gray.length * bytesPerPixel];
        for (int i = 0; i < data.length; i++) {
            // Every fourth byte of RGBA is set to 0xFF, opaque, so gray 0x40 becomes 40 40 40 FF.
            data[i] = bytesPerPixel == 4 && i % 4 == 3 ? (byte) 0xFF : gray[i / bytesPerPixel];
        }
        return data;
    }

    public static File save(byte[] gray, int width, int height, String format, File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        // gray must hold exactly width * height bytes.
        image.getRaster().setDataElements(0, 0, width, height, gray);
        ImageIO.write(image, format, file);
        return file;
    }
}
