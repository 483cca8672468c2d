package com.pelrofen.nativelib;

import android.content.Context;

import java.util.Arrays;

public class ExpScanner {
    public final static int MODE_SIMPLE = 0;
    public final static int MODE_NORMAL = 1;
    public final static int MODE_FULL = 2;
    
    public final static int STEP_CUT_BIG_IMAGE = 0; // 切图：切出大图
    public final static int STEP_RECOGNIZE = 1; // 切图：识别
    public final static int STEP_CUT_SMALL_IMAGE = 2; // 切图：切出小图
    
    public final static int IMAGE_FORMAT_JPEG = 0; // jpg图片格式
    public final static int IMAGE_FORMAT_TIFF = 1; // tiff图片格式
    
    /**
     * Shared across all callers, so barcode detection is not safe to run from several threads at
     * once.
     */
    static String sBarCode;
    
    static {
        // Runs once when the class is first used; every native method below depends on this
        // library being loaded.
        System.loadLibrary("ExpScanner");
    }
    
    /**
     * 初始化引擎
     * @param filePath 文件路径
     * @param license 授权文件内容
     */
    public static native int InitEngine(Context context, String filePath, String[] pkgNames, String versionName, byte[] license);
    
    /**
     * 释放
     */
    public native static void Destroy();
    
    /**
     * 对大图检测面单, 找到的条码可通过 getBarCode 取得
     * @param imageData
     * @param width
     * @param height
     * @param quickDetect 是否快速判断有部分面单图像
     * @param firstDetect 是否用初识build找寻条码位置
     * @param fullscreen 是否全屏检测
     * @return 是否找到条码
     */
    public static boolean FindExpressBill(byte[] imageData, int width, int height, boolean quickDetect, int[] findOutRect, boolean firstDetect, boolean fullscreen) {
        String barCode = DetectBarCode(imageData, width, height, quickDetect, findOutRect, firstDetect, fullscreen);
        if (barCode != null) {
            // The barcode is held in a static field until getBarCode reads it, so a second
            // FindExpressBill before that read replaces the first result.
            sBarCode = barCode;
            return true;
        }
        // Reset on failure so getBarCode never returns a code from an earlier, successful frame.
        sBarCode = null;
        return false;
    }
    
    /**
     * Read-once: the stored barcode is cleared, so a second call without a new successful
     * FindExpressBill returns null.
     */
    public static String getBarCode() {
        String barCode = sBarCode;
        sBarCode = null;
        return barCode;
    }
    
    /**
     * 对小图检测面单
     * @param imageData RGB
     * @param width
     * @param height
     * @return 是否检测成功
     */
    public static boolean DetectExpressBillBarCodeAndNumber(byte[] imageData, int width, int height, byte[] outRects) {
        int rectsLen = DetectBarCodeAndNumber(imageData, width, height, outRects);
        // Only a negative native result counts as failure; zero is reported as success.
        if (rectsLen < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * 对小图检测面单
     * @param imageData YUV
     * @param width
     * @param height
     * @param left 认为所在位置的坐标
     * @param top
     * @param right
     * @param bottom
     * @param fullDetect 强制全部检测
     * @return 是否检测成功
     */
    public static boolean DetectExpressBillBarCodeAndNumberROI(byte[] imageData, int width, int height, 
            int left, int top, int right, int bottom, byte[] outRects, int fullDetect) {
        // Same rule as the RGB variant: success unless the native call returns a negative value.
        int rectsLen = DetectBarCodeAndNumberROI(imageData, width, height, left, top, right, bottom, outRects, fullDetect);
        if (rectsLen < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * @param imageData RGB
     * @param width
     * @param height
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param outRects
     * @param fullDetect
     * @return 是否检测成功
     */
    public static boolean DetectExpressBillBarCodeAndNumberROIBtw(byte[] imageData, int width, int height, 
            int left, int top, int right, int bottom, byte[] outRects, int fullDetect) {
        // Success unless the native call returns a negative value.
        int rectsLen = DetectBarCodeAndNumberROIBtw(imageData, width, height, left, top, right, bottom, outRects, fullDetect);
        if (rectsLen < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * 识别
     * @param barCode
     * @param version
     * @return
     */
    public native static int RecognizeSelect(String barCode, byte[] version);
    
    
    /**
     * 进度回调接口
     *
     */
    public interface CallBack {
          void onProgress(int progress, String[] names, byte[] images);
    }
    
    /**
     * Set and cleared only by RecognizeImage; read by ProgressCallback.
     */
    static CallBack sCallBack;
    
    /**
     * @param imageData RGB
     * @param width RGB的width
     * @param height RGB的height
     * @param savePath jpeg存放路径
     * @param imageFormat 0: jpeg, 1: tiff
     * @param mode 模式
     */
    private native static int ProcessImage(byte[] imageData, int width, int height, String savePath, int imageFormat, int mode);
    
    /**
     * 分步骤切图，回调保存在静态字段中，应该为单线程
     * @param imageData RGB
     * @param width RGB的width
     * @param height RGB的height
     * @param savePath jpeg存放路径
     * @param imageFormat 0: jpeg, 1: tiff
     * @param mode 模式
     * @param cb 回调
     */
    public static int RecognizeImage(byte[] imageData, int width, int height, String savePath, int imageFormat, int mode, CallBack cb) {
        // The callback lives in a static field for the duration of the native call, so only one
        // RecognizeImage may run at a time; a concurrent call would overwrite sCallBack and the
        // other caller's progress would go to the wrong listener.
        sCallBack = cb;
        int ret = ProcessImage(imageData, width, height, savePath, imageFormat, mode);
        // Cleared after the native call returns so that later ProgressCallback invocations outside
        // a RecognizeImage call are dropped instead of reaching a stale listener. If ProcessImage
        // throws, this line is skipped and the field keeps the old callback.
        sCallBack = null;
        return ret;
    }
    
    /**
     * 进度回调, 由native层调用
     * @param progress 进度
     * @param names
     * @param images
     * @return 0
     */
    public static int ProgressCallback(int progress, String[] names, byte[] images) {
        System.out.println("ProgressCallback " + progress + " " + Arrays.toString(names));
        if (sCallBack != null) {
            sCallBack.onProgress(progress, names, images);
        }
        return 0;
    }
    
    /**
     * 获取边界
     * @param currIndex
     * @param type
     * @param outCoord 边界
     */
    public native static int GetBarPos(int currIndex, int type, int[] outCoord);
    
    /**
     * 设置边界
     * @param currIndex
     * @param type
     * @param a
     * @param b
     * @param c
     * @param d
     */
    public native static int SetBarPos(int currIndex, int type, int a, int b, int c, int d);
    
	private native static String DetectBarCode(byte[] imageData, int width, int height, boolean quickDetect, int[] findOutRect, boolean firstDetect, boolean fullscreen);
    private native static int DetectBarCodeAndNumber(byte[] imageData, int width, int height, byte[] outRects);
    private native static int DetectBarCodeAndNumberROI(byte[] imageData, int width, int height, int left, int top, int right, int bottom, byte[] outRects, int fullDetect);
    private native static int DetectBarCodeAndNumberROIBtw(byte[] imageData, int width, int height, int left, int top, int right, int bottom, byte[] outRects, int fullDetect);
    
	public native static String GetVersion();
	
	/**
	 * 只识别QR码
	 */
    public native static String DetectQRCode(byte[] imageData, int width, int height);
    
    public native static int RotateYUV180(byte[] datas, int width, int height);

    public native static int RotateRGB180(byte[] datas, int width, int height);
    
    public native static String Get_Extract_Number_Version_Id();
    
    public native static byte[] DecodeJpegToGray(byte[] jpegData);
    
    public native static int EncodeToJpeg(byte[] grayData, int width, int height, String path, int quality);
}
