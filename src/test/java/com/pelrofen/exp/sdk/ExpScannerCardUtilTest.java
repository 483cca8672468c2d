package com.pelrofen.exp.sdk;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpScannerCardUtilTest {

    @Test
    public void engineStartHandsBackTheLicenceRefusal() {
        Application application = RuntimeEnvironment.getApplication();
        ExpScannerCardUtil util = new ExpScannerCardUtil();
        assertNotEquals(0, util.initExpRecognizer(application, "any-key"));
        assertNotEquals(0, util.initRecognizer(application, "any-key"));
        util.releaseExpRecognizer();
    }
}
