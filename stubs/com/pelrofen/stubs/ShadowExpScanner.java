/*
 * Stand-in for the native engine libExpScanner, which is not part of the sources and can't be had.
 * A Robolectric shadow of ExpScanner, registered only in the tests' robolectric.properties. It reads
 * barcodes and QR codes with ZXing and image files with javax.imageio; it reads no printed text and
 * knows no courier, and its licence check refuses every key.
 */
package com.pelrofen.stubs;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.pelrofen.nativelib.ExpScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(ExpScanner.class)
public class ShadowExpScanner {

    /** The engine's code for a licence it does not accept. */
    static final int LICENSE_REFUSED = -10;
    private static final String VERSION = "ExpScanner stand-in 1.0 (stubs/, no native engine)";

    /** Bar positions stored by SetBarPos, keyed by "currIndex/type". */
    private static final Map<String, int[]> barPositions = new HashMap<>();

    @Resetter
    public static void reset() {
        barPositions.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    /** Stands in for the engine's licence check: refuses whatever the key. */
    @Implementation
    protected static int InitEngine(Context context, String filePath, String[] pkgNames, String versionName, byte[] license) {
        return LICENSE_REFUSED;
    }

    /** Nothing to free. */
    @Implementation
    protected static void Destroy() {
    }

    @Implementation
    protected static String DetectBarCode(byte[] imageData, int width, int height, boolean quickDetect,
            int[] findOutRect, boolean firstDetect, boolean fullscreen) {
        Result result = read(imageData, width, height, false);
        if (result == null) {
            return null;
        }
        if (findOutRect != null && findOutRect.length >= 4) {
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
            for (ResultPoint point : result.getResultPoints()) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            findOutRect[0] = (int) left;
            findOutRect[1] = (int) top;
            findOutRect[2] = (int) right;
            findOutRect[3] = (int) bottom;
        }
        return result.getText();
    }

    /** imageData: RGB, 3 bytes a pixel, the whole image. */
    @Implementation
    protected static int DetectBarCodeAndNumber(byte[] imageData, int width, int height, byte[] outRects) {
        return fill(read(toGray(imageData, width, height, 3), width, height, false), outRects, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int DetectBarCodeAndNumberROI(byte[] imageData, int width, int height, int left, int top,
            int right, int bottom, byte[] outRects, int fullDetect) {
        return fill(readRegion(imageData, width, height, left, top, right, bottom), outRects, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int DetectBarCodeAndNumberROIBtw(byte[] imageData, int width, int height, int left, int top,
            int right, int bottom, byte[] outRects, int fullDetect) {
        return fill(readRegion(imageData, width, height, left, top, right, bottom), outRects, StandardCharsets.UTF_8);
    }

    /** Reads the image file at path; the text goes in GB2312 bytes. */
    @Implementation
    protected static int RecognizeSelect(String path, byte[] out) {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException e) {
            return -1;
        }
        if (image == null) {
            return -1;
        }
        return fill(read(toGray(image), image.getWidth(), image.getHeight(), false), out, Charset.forName("GB2312"));
    }

    /** imageData: 4 bytes a pixel in R, G, B, A order; QR codes only. */
    @Implementation
    protected static String DetectQRCode(byte[] imageData, int width, int height) {
        Result result = read(toGray(imageData, width, height, 4), width, height, true);
        return result == null ? null : result.getText();
    }

    @Implementation
    protected static byte[] DecodeJpegToGray(byte[] jpegData) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpegData));
            return image == null ? null : toGray(image);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static int EncodeToJpeg(byte[] grayData, int width, int height, String path, int quality) {
        if (width <= 0 || height <= 0 || grayData == null || grayData.length < width * height) {
            return -1;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, grayData);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(new File(path))) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            writer.dispose();
        }
    }

    /** Half a turn in place: the gray plane reversed, and the VU pairs reversed as pairs. */
    @Implementation
    protected static int RotateYUV180(byte[] datas, int width, int height) {
        int frame = width * height;
        if (width <= 0 || height <= 0 || datas == null || datas.length < frame + frame / 2) {
            return -1;
        }
        reverse(datas, 0, frame, 1);
        reverse(datas, frame, frame / 2, 2);
        return 0;
    }

    /** Half a turn in place: the pixels reversed, datas.length / (width * height) bytes a pixel. */
    @Implementation
    protected static int RotateRGB180(byte[] datas, int width, int height) {
        int pixels = width * height;
        if (width <= 0 || height <= 0 || datas == null || datas.length < pixels) {
            return -1;
        }
        int bytesPerPixel = datas.length / pixels;
        reverse(datas, 0, pixels * bytesPerPixel, bytesPerPixel);
        return 0;
    }

    /**
     * Stands in for the engine's image cutting: saves the RGB image to savePath and reports the
     * saved file once as the big image.
     */
    @Implementation
    protected static int ProcessImage(byte[] imageData, int width, int height, String savePath, int imageFormat, int mode) {
        if (width <= 0 || height <= 0 || imageData == null || imageData.length < width * height * 3) {
            return -1;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, (imageData[3 * i] & 0xFF) << 16
                    | (imageData[3 * i + 1] & 0xFF) << 8 | (imageData[3 * i + 2] & 0xFF));
        }
        String format = imageFormat == ExpScanner.IMAGE_FORMAT_TIFF ? "tiff" : "jpeg";
        byte[] saved;
        try {
            File file = new File(savePath);
            if (!ImageIO.write(image, format, file)) {
                return -1;
            }
            saved = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return -1;
        }
        ExpScanner.ProgressCallback(ExpScanner.STEP_CUT_BIG_IMAGE, new String[]{savePath}, saved);
        return 0;
    }

    @Implementation
    protected static int SetBarPos(int currIndex, int type, int a, int b, int c, int d) {
        barPositions.put(currIndex + "/" + type, new int[]{a, b, c, d});
        return 0;
    }

    @Implementation
    protected static int GetBarPos(int currIndex, int type, int[] outCoord) {
        int[] position = barPositions.get(currIndex + "/" + type);
        if (position == null) {
            return -1;
        }
        System.arraycopy(position, 0, outCoord, 0, Math.min(4, outCoord.length));
        return 0;
    }

    @Implementation
    protected static String GetVersion() {
        return VERSION;
    }

    @Implementation
    protected static String Get_Extract_Number_Version_Id() {
        return VERSION;
    }

    /**
     * Reads the region (left, top, width, height) of an NV21 frame, clamped to the frame. The
     * region is read as it is and turned a quarter; one or two pixels wide or high, it is a scan line.
     */
    private static Result readRegion(byte[] nv21, int width, int height, int left, int top, int regionWidth, int regionHeight) {
        left = Math.max(0, Math.min(left, width));
        top = Math.max(0, Math.min(top, height));
        regionWidth = Math.min(regionWidth, width - left);
        regionHeight = Math.min(regionHeight, height - top);
        if (regionWidth <= 0 || regionHeight <= 0) {
            return null;
        }
        if (regionWidth <= 2 || regionHeight <= 2) {
            boolean column = regionWidth <= 2;
            int length = column ? regionHeight : regionWidth;
            byte[] line = new byte[length];
            for (int i = 0; i < length; i++) {
                line[i] = column ? nv21[(top + i) * width + left + regionWidth / 2]
                        : nv21[(top + regionHeight / 2) * width + left + i];
            }
            try {
                return new MultiFormatOneDReader(hints(false)).decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(line, length, 1, 0, 0, length, 1, false))), hints(false));
            } catch (ReaderException e) {
                return null;
            }
        }
        byte[] region = new byte[regionWidth * regionHeight];
        for (int y = 0; y < regionHeight; y++) {
            System.arraycopy(nv21, (top + y) * width + left, region, y * regionWidth, regionWidth);
        }
        return read(region, regionWidth, regionHeight, false);
    }

    /** Decodes a gray image as it is, then turned a quarter; null when nothing is found. */
    private static Result read(byte[] gray, int width, int height, boolean qrOnly) {
        if (gray == null || width <= 0 || height <= 0 || gray.length < width * height) {
            return null;
        }
        Result result = decode(gray, width, height, qrOnly);
        if (result != null) {
            return result;
        }
        // turned a quarter: the turned image's (x, y) is the original's (y, height - 1 - x)
        byte[] turned = new byte[width * height];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                turned[y * height + x] = gray[(height - 1 - x) * width + y];
            }
        }
        result = decode(turned, height, width, qrOnly);
        if (result == null) {
            return null;
        }
        ResultPoint[] points = result.getResultPoints();
        for (int i = 0; i < points.length; i++) {
            points[i] = new ResultPoint(points[i].getY(), height - 1 - points[i].getX());
        }
        return result;
    }

    private static Result decode(byte[] gray, int width, int height, boolean qrOnly) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false))), hints(qrOnly));
        } catch (ReaderException e) {
            return null;
        }
    }

    private static Map<DecodeHintType, Object> hints(boolean qrOnly) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (qrOnly) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        return hints;
    }

    /**
     * Writes the result into the engine's buffer: the text in bytes 0..59 (cut at 60, zero after
     * it), byte 199 the type (0 for a QR code, 1 for a barcode). Returns the text's length, or -1.
     */
    private static int fill(Result result, byte[] out, Charset charset) {
        if (result == null) {
            return -1;
        }
        byte[] text = result.getText().getBytes(charset);
        int length = Math.min(text.length, 60);
        Arrays.fill(out, 0, 60, (byte) 0);
        System.arraycopy(text, 0, out, 0, length);
        out[199] = (byte) (result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? 0 : 1);
        return length;
    }

    /** Gray values of pixels of bytesPerPixel bytes in R, G, B order. */
    private static byte[] toGray(byte[] data, int width, int height, int bytesPerPixel) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * bytesPerPixel) {
            return null;
        }
        byte[] gray = new byte[width * height];
        for (int i = 0; i < gray.length; i++) {
            int p = i * bytesPerPixel;
            gray[i] = (byte) (((data[p] & 0xFF) * 299 + (data[p + 1] & 0xFF) * 587 + (data[p + 2] & 0xFF) * 114) / 1000);
        }
        return gray;
    }

    private static byte[] toGray(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] rgb = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getRGB(x, y);
                int p = (y * width + x) * 3;
                rgb[p] = (byte) (pixel >> 16);
                rgb[p + 1] = (byte) (pixel >> 8);
                rgb[p + 2] = (byte) pixel;
            }
        }
        return toGray(rgb, width, height, 3);
    }

    /** Reverses the order of the units of unit bytes in data[from, from + length). */
    private static void reverse(byte[] data, int from, int length, int unit) {
        for (int i = from, j = from + length - unit; i < j; i += unit, j -= unit) {
            for (int k = 0; k < unit; k++) {
                byte b = data[i + k];
                data[i + k] = data[j + k];
                data[j + k] = b;
            }
        }
    }
}
