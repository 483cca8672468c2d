/*
 * Runs a portrait, full-screen camera scanning screen: onResume opens the first back-facing
 * camera, PreviewLayout shows its preview on a SurfaceView with OverlayView masking everything
 * outside a scan window, and a PreviewThread hands frames one at a time to recognizeCard. Frames
 * are pulled with one-shot preview callbacks: onPreviewFrame queues a frame, and the worker
 * processes it and only then re-arms the callback, until recognizeCard returns non-zero or
 * onDestroy sends the stop marker. The scan window comes from getPositionWithArea, which both the
 * overlay and the worker call; it converts the dp fields set from intent extras and fills the
 * shared border array under the activity's lock. Focus is kept either by a handler that calls
 * autoFocus every two seconds or, with the continuous-autofocus extra, by a focus mode and area
 * set when the surface changes. onPause releases the camera and onResume reopens it, replaying the
 * surface callbacks when the surface survived the pause.
 */
package com.pelrofen.exp.sdk.key;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Extends Activity and is its own Camera.PreviewCallback; recognizeCard and updatePreviewUI have
 * empty bodies here and are public, so a subclass can override them to do the recognition and
 * adjust the UI.
 */
public class ISBaseScanActivity extends Activity implements Camera.PreviewCallback {
    /**
     * Intent extra keys, all read once in onCreate. When an extra is absent its field keeps the
     * value in its initializer, except EXTRA_KEY_SHOW_CLOSE, which then becomes false, and
     * EXTRA_KEY_BOOL_BAR, which then becomes true, because onCreate passes those defaults itself.
     */
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    public static final String EXTRA_KEY_COLOR_CLIP = "EXTRA_KEY_COLOR_CLIP";
    /**
     * Compared against ORIENTATION_HORIZONTAL in onCreate; any other value, or none, leaves
     * landscape as it is.
     */
    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
    public static final String EXTRA_KEY_PREVIEW_MATCH_LEFT = "EXTRA_KEY_PREVIEW_MATCH_LEFT";
    public static final String EXTRA_KEY_PREVIEW_MATCH_TOP = "EXTRA_KEY_PREVIEW_MATCH_TOP";
    public static final String EXTRA_KEY_PREVIEW_HEIGHT = "EXTRA_KEY_PREVIEW_HEIGHT";
    /**
     * When true, surfaceChanged sets a focus mode and focus area through requestFocus, and neither
     * onPreviewFrame nor onResume starts the two-second autofocus messages.
     */
    public static final String EXTRA_KEY_BOOL_CONTIUE_AUTOFOCUS = "EXTRA_KEY_BOOL_CONTIUE_AUTOFOCUS";
    /**
     * When false, PreviewLayout sizes the surface to the camera preview's aspect ratio; when true,
     * the surface takes the layout's own size.
     */
    public static final String EXTRA_KEY_BOOL_ALL_SCREEN = "EXTRA_KEY_BOOL_ALL_SCREEN";
    /**
     * Read into showBar, which narrows the bar-layout scan window to a one-dp line and is passed
     * on to recognizeCard.
     */
    public static final String EXTRA_KEY_BOOL_BAR = "EXTRA_KEY_BOOL_BAR";

    private boolean allScreen = true;

    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";
    public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL";

    private boolean continueAutoFocus = false;
    private boolean fineFocus = false;
    /**
     * Holds the SurfaceView, the overlay and the two result text views; it is created in onCreate
     * and kept for the activity's lifetime, while the camera it previews is swapped on each pause
     * and resume.
     */
    private PreviewLayout previewLayout;
    /**
     * Null while paused; the autofocus handler, the tap listener and PreviewThread all test it
     * before use because they can run after onPause has released it.
     */
    Camera camera;
    private int cameraCount;
    /**
     * Index of the first back-facing camera found in onCreate; if no camera faces back it stays 0,
     * the first camera.
     */
    private int cameraId;
    boolean paused = false;
    /**
     * Picks which of the two control layouts initControls builds.
     */
    private boolean landscape = true;
    private RelativeLayout rootLayout;
    /**
     * Colour of the corner marks OverlayView draws, as an ARGB int.
     */
    private int normalColor = 0xFF2A7DF3;
    private int matchColor = 0xFF01D2FF;
    /**
     * Fills the overlay everywhere outside the scan window.
     */
    private int clipColor = 0x66000000;
    private String sideText = null;
    /**
     * Set at the end of each successful onResume and cleared by surfaceDestroyed. Finding it true
     * in onResume means the surface outlived the pause, so onResume replays surfaceCreated and
     * surfaceChanged itself to attach and start the newly opened camera.
     */
    boolean previewStarted = false;
    /**
     * Main-thread handler for the autofocus loop: message 100 calls autoFocus with no callback and
     * posts itself again two seconds later. onPause and onDestroy remove pending 100 messages; a
     * message with any other code is only passed on to the superclass.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                try {
                    if (camera != null)
                        camera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // keep refocusing every two seconds while the camera is open
                if (camera != null)
                    handler.sendEmptyMessageDelayed(100, 2000);
            }
            super.handleMessage(msg);
        }
    };

    // 预览高度以及相对屏幕左边和上边的位置，以dip为单位
    private float previewHeight = 50;
    private float previewMatchTop = 180;
    private float previewMatchLeft = 60;
    /**
     * Read by getPositionWithArea on both the UI thread and the worker, and passed to
     * recognizeCard.
     */
    boolean showBar=false;
    /**
     * Chooses between the margin-based horizontal window and the centered window in
     * getPositionWithArea, and the direction of OverlayView's guide line.
     */
    boolean barLayout =true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait whatever the orientation extra says; PreviewThread's
        // swapped frame dimensions and the overlay's swapped preview size are laid out for that.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Window features have to be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Android4.4适配
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Hides the navigation and status bars; with the sticky immersive flag a swipe shows
            // them only briefly.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The dp values read here stay in dp; they are converted on every getPositionWithArea
        // call, so the window follows the current density.
        Intent intent = getIntent();
        String orientation = null;
        if (intent != null) {
            orientation = intent.getStringExtra(EXTRA_KEY_ORIENTATION);
            matchColor = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH, 0xFF01D2FF);
            normalColor = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL, 0xFF2A7DF3);
            showCloseButton = intent.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false);
            clipColor = intent.getIntExtra(EXTRA_KEY_COLOR_CLIP, clipColor);

            previewHeight = intent.getFloatExtra(EXTRA_KEY_PREVIEW_HEIGHT, previewHeight);
            previewMatchLeft = intent
                    .getFloatExtra(EXTRA_KEY_PREVIEW_MATCH_LEFT, previewMatchLeft);
            previewMatchTop = intent.getFloatExtra(EXTRA_KEY_PREVIEW_MATCH_TOP, previewMatchTop);
            continueAutoFocus = intent.getBooleanExtra(EXTRA_KEY_BOOL_CONTIUE_AUTOFOCUS, false);
            allScreen = intent.getBooleanExtra(EXTRA_KEY_BOOL_ALL_SCREEN, true);
            showBar=intent.getBooleanExtra(EXTRA_KEY_BOOL_BAR, true);
        }

        if (orientation != null && orientation.equals(ORIENTATION_HORIZONTAL))
            landscape = true;
        // Added first, so it is the bottom child of the RelativeLayout; initControls adds the side
        // text and buttons after it, and they are drawn on top.
        previewLayout = new PreviewLayout(this);
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout frameLayout = new RelativeLayout(this);
        frameLayout.setBackgroundColor(0xAA666666);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(previewLayout, previewParams);

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bottomParams.bottomMargin = (int) (50 * density);

        // initControls adds views to rootLayout, so the content view and rootLayout have to be set
        // before it runs.
        setContentView(frameLayout);
        rootLayout = frameLayout;
        initControls();

        // Only picks the camera index; the camera itself is opened in onResume.
        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // Makes a bcs folder under external storage; mkdir's result is not checked, so an existing
        // or uncreatable folder changes nothing here.
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(absolutePath + "/bcs").mkdir();
        // A tap on the preview asks for one autofocus pass; while paused camera is null and the
        // tap does nothing, and errors from autoFocus are only printed.
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (camera == null) {
                        return;
                    }
                    camera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from onResume right after Camera.open succeeds; its body is empty here, and a
     * RuntimeException it throws finishes the activity just like a failed open.
     */
    public void updatePreviewUI(RelativeLayout rootLayout, Camera camera){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The worker is stopped only here; onPause leaves it blocked on its queue, and
        // onPreviewFrame reuses it after the next resume.
        if (previewThread != null)
            previewThread.stopDetect();
        handler.removeMessages(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Open throws a RuntimeException when the camera is busy or unavailable; the screen
            // then finishes without touching the layout.
            camera = Camera.open(cameraId);
            this.updatePreviewUI(rootLayout,camera);
        } catch (RuntimeException re) {
            re.printStackTrace();
            finish();
            return;
        }
        // Gives the layout the new camera, so it reads the supported sizes and requests a layout,
        // which picks previewSize in onMeasure.
        previewLayout.setCamera(camera);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // Display orientation for a back camera: sensor orientation minus screen rotation, kept in
        // 0..359 by adding 360. Example: a sensor mounted at 90 with the screen at ROTATION_0
        // gives 90; at ROTATION_270 it gives (90 - 270 + 360) % 360 = 180.
        result = (info.orientation - degrees + 360) % 360;
        try {
            camera.setDisplayOrientation(result);
        } catch (Exception e) {

            e.printStackTrace();
        }

        try {


            // A one-shot callback delivers a single frame; PreviewThread re-arms it after each
            // frame, which paces the camera to the recognizer.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On the first resume the holder's own surfaceCreated and surfaceChanged calls start the
        // preview, and onPreviewFrame starts the autofocus loop.
        if (previewStarted) {
            previewLayout.surfaceCreated(previewLayout.holder);
            previewLayout.surfaceChanged(previewLayout.holder, 0, previewLayout.surfaceView.getWidth(), previewLayout.surfaceView.getHeight());
            if (!continueAutoFocus)
                handler.sendEmptyMessageDelayed(100, 100);
        }
        previewStarted = true;

    }

    /**
     * Used when the surface cannot be attached to the camera.
     */
    final void closeScan() {
        finish();
    }

    /**
     * Returns false for a null list; otherwise membership is tested with equals through indexOf.
     */
    public boolean isSupported(String value, List supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(100);
        if (camera != null) {
            try {
                // The callback is cleared and the layout detached before release, so neither
                // touches a released camera; camera is nulled even if release throws, so later
                // checks see it gone.
                camera.setOneShotPreviewCallback(null);
                previewLayout.setCamera(null);
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }

    }

    /**
     * Runs on the looper of the thread that opened the camera, here the main thread. The first
     * frame creates and starts the worker and, unless continuous autofocus is on, the autofocus
     * loop; later frames reuse that worker.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read from the camera's parameters on every frame, so it follows whatever
        // size surfaceChanged set.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (previewThread == null) {
            previewThread = new PreviewThread();
            previewThread.start();
            if (!continueAutoFocus) {
                handler.sendEmptyMessageDelayed(100, 100);
            }
        }
        // The camera's buffer is queued as it is; if a frame is already waiting, offer drops this
        // one.
        previewThread.enqueueFrame(data, size.width, size.height);
    }

    /**
     * Gates both the close and the flash buttons in initControls, since the flash button is only
     * built inside the same branch.
     */
    private boolean showCloseButton = true;
    /**
     * Tracks the torch state the flash button last set, which chooses the bitmap and the call that
     * the next tap uses.
     */
    boolean lightOn = false;

    private TextView sideTextView;

    /**
     * Called on PreviewThread with an NV21 frame in the camera's landscape size, a private copy of
     * border and showBar. Any non-zero return ends the worker loop and no further frame is
     * requested; the body here returns 0, so frames keep coming.
     */
    public int recognizeCard(byte[] data, int width, int height, int[] border, boolean showBar) {

        return 0;
    }

    /**
     * Single worker owned by the activity; it blocks on a one-slot queue and runs one recognition
     * at a time outside the activity lock.
     */
    class PreviewThread extends Thread {
        /**
         * Capacity 1 holds at most one pending frame; enqueueFrame uses offer, which drops a frame
         * that comes while one is still waiting, such as one requested by onResume while the
         * worker is still recognizing.
         */
        ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(1);
        /**
         * Last positive size passed to enqueueFrame; written on the main thread and read by the
         * worker after it takes the next frame.
         */
        private int frameWidth;
        private int frameHeight;
        private ISBaseScanActivity activity;

        PreviewThread() {
            activity = ISBaseScanActivity.this;
        }

        public void stopDetect() {
            // A one-byte array is the stop marker the run loop checks for. A width of -1 keeps the
            // last frame size. A frame still queued is dropped so that the marker fits.
            frameQueue.clear();
            enqueueFrame(new byte[1], -1, -1);
        }

        @Override
        public void run() {
            try {
                // nRet holds the last recognizer result; the loop ends on the stop marker, on a
                // non-zero result, or on any exception, including an interrupt while waiting in
                // take.
                int nRet = -1;
                for (; ; ) {
                    // Blocks until onPreviewFrame or stopDetect offers an array.
                    byte[] data = frameQueue.take();
                    // a one-byte frame is the stop signal
                    if (data.length == 1)
                        break;
                    // Unit scales make getPositionWithArea place the window in frame pixels rather
                    // than in the overlay's view pixels.
                    float widthScale = 1.0f;
                    float heightScale = 1.0f;
                    // Width and height are passed swapped because the portrait overlay shows the
                    // landscape camera frame rotated; this call also refills activity.border,
                    // which is copied under the same lock, because the overlay's onDraw refills it
                    // too. Example: a 1280x720 frame is measured here as 720 wide and 1280 high.
                    int[] border;
                    synchronized (activity) {
                        activity.getPositionWithArea(frameHeight, frameWidth, widthScale, heightScale);
                        border = activity.border.clone();
                    }

                    // Recognition runs outside the lock, so the overlay can redraw while a frame
                    // is processed.
                    nRet = activity.recognizeCard(data, frameWidth, frameHeight, border, activity.showBar);
                    if (nRet != 0)
                        break;
                    // The preview callback is re-armed only after a frame has been processed, and
                    // not once the screen is finishing, so the camera delivers about one frame per
                    // recognition pass.
                    if (activity.camera != null && !activity.isFinishing())
                        try {
                            activity.camera.setOneShotPreviewCallback(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void enqueueFrame(byte[] data, int width, int height) {
            Log.e("ISCardScanActivity", "xxx adddetect " + width + " " + height);
            if (width > 0) {
                frameWidth = width;
                frameHeight = height;
            }
            // offer returns false without blocking when the slot is taken, so the main thread
            // never waits on the worker.
            frameQueue.offer(data);
        }
    }

    /**
     * Returns the scan window in view pixels under the keys left, right, top and bottom, and
     * writes the same edges into border in the order top, left, bottom, right. The dp fields are
     * converted with the given scales. Both OverlayView and PreviewThread call this, so border is
     * shared between threads and written under the activity's lock.
     */
    public synchronized Map<String, Float> getPositionWithArea(int width, int height, float widthScale, float heightScale) {

        // Window height in pixels scaled by the vertical factor; only the margin-based bar window
        // uses it.
        float previewHeight = ScreenUtil.dp2px(this, this.previewHeight) * heightScale;
        Map<String, Float> map = new HashMap<String, Float>();
        float previewMatchLeft;
        float previewMatchRight;
        float previewMatchTop;
        float previewMatchBottom;
        // Bar layout: the window spans the width between equal left and right margins and starts
        // previewMatchTop below the top. Example: if dp2px gives 360 for the top, 120 for the
        // margin and 100 for the height, a 720-wide area with unit scales gives left 120, right
        // 600, top 360, bottom 460.
        if (barLayout) {
            previewMatchLeft = ScreenUtil.dp2px(this, this.previewMatchLeft);
            previewMatchTop = ScreenUtil.dp2px(this, this.previewMatchTop);
            // With showBar the window becomes a line across the whole width, one dp high after
            // scaling, and the left margin is discarded.
            if(showBar){
                float barHeight = ScreenUtil.dp2px(this, 1.0F)*heightScale;
                previewMatchLeft = 0;
                previewMatchRight = width;
                previewMatchTop = previewMatchTop*heightScale;
                previewMatchBottom = previewMatchTop+barHeight;
            }else {
                previewMatchLeft = previewMatchLeft*widthScale;
                previewMatchRight = width-previewMatchLeft;
                previewMatchTop = previewMatchTop*heightScale;
                previewMatchBottom = previewMatchTop+previewHeight;
            }

        } else {

            // Otherwise the window is centered: its width is the scaled previewHeight and its
            // height is 1000 pixels times the vertical scale. Example: a 720x1280 area, unit
            // scales and 100 pixels from dp2px give left 310, right 410, top 140, bottom 1140.
            previewMatchLeft = (width - ScreenUtil.dp2px(this, this.previewHeight)*widthScale ) / 2;

            previewMatchRight = width - previewMatchLeft;
            previewMatchTop = (height - 1000f*heightScale) / 2;
            previewMatchBottom = height-previewMatchTop;
        }
        // Edges are truncated toward zero when stored in border, while the map keeps the float
        // values.
        border[0] = (int) previewMatchTop;
        border[1] = (int) previewMatchLeft;
        border[2] = (int) previewMatchBottom;
        border[3] = (int) previewMatchRight;
        Log.e("preview", "newWidth:" + width + "newHeight:" + height + "scale:" + widthScale + ",scaleH:" + heightScale + ",border：" + Arrays.toString(border));
        // Callers read these four keys back with get and unbox them, so each key has to be
        // present.
        map.put("left", previewMatchLeft);
        map.put("right", previewMatchRight);
        map.put("top", previewMatchTop);
        map.put("bottom", previewMatchBottom);
        return map;
    }

    /**
     * Lays out its children by index: child 0 has to be the SurfaceView and child 1 the overlay.
     * It is also the surface holder's callback, so surface creation, change and destruction drive
     * the camera preview.
     */
    public class PreviewLayout extends ViewGroup implements SurfaceHolder.Callback {

        SurfaceView surfaceView;
        SurfaceHolder holder;
        /**
         * Chosen in onMeasure from supportedSizes; surfaceChanged reads it, so a measure pass
         * after setCamera has to come before the surface change.
         */
        private Camera.Size previewSize;
        /**
         * Filled by setCamera; a null camera leaves the previous list in place.
         */
        private List<Size> supportedSizes;
        private OverlayView overlay;
        private Camera camera;
        private ISBaseScanActivity activity;

        PreviewLayout(Context context) {
            super(context);
            activity = ISBaseScanActivity.this;
            // Writes the activity's density field, replacing its default of 2 before onLayout
            // positions the result text with it.
            density = getResources().getDisplayMetrics().density;
            this.surfaceView = new SurfaceView(context);
            // Added first, so it is child 0, the view onLayout sizes to the preview.
            addView(surfaceView);
            overlay = new OverlayView(context);
            // Second child, which onLayout also addresses as getChildAt(1).
            addView(overlay);
            resultText = new TextView(ISBaseScanActivity.this);
            resultText.setGravity(Gravity.CENTER);
            resultText.setText("");
            resultText.setTextSize(12);
            resultText.setTextColor(Color.YELLOW);
            addView(resultText);
            resultSetText = new TextView(ISBaseScanActivity.this);
            resultSetText.setGravity(Gravity.CENTER);

            resultSetText.setText("");
            resultSetText.setTextColor(Color.RED);
            resultSetText.setTextSize(18);
            addView(resultSetText);


            // After this, the holder calls surfaceCreated, surfaceChanged and surfaceDestroyed on
            // this layout, in addition to the replays from onResume.
            this.holder = this.surfaceView.getHolder();
            this.holder.addCallback(this);
        }

        /**
         * Passing null, as onPause does, only drops the reference; otherwise the supported sizes
         * are read and a layout pass is requested so onMeasure can pick previewSize. An error
         * reading parameters is printed and the list stays as it was.
         */
        public final void setCamera(Camera camera) {
            this.camera = camera;
            if (this.camera != null) {
                try {
                    this.supportedSizes = this.camera.getParameters()
                            .getSupportedPreviewSizes();
                    requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        protected final void onMeasure(int widthMeasureSpec,
                                       int heightMeasureSpec) {
            int width = resolveSize(getSuggestedMinimumWidth(),
                    widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(),
                    heightMeasureSpec);
            setMeasuredDimension(width, height);
            if (supportedSizes != null) {
                int mainWidth = width;
                // Requested preview height: the view width when it is above 720 and at most 1080,
                // otherwise 720. Example: a 1080-wide view asks for 1080; a 1440-wide view asks
                // for 720.
                int minSize = 720;
                if (mainWidth > 720 && mainWidth <= 1080)
                    minSize = mainWidth;
                // The target is view height over width, matched against camera width over height
                // because the portrait screen shows the landscape frame rotated.
                previewSize = getOptimalPreviewSize(supportedSizes,
                        (double) height / width, minSize);
            }
        }

        protected final void onLayout(boolean changed,
                                      int left, int top, int right,
                                      int bottom) {
            // Returns early unless the bounds changed and there are children to place.
            if ((!changed) || (getChildCount() <= 0))
                return;

            View firstChild = getChildAt(0);
            int width = right - left;
            int height = bottom - top;
            int previewWidth = width;
            int previewHeight = height;
            // With allScreen the preview dimensions equal the view's, so the surface fills the
            // view; otherwise the camera size is swapped into portrait.
            if (!activity.allScreen
                    && (previewSize != null)) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }

            // width/height > previewWidth/previewHeight -> width * previewHeight > height * previewWidth
            if (width * previewHeight > height * previewWidth) {
                // View is wider than the preview: the surface keeps full height and is centered
                // horizontally; otherwise it keeps full width and is centered vertically. Example:
                // a 1080x2160 view with a 1920x1080 preview uses 1080x1920; 1080*1920 is less than
                // 2160*1080, so scaledHeight is 1920 and the surface spans 120 to 2040.
                int scaledWidth = previewWidth * height / previewHeight;
                firstChild.layout((width - scaledWidth) / 2, 0 , (width + scaledWidth) / 2, height);
                overlay.layout((width - scaledWidth) / 2, 0 , (width + scaledWidth) / 2, height);
            } else {
                int scaledHeight = previewHeight * width / previewWidth;
                firstChild.layout(0, (height - scaledHeight) / 2 , width, (height + scaledHeight) / 2);
                overlay.layout(0, (height - scaledHeight) / 2 , width, (height + scaledHeight) / 2);
            }
            // Child 1 is the overlay, so this call replaces the layout just given to it and
            // stretches it to left, top, right, bottom.
            getChildAt(1).layout(left, top, right, bottom);
            // The result lines sit above the bottom edge: the first from 192 to 96 dp up, the
            // second from 96 to 48 dp up, both inset 8 dp from the right.
            resultText.layout(left, (int) (bottom - 192 * density), (int) (right - 8 * density), (int) (bottom - 96 * density));
            resultSetText.layout(left, (int) (bottom - 96 * density), (int) (right - 8 * density), (int) (bottom - 48 * density));

        }


        /**
         * Attaches the surface to the current camera; with no camera it does nothing, and any
         * failure finishes the screen.
         */
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (this.camera == null) {
                return;
            }
            try {
                this.camera.setPreviewDisplay(surfaceHolder);
            } catch (Exception e) {
                closeScan();
                Log.e("ISCardScanActivity",
                        "IOException caused by setPreviewDisplay()", e);
            }
        }

        /**
         * Stops the preview and clears previewStarted, so the next onResume leaves the restart to
         * the holder's callbacks.
         */
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (camera != null) {
                try {
                    this.camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            previewStarted = false;
        }

        /**
         * The first pass keeps sizes whose width/height ratio is within 0.2 of targetRatio and
         * within 0.02 of 1.77, and among them the height closest to minSize. If none qualifies,
         * the second pass takes the height closest to minSize whatever the ratio; ties keep the
         * earlier size, and an empty list gives null.
         */
        protected Size getOptimalPreviewSize(List<Size> sizes, double targetRatio, int minSize) {
            double aspectTolerance = 0.2;
            double targetMagnification = 1.77f;

            if (sizes == null)
                return null;

            Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = minSize;

            // Try to find an size match aspect ratio and size
            for (Size size : sizes) {
                // Example: for a 1080x1920 view the target is 1.778 and minSize 1080; 1920x1080
                // has ratio 1.778, within both tolerances, with height difference 0, so it beats
                // 1280x720, whose difference is 360.
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) <= aspectTolerance && Math.abs(size.height - targetHeight) < minDiff) {
                    if (Math.abs(ratio - targetMagnification) < 0.02) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }

            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Applies previewSize and NV21 to the camera, gives the overlay the portrait frame size,
         * sets the focus area when continuous autofocus is on, then starts the preview; a failure
         * at any step is only printed and the preview stays stopped.
         */
        public final void surfaceChanged(SurfaceHolder surfaceHolder,
                                         int format, int width, int height) {
            if (this.camera != null) {
                try {

                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    requestLayout();

                    // Swapped so the overlay's scale factors compare its portrait view with the
                    // rotated frame.
                    overlay.frameHeight = previewSize.width;
                    overlay.frameWidth = previewSize.height;
                    this.camera.setParameters(parameters);
                    if (activity.continueAutoFocus) {

                        // The focus square is as wide as the surface and centered on the middle of
                        // the scan window, in surface pixels.
                        int centerX = activity.previewLayout.surfaceView.getWidth()/2;
                        int centerY = ScreenUtil.dp2px(activity, activity.previewMatchTop) + ScreenUtil.dp2px(activity, activity.previewHeight)/2;
                        int halfSize = activity.previewLayout.surfaceView.getWidth()/2;

                        Rect prefRect = new Rect(centerX - halfSize, centerY - halfSize
                                , centerX + halfSize, centerY + halfSize);

                        // Surface pixels map to the camera's area space by x*2000/size - 1000.
                        // Example: a 1080x1920 surface with dp2px giving 360 and 100 puts the
                        // centre at y 410 and the square at 0,-130,1080,950, which maps to
                        // -1000,-1135,1000,-11 before clamping.
                        int areaLeft = prefRect.left * 2000 / activity.previewLayout.surfaceView.getWidth() - 1000;
                        int areaTop = prefRect.top * 2000 / activity.previewLayout.surfaceView.getHeight() - 1000;
                        int areaRight = prefRect.right * 2000 / activity.previewLayout.surfaceView.getWidth() - 1000;
                        int areaBottom = prefRect.bottom * 2000 / activity.previewLayout.surfaceView.getHeight() - 1000;

                        // Clamp to the camera's focus-area coordinate range (-1000..1000)
                        int focusLeft = areaLeft < -1000 ? -1000 : areaLeft;
                        int focusTop = areaTop < -1000 ? -1000 : areaTop;
                        int focusRight = areaRight > 1000 ? 1000 : areaRight;
                        int focusBottom = areaBottom > 1000 ? 1000 : areaBottom;

                        Rect focusRect = new Rect(focusLeft, focusTop, focusRight, focusBottom);
                        activity.requestFocus(focusRect);
                    }
                    // startPreview comes last, so the size, format and focus settings are in place
                    // first.
                    this.camera.startPreview();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Focus mode preference: continuous picture, then fixed, then infinity, else the first
     * supported mode. Any running autofocus is cancelled, and the rectangle becomes the single
     * focus area at the highest weight, 1000, when the camera supports focus areas. Returns false
     * only when no camera is open.
     */
    private boolean requestFocus(Rect prefRect) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedModes = parameters.getSupportedFocusModes();
            if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                parameters.setFocusMode(supportedModes.get(0));
            }
            camera.cancelAutoFocus();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(prefRect, 1000));
                parameters.setFocusAreas(areas);
            }
            camera.setParameters(parameters);
            return true;
        } else
            return false;
    }

    /**
     * Makes initControls build its controls once; it becomes true only after the views have been
     * added.
     */
    boolean layoutAdded = false;
    /**
     * Replaced by the real display density in PreviewLayout's constructor.
     */
    private float density = 2;

    /**
     * Builds the side text and, when showCloseButton is set, the close and flash buttons from
     * asset images, then adds them to rootLayout. If a flash bitmap decodes to null, or in the
     * second branch the close bitmap does or an asset cannot be opened, the method returns before
     * adding anything and layoutAdded stays false.
     */
    private void initControls() {

        if (!layoutAdded) {
            sideTextView = new TextView(this);
            sideTextView.setTextSize(16);
            sideTextView.setTextColor(Color.WHITE);
            sideTextView.setText(sideText);
            final ImageView flashImageView = new ImageView(this);
            final ImageView closeImageView = new ImageView(this);
            RelativeLayout.LayoutParams sideTextParams = null;
            RelativeLayout.LayoutParams closeParams = null;
            RelativeLayout.LayoutParams flashParams = null;
            // Upright layout: centered side text 100 pixels from the top, the close button at top
            // left and the flash button at top right, each 20 dp in from the side and 30 dp down.
            if (landscape || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                float density = getResources().getDisplayMetrics().density;
                sideTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sideTextParams.topMargin = 100;
                sideTextView.setGravity(Gravity.CENTER);
                sideTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                        RelativeLayout.TRUE);
                sideTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                        RelativeLayout.TRUE);

                if(showCloseButton) {
                    try {
                        //下面图片需要放在assets目录
                        InputStream is = getAssets().open("cui_close.png");
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 1;
                        Bitmap closeBitmap = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        closeImageView.setImageBitmap(closeBitmap);

                        closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                        closeParams.leftMargin = (int) (density * 20);
                        closeParams.topMargin = (int) (density * 30);

                        closeImageView.setFocusableInTouchMode(false);

                        closeImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e("closeImageViewonClick", "onClick");
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });


                        opt = new BitmapFactory.Options();
                        opt.inSampleSize = 1;
                        is = getAssets().open("cui_flash.png");
                        final Bitmap flashOn = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        is = getAssets().open("cui_flash_close.png");
                        final Bitmap flashOff = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        if (flashOn == null || flashOff == null) {
                            return;
                        }
                        flashImageView.setImageBitmap(flashOff);

                        flashParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                        flashParams.rightMargin = (int) (density * 20);
                        flashParams.topMargin = (int) (density * 30);

                        flashImageView.setFocusableInTouchMode(false);

                        flashImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggles the torch on the camera open at tap time; with no camera
                                // the helpers return early, but the icon and lightOn still flip.
                                if (lightOn) {
                                    flashImageView.setImageBitmap(flashOff);
                                    turnLightOff(camera);
                                    lightOn = false;
                                } else {
                                    flashImageView.setImageBitmap(flashOn);
                                    turnLightOn(camera);
                                    lightOn = true;
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A missing asset is only printed here; any params set before the failure
                        // are still used below.
                        e.printStackTrace();
                    }
                }
            } else {
                // Rotated layout: the side text runs vertically along the right edge, the close
                // button sits at bottom right and the flash button at top right.
                int width = getResources().getDisplayMetrics().widthPixels;
                float density = getResources().getDisplayMetrics().density;
                sideTextParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The text view is as wide as the screen and rotates about its centre, so a right
                // margin of 20 dp minus half the width puts that centre 20 dp from the right edge.
                // Example: width 1080 and density 3 give a margin of 60 - 540 = -480.
                sideTextParams.rightMargin = (int) (20 * density) - width / 2;
                sideTextView.setRotation(90);
                sideTextView.setGravity(Gravity.CENTER);
                sideTextParams.addRule(RelativeLayout.CENTER_VERTICAL,
                        RelativeLayout.TRUE);
                sideTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);

                if(showCloseButton) {
                    try {
                        //下面图片需要放在assets目录
                        InputStream is = getAssets().open("cui_close.png");
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 1;
                        Bitmap closeBitmap = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        if (closeBitmap == null) {
                            return;
                        }
                        closeImageView.setImageBitmap(closeBitmap);

                        closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                        Log.e("density", density + "");
                        Log.e("width", width + "");

                        closeParams.rightMargin = (int) (density * 20);
                        closeParams.bottomMargin = (int) (density * 30);

                        closeImageView.setFocusableInTouchMode(false);

                        closeImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e("closeImageViewonClick", "onClick");
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });


                        opt = new BitmapFactory.Options();
                        opt.inSampleSize = 1;
                        is = getAssets().open("cui_flash.png");
                        final Bitmap flashOn = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        is = getAssets().open("cui_flash_close.png");
                        final Bitmap flashOff = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        if (flashOn == null || flashOff == null) {
                            return;
                        }
                        flashImageView.setImageBitmap(flashOff);

                        flashParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        flashParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                        flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        Log.e("density", density + "");
                        Log.e("width", width + "");

                        flashParams.rightMargin = (int) (density * 20);
                        flashParams.topMargin = (int) (density * 30);

                        flashImageView.setFocusableInTouchMode(false);

                        flashImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lightOn) {
                                    flashImageView.setImageBitmap(flashOff);
                                    turnLightOff(camera);
                                    lightOn = false;
                                } else {
                                    flashImageView.setImageBitmap(flashOn);
                                    turnLightOn(camera);
                                    lightOn = true;
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Unlike the upright branch, a missing asset here skips adding every
                        // control, the side text included.
                        return;
                    }
                }
            }
            // The side text is added even when the close button is off; each button is added only
            // when its params were built.
            rootLayout.addView(sideTextView, sideTextParams);
            if(showCloseButton) {
                if (closeParams != null) {
                    rootLayout.addView(closeImageView, closeParams);
                }
                if (flashParams != null) {
                    rootLayout.addView(flashImageView, flashParams);
                }
            }
            layoutAdded = true;
        }
    }

    /**
     * Does nothing with no camera, no parameters or no flash modes; otherwise switches to torch
     * only when the camera lists it and torch is not already set.
     */
    public static void turnLightOn(Camera camera) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) return;
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Mirrors turnLightOn with FLASH_MODE_OFF, logging instead when off is not a listed mode.
     */
    public static void turnLightOff(Camera camera) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) return;
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } else {
                Log.d("turnLightOff", "FLASH_MODE_OFF not supported");
            }
        }
    }

    /**
     * Can be called from the worker; the text update is posted to the UI thread, which reads
     * result, time and results only when it runs.
     */
    public void showView(final String result, final String time, final Set<String> results) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Joins the set with two spaces after each entry, in the set's iteration order.
                StringBuffer sb = new StringBuffer();
                for (String s : results) {
                    sb.append(s + "  ");
                }
                resultSetText.setText("当前识别结果集：" + sb.toString() + "\n");
                resultText.setText("当前识别结果：" + result
                        + "耗时：" + time);
            }
        });

    }

    /**
     * Created by the first preview frame and kept across pauses; onDestroy stops it.
     */
    private PreviewThread previewThread;
    private TextView resultText = null;
    private TextView resultSetText = null;
    /**
     * Scan window edges as top, left, bottom, right. getPositionWithArea writes it under the
     * activity lock from both the UI thread and the worker, so readers copy it under the same
     * lock.
     */
    int[] border = new int[4];

    /**
     * Transparent view over the preview that darkens everything outside the scan window and draws
     * corner marks and a guide line, recomputing the window on every draw.
     */
    class OverlayView extends View {
        private Paint strokePaint;
        private Path clipPath = new Path();

        private float cornerRadius = 12f;
        /**
         * Corner mark length in raw pixels; it is not multiplied by density.
         */
        private float cornerLength = 40f;
        private float strokeWidth = 8f;
        private RectF frameRect = new RectF();
        private Paint fillPaint;

        /**
         * The rotated preview size set by surfaceChanged, used to scale dp positions from frame
         * space to this view's size.
         */
        int frameWidth;
        int frameHeight;
        private ISBaseScanActivity activity;

        public OverlayView(Context context) {

            super(context);
            activity = ISBaseScanActivity.this;

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            cornerRadius = 12f * density;
            strokePaint.setTextSize(16f * density);
            // Canvas.clipPath is not supported on hardware-accelerated canvases before API 18, so
            // the view draws in a software layer.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            fillPaint = new Paint();
            fillPaint.setColor(0xFFEEEEEE);
            fillPaint.setAntiAlias(true);
            strokeWidth = 4f * density;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        public final void onDraw(Canvas canvas) {
            // Scale from frame to view. Example: a 1080x1920 view over a 1920x1080 preview, stored
            // as 1080x1920, gives 1.0 both ways; a 720x1280 view over it gives about 0.667.
            float widthScale = (float) getWidth() / frameWidth;
            float heightScale = (float) getHeight() / frameHeight;
            float density = getResources().getDisplayMetrics().density;
            // A zero radius turns the rounded rectangles into a plain square window.
            cornerRadius = 0f * density;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            strokeWidth = 4f * density;
            // Takes the activity lock and rewrites the shared border with view-space edges.
            Map<String, Float> area = activity.getPositionWithArea(this.getWidth(), this.getHeight(), widthScale, heightScale);
            float left = area.get("left"), right = area.get("right"), top = area.get("top"),
                    bottom = area.get("bottom");

            clipPath.reset();

            frameRect.set(left, top, right, bottom);
            clipPath.addRoundRect(frameRect, cornerRadius, cornerRadius, Path.Direction.CW);


            // Clips out the window so the fill and outline land only outside it; restore brings
            // back the full canvas for the corner marks.
            canvas.save();
            //消除不必要的区域
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);

            canvas.drawColor(activity.clipColor);
            canvas.drawRoundRect(frameRect, cornerRadius, cornerRadius,
                    strokePaint);
            canvas.restore();
            strokePaint.setColor(activity.normalColor);
            float tlLength = cornerLength;
            float lineWidth = strokeWidth;
            strokePaint.setStrokeWidth(lineWidth);
            // Eight lines, two per corner, each cornerLength plus half a stroke long and drawn
            // half a stroke inside the edge they follow: top-left first, then top-right,
            // bottom-right and bottom-left.
            canvas.drawLine(frameRect.left, frameRect.top
                            + lineWidth / 2, frameRect.left + tlLength
                            + lineWidth / 2, frameRect.top + lineWidth / 2,
                    strokePaint);
            canvas.drawLine(frameRect.left
                            + lineWidth / 2, frameRect.top + lineWidth
                            / 2, frameRect.left + lineWidth / 2,
                    frameRect.top + tlLength + lineWidth / 2,
                    strokePaint);
            canvas.drawLine(frameRect.right - tlLength
                            - lineWidth / 2, frameRect.top + lineWidth
                            / 2, frameRect.right, frameRect.top
                            + lineWidth / 2, strokePaint);
            canvas.drawLine(frameRect.right - lineWidth
                    / 2, frameRect.top + lineWidth / 2,
                    frameRect.right - lineWidth / 2, frameRect.top
                            + tlLength + lineWidth / 2, strokePaint);
            canvas.drawLine(frameRect.right - tlLength
                            - lineWidth / 2, frameRect.bottom
                            - lineWidth / 2, frameRect.right,
                    frameRect.bottom - lineWidth / 2, strokePaint);
            canvas.drawLine(frameRect.right - lineWidth
                    / 2, frameRect.bottom - tlLength - lineWidth
                    / 2, frameRect.right - lineWidth / 2,
                    frameRect.bottom - lineWidth / 2, strokePaint);
            canvas.drawLine(frameRect.left, frameRect.bottom
                            - lineWidth / 2, frameRect.left + tlLength
                            + lineWidth / 2, frameRect.bottom - lineWidth
                            / 2, strokePaint);
            canvas.drawLine(frameRect.left + lineWidth
                            / 2, frameRect.bottom - tlLength
                            - lineWidth / 2, frameRect.left + lineWidth
                            / 2, frameRect.bottom - lineWidth / 2,
                    strokePaint);

            // Same arguments as the earlier call, so the guide line uses the same window.
            Map<String, Float> guideArea = activity.getPositionWithArea(this.getWidth(), this.getHeight(), widthScale, heightScale);
            float guideLeft = guideArea.get("left"), guideRight = guideArea.get("right"), guideTop = guideArea.get("top"),
                    guideBottom = guideArea.get("bottom");
            strokePaint.setColor(0xFFF6B26B);
            strokePaint.setStrokeWidth(1);
            // Bar layout draws a horizontal line through the window's vertical middle; the
            // centered window gets a vertical line through its horizontal middle.
            if (activity.barLayout) {
                canvas.drawLine(guideLeft, guideTop + (guideBottom - guideTop) / 2,
                        guideRight, guideTop + (guideBottom - guideTop) / 2, strokePaint);
            } else {
                canvas.drawLine(guideLeft + (guideRight - guideLeft) / 2, guideTop,
                        guideLeft + (guideRight - guideLeft) / 2, guideBottom, strokePaint);
            }
        }
    }

}
