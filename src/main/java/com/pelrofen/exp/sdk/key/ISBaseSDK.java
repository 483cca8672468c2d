package com.pelrofen.exp.sdk.key;

import android.app.Application;
import android.content.pm.PackageManager;

import com.pelrofen.nativelib.ExpScanner;

/**
 * Starts and stops the recognition engine for the host app.
 */
public class ISBaseSDK {

    /**
     * 初始化识别引擎
     * @param appKey 授权 key, handed to the engine as the licence content
     * @return the engine's code: 0 when it started, otherwise the error code
     */
    public int initRecognizer(Application application, String appKey) {
        // Stays null if the package lookup fails, and the engine then gets a null version.
        String versionName = null;
        try {
            versionName = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null appKey reaches the engine as null bytes. Otherwise the key is encoded with the
        // platform charset.
        return ExpScanner.InitEngine(application, application.getFilesDir().getAbsolutePath(),
                new String[]{application.getPackageName()}, versionName,
                appKey == null ? null : appKey.getBytes());
    }

    /**
     * 释放识别引擎
     */
    public void releaseRecognizer() {
        ExpScanner.Destroy();
    }
}
