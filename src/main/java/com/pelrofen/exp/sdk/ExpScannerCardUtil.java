/*
 * Wraps the native ExpScanner engine to read tracking numbers from a JPEG file, a camera frame or
 * a region of a frame, and turns its results into listener callbacks or return values. Each
 * recognize method allocates a fresh 200-byte buffer for the native call to fill: the first 60
 * bytes hold the text and byte 199 holds a type code, with 2 used when that byte is zero.
 * recognizeBill and recognizeBillBtw also store the type in recognizeType, so after a non-null
 * result a caller reads it with getRecognizeType. Init and release go through the base class on a
 * shared static instance.
 */
package com.pelrofen.exp.sdk;

import android.app.Application;
import android.util.Log;

import com.pelrofen.exp.sdk.key.ISBaseSDK;
import com.pelrofen.nativelib.ExpScanner;

import java.io.UnsupportedEncodingException;

public class ExpScannerCardUtil extends ISBaseSDK {

    /**
     * Shared object that initExpRecognizer and releaseExpRecognizer act on; they do not touch the
     * receiver's own base-class state.
     */
    private static ExpScannerCardUtil instance = new ExpScannerCardUtil();
    /**
     * Type from the last non-empty result of recognizeBill or recognizeBillBtw; it stays 0 until
     * one succeeds and keeps its old value on failures.
     */
    private int recognizeType = 0;

    public byte[] DecodeJpegToGray(byte[] jpegData) {
        return ExpScanner.DecodeJpegToGray(jpegData);
    }

    /**
     * A non-null native result is reported with type 0 and a null one as error -1; the listener
     * runs on the calling thread and must not be null.
     */
    public void DetectQRCode(byte[] inRGB32, int width, int height,IRecogStatusListener listener ) {
        String result = null;
        if( (result =  ExpScanner.DetectQRCode(inRGB32,width,height) )!= null){
            listener.onRecognizeExp(result,0);
        }else{
            listener.onRecognizeError(-1);
        }
    }

    public void releaseExpRecognizer() {
        instance.releaseRecognizer();
    }

    /**
     * 初始化扫描
     * @param appKey 授权 key
     */
    public int initExpRecognizer(Application application, String appKey) {
        // Returns the base class's code unchanged; the scan activity treats any nonzero value as
        // failure.
        return instance.initRecognizer(application, appKey);
    }

    /**
     * 扫描快递单号位图识别
     * @param bitmapPath   path路径
     */
    public void recognizeExpSelect(String bitmapPath, IRecogStatusListener listener) {

        // A null listener returns before any native work, so the caller gets no signal at all.
        if(listener == null ){
            return;
        }

        byte[] resBufData = new byte[200];
        long startTime = System.currentTimeMillis();
        // A negative return means failure and goes to onRecognizeError(-1).
        int r = ExpScanner.RecognizeSelect(bitmapPath, resBufData) ;

        if( r >= 0 ){
            // Read before decoding because the type sits outside the 60 text bytes.
            byte expressCompany = resBufData[199];

            byte[] num = new byte[60];
            System.arraycopy(resBufData, 0, num, 0, 60);
            String mNum = null;
            try {
                // Unused bytes are zero and decode to NUL characters, which trim removes because
                // it strips every char at or below a space; for example "AB" followed by 58 zero
                // bytes becomes "AB".
                mNum = new String(num, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mNum = mNum.trim();

            if (mNum == null || mNum.equals("")) {
                Log.e("ccc", "cc");
                listener.onRecognizeError(-1);
                return;
            }
            // Java bytes are signed, so a stored value above 127 arrives here as a negative type.
            int type = 2;
            if (expressCompany != 0)
                type = expressCompany;
            Log.e("mNum0", mNum + "");
            listener.onRecognizeExp(mNum, type);
        }else{
            listener.onRecognizeError(-1);
        }
    }

    /**
     * 根据竖屏的屏幕坐标换算出预览框，识别包含条码和文本的区域，结果拆分为单号和电话后回调
     */
    public void recognizeExpAndBar(byte[] inData,int width,int height,int screenWidth,int screenHeight,int screenRoiWidth,int screenRoiHeight,int screenRoiLeft,int screenRoiTop,boolean isBTW,IRecogBarAndPhoneListener listener) {

        Log.e("Exp：", "客户输入竖屏模式输入分辨率坐标：w:" + width + ",h:" + height
                +",屏幕坐标：sw" +screenWidth + ",sh:"+screenHeight
                +",屏幕预览框，leftScreen:"+screenRoiLeft+",topScreen:"+screenRoiTop+",roiWidthScreen:"+screenRoiWidth+",roiHeightScreen:"+screenRoiHeight
                );

        if(listener == null ){
            return;
        }

        byte[] resBufData = new byte[200];

        // Scale from screen to frame pixels; for example a 720x1280 frame on a 1080x1920 screen
        // gives rW = rH = 0.667, so an ROI left of 90 becomes 60.
        float rW =  width / (float) screenWidth;
        float rH = height / (float) screenHeight;

        int roileft = (int)(screenRoiLeft * rW) ;
        int roitop = (int) (screenRoiTop * rH);
        int roiwidth = (int) (screenRoiWidth * rW);
        int roiheight = (int) (screenRoiHeight * rH);


        // Accepted only for a portrait frame, a portrait screen and an ROI wider than tall;
        // anything else gets error -1 and a log line.
        if( width < height &&  screenWidth < screenHeight && screenRoiWidth > screenRoiHeight ) {
            Log.e("Exp：", "横屏模式输入坐标：w:" + height + ",h:" + width + ",预览框，roileft:" + roitop + ",roitop:" + roileft + ",roiwidth:" + roiheight + ",roiheight:" + roiwidth);

            boolean mRet = false;

            if( isBTW){
                // Each pair is swapped, so the native call sees the frame as landscape: portrait
                // top becomes left and ROI height becomes width.
                mRet =  ExpScanner.DetectExpressBillBarCodeAndNumberROIBtw(inData , height,width, roitop ,roileft,roiheight , roiwidth , resBufData , 0 );
            }else{
                mRet =  ExpScanner.DetectExpressBillBarCodeAndNumberROI(inData , height,width, roitop ,roileft,roiheight , roiwidth , resBufData , 0 );
            }

            if (mRet) {
                byte expressCompany = resBufData[199];

                byte[] num = new byte[60];
                System.arraycopy(resBufData, 0, num, 0, 60);
                // Decoded with the platform default charset, unlike the GB2312 decoding in
                // recognizeExpSelect.
                String mNum = new String(num);
                mNum = mNum.trim();

                if (mNum == null || mNum.equals("")) {
                    Log.e("ccc", "cc");
                    listener.onRecognizeError(-1);
                    return;
                }
                int type = 2;
                if (expressCompany != 0)
                    type = expressCompany;
                Log.d("mNum0 aa", mNum + "");
                // With two lines, the first goes to phonestr and the second to displayStr; with
                // more, the last is displayStr and the rest are joined with spaces, so "A\nB\nC"
                // gives "C" and "A B "; a single line goes to phonestr only when type is 2.
                String[] lines = mNum.split("\n");
                Log.d("mNum0 len", lines.length + "");
                String displayStr = "";
                String phonestr = "";

                if (lines.length == 2) {
                    displayStr = lines[1].trim();
                    phonestr = lines[0].trim();
                } else if (lines.length > 2) {
                    displayStr = lines[lines.length - 1].trim();
                    for (int i = 0; i < lines.length - 1; i++) {
                        phonestr = phonestr + lines[i].trim() + " ";
                    }
                } else {
                    if (type == 2)
                        phonestr = mNum;
                    else
                        displayStr = mNum;
                }
                listener.onRecognizeExpAndPhone(displayStr,phonestr);

            } else{
                listener.onRecognizeError(-1);
            }
        }else{
            listener.onRecognizeError(-1);
            Log.e("border","参数不对,参考这些参数都是竖屏的屏幕坐标：width<height and screenwidth<screenheight and roiWidthScreen>roiHeightScreen,另外leftScreen是竖屏左边距，topScreen是竖屏上边距" );
        }
    }

    /**
     * Meaningful only right after recognizeBill or recognizeBillBtw returned non-null.
     */
    public int getRecognizeType() {
        return recognizeType;
    }

    /**
     * 识别出快递的单号
     *
     * @param data：预览数据
     * @param sw：图片宽
     * @param sh：图片高
     * @param rectSurface：识别区域 {left, top, right, bottom}
     */
    protected final String recognizeBill(final byte[] data, final int sw, final int sh, final int[] rectSurface) {

        byte[] resBufData = new byte[200];

        String mNum= null;

        // rectSurface must hold exactly four values in the order left, top, right, bottom; any
        // other shape logs and returns null.
        if (rectSurface != null && rectSurface.length == 4) {
            int left = rectSurface[0];
            int top = rectSurface[1];
            int right = rectSurface[2];
            int bottom = rectSurface[3];
            int roiWidth = right - left;
            int roiHeight = bottom - top;
            // Frame size and ROI pass through unchanged, with no portrait-to-landscape swap as in
            // recognizeExpAndBar.
            boolean mRet = ExpScanner.DetectExpressBillBarCodeAndNumberROI(data
                    , sw
                    , sh
                    , left
                    , top
                    , roiWidth
                    , roiHeight
                    , resBufData
                    , 0);
            Log.e("r", mRet + "");

            if (mRet) {
                byte expressCompany = resBufData[199];

                byte[] num = new byte[60];
                System.arraycopy(resBufData, 0, num, 0, 60);
                mNum = new String(num);
                mNum = mNum.trim();

                if (mNum == null || mNum.equals("")) {
                    Log.e("ccc", "cc");
                    return null;
                }
                int type = 2;
                if (expressCompany != 0)
                    type = expressCompany;

                // Set only on a non-empty success, so null returns leave the previous type in
                // place.
                recognizeType = type;
                Log.e("mNum0", mNum + "");
                // Returns the whole trimmed text, which may still contain newlines that the caller
                // splits.
                return mNum;
            }

        } else {
            Log.e("border", "border 参数不对，参考文档");
        }
        return null;
    }

    /**
     *  使用 Btw 接口识别出快递的单号ROI区域的预览数据
     */
    protected final String recognizeBillBtw(byte[] data, int w, int h, int[] rectSurface) {

        byte[] resBufData = new byte[200]; // 识别结果缓存区

        String mNum = null;

        if (rectSurface != null && rectSurface.length == 4) {
            int left = rectSurface[0];
            int top = rectSurface[1];
            int right = rectSurface[2];
            int bottom = rectSurface[3];
            int roiWidth = right - left;
            int roiHeight = bottom - top;
            // Same flow as recognizeBill, except that it calls the Btw native variant.
            boolean mRet = ExpScanner.DetectExpressBillBarCodeAndNumberROIBtw(data
                    , w
                    , h
                    , left
                    , top
                    , roiWidth
                    , roiHeight
                    , resBufData
                    , 0);
            Log.e("r", mRet + "");

            if (mRet) {
                byte expressCompany = resBufData[199];
                byte[] num = new byte[60];
                System.arraycopy(resBufData, 0, num, 0, 60);
                mNum = new String(num);
                mNum = mNum.trim();
                if (mNum == null || mNum.equals("")) {
                    Log.e("ccc", "cc");
                    return null;
                }
                int type = 2;
                if (expressCompany != 0)
                    type = expressCompany;
                recognizeType = type;
                Log.e("mNum0", mNum + "");
                return mNum;
            }

        } else {
            Log.e("border", "border 参数不对，参考文档");
        }
        return null;
    }
}
