/*
 * Scanning activity that reads the keep-preview flag and app key from its intent, initializes the
 * recognizer in the background, and receives each camera frame in recognizeCard from the base
 * class. A result counts only when two successful recognitions in a row return equal text; then it
 * beeps and either reports through the keep-preview callback while scanning goes on, or splits the
 * text and finishes. Every callback goes through the static listenerStatic with no null check, so
 * setListener must be called before the activity starts.
 */
package com.pelrofen.exp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.pelrofen.exp.sdk.key.ISBaseScanActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ISCardScanActivity extends ISBaseScanActivity{

    public static final String EXTRA_KEY_BOOL_KEEP_PREVIEW = "EXTRA_KEY_BOOL_KEEP_PREVIEW";
    public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
    /**
     * Distinct confirmed results for the activity's lifetime; as a HashSet, its iteration order is
     * not the order they were found.
     */
    private Set<String> recognizedResults = new HashSet<String>();
    ExpScannerCardUtil cardUtil = null;
    /**
     * Previous non-null result. Frames with no result leave it unchanged, so equal results
     * separated by failed frames still count as consecutive.
     */
    private String lastResult = null;
    private ToneGenerator toneGenerator;
    /**
     * 保持预览：true , 否则 false
     */
    private boolean keepPreview = true;

    public static OnCardResultListener listenerStatic;

    public interface OnCardResultListener {
        /**
         * 非 保持预览 情况下，会回调此接口
         */
        void resultSuccessCallback(String number, String detail);

        /**
         * 保持预览 情况下，会回调此接口
         */
        void resultSuccessKeepPreviewCallback(String number, String detail, int type);

        /**
         * 预览界面创建时回调，可在布局中添加自定义视图
         */
        void updatePreviewUICallBack(Activity context, RelativeLayout relativeLayout, Camera camera);

        /**
         * 识别引擎初始化失败时回调错误码
         */
        void resultErrorCallBack(int code);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardUtil = new ExpScannerCardUtil();
        Intent intent = getIntent();
        // Defaults to keep-preview mode when the extra is absent.
        keepPreview = intent.getBooleanExtra(EXTRA_KEY_BOOL_KEEP_PREVIEW, true);

        final String appKey = intent.getStringExtra(EXTRA_KEY_APP_KEY);

        // Runs init off the main thread; onPostExecute runs on the main thread, and only a nonzero
        // code reports an error and closes the activity.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return cardUtil.initRecognizer(getApplication(), appKey);
            }

            protected void onPostExecute(Object result) {
                // Unboxes the Integer returned by initRecognizer.
                int r = (int) result;
                if(r != 0){
                    listenerStatic.resultErrorCallBack(r);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        if (cardUtil != null) {
            cardUtil.releaseRecognizer();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        super.onDestroy();
    }


    @Override
    public void updatePreviewUI(RelativeLayout relativeLayout, Camera camera) {
        listenerStatic.updatePreviewUICallBack(this, relativeLayout, camera);
    }

    @Override
    public int recognizeCard(byte[] bytes, int w, int h, int[] rect,boolean isBTW) {

        // Timing covers only this call's recognition, not the earlier frame that first produced
        // the same text.
        long startTime = System.currentTimeMillis();

        String result = null;
        if (isBTW) {
            result = cardUtil.recognizeBillBtw(bytes, w, h, rect);
        } else {
            result = cardUtil.recognizeBill(bytes, w, h, rect);
        }

        if (result != null) {
            if (lastResult != null) {
                // Frame 1 "A" is only stored; frame 2 "A" is accepted; a frame with "B" replaces
                // the stored value and restarts the check.
                if (result.equals(lastResult)) {      //  连续识别到结果一致，
                    long endTime = System.currentTimeMillis();
                    if (toneGenerator == null) {
                        // The tone generator is created lazily on the first confirmed result,
                        // then reused, and released in onDestroy.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    // Reads the type just stored by the recognizeBill or recognizeBillBtw call
                    // above.
                    final int type = cardUtil.getRecognizeType();
                    if (keepPreview) {
                        recognizedResults.add(result);
                        showView(result, (endTime - startTime) + "ms", recognizedResults);
                        StringBuffer sb = new StringBuffer();
                        Iterator<String> it =  recognizedResults.iterator();
                        while(it.hasNext()){
                            String o = it.next();
                            sb.append(o+"  ");
                        }
                        final String detail = "当前识别结果集：" + sb.toString()+"\n耗时：" + (endTime-startTime)+"ms" ;
                        final String fresult = result;
                        Log.e("showKeepPreviewResult result:", fresult);
                        // The listener is called on the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                listenerStatic.resultSuccessKeepPreviewCallback(fresult,detail,type);
                            }
                        });
                    } else {
                        showResult(result, type);
                        // Returns -1 only in this path, after showResult has called finish; every
                        // other path returns 0.
                        return -1;
                    }
                    // lastResult keeps the same value, so each later frame with the same text
                    // triggers the beep and callback again.
                    lastResult = result;
                } else {    // 连续识别到的结果不一致，此次识别结果保存下来
                    lastResult = result;
                }
            } else {        //首次识别到结果，保存下来
                lastResult = result;
            }
        }
        return 0;
    }

    /**
     * Splits lines by the same rules as recognizeExpAndBar and passes displayStr as the number and
     * phonestr as the detail.
     */
    private void showResult(String value, int type) {
        Log.e("showResult result:", value);
        String[] lines = value.split("\n");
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
                phonestr = value;
            else
                displayStr = value;
        }

        listenerStatic.resultSuccessCallback(displayStr,phonestr);
        finish();
    }

    /**
     * 设置识别结果回调接口
     */
    public static void setListener(OnCardResultListener listener) {
        // Static, so the listener outlives this activity and is shared by every instance until
        // replaced.
        listenerStatic = listener;
    }

}
