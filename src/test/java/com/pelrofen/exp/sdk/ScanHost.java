package com.pelrofen.exp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/**
 * The host's part of a scan under Robolectric, where a device and its window system would do it:
 * a back camera, the scan screen with its preview surface, and the camera's frames.
 */
final class ScanHost {

    private ScanHost() {
    }

    /** A back camera whose sensor is turned a quarter, as on phones held upright. */
    static void registerBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera id 0. ShadowCamera counts only cameras added this way, so without this call the
        // screen finds none.
        ShadowCamera.addCameraInfo(0, info);
    }

    static ActivityController<ISCardScanActivity> start(Intent intent) {
        // setClass keeps the caller's extras but always aims the intent at the scan screen.
        ActivityController<ISCardScanActivity> controller = Robolectric.buildActivity(ISCardScanActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)).setup();
        // Robolectric never creates the preview surface, so its callbacks are run here, after
        // setup has registered them.
        showSurface(controller.get());
        return controller;
    }

    /** What the window system does once the preview's surface exists. */
    static void showSurface(Activity activity) {
        // The screen must hold a SurfaceView; otherwise find gives null and the next line throws.
        SurfaceView surfaceView = find(activity.getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
    }

    /**
     * Searches depth first in child order, the view itself included; null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands a frame to the preview callback once the screen has taken the previous one. */
    static void feed(Camera camera, byte[] nv21) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Private fields are read by name, so renaming them breaks this helper.
            Object screen = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
            Object worker = ReflectionHelpers.getField(screen, "previewThread");
            // No worker yet, or an empty queue, means the last frame was taken; 500 tries 10 ms
            // apart wait about 5 s.
            if (worker == null || ((Collection<?>) ReflectionHelpers.getField(worker, "frameQueue")).isEmpty()) {
                shadowOf(camera).invokePreviewCallback(nv21);
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the screen took no frame");
    }
}
