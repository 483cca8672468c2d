package com.pelrofen.exp.sdk;

/**
 * Result of a recognition that gives one text: the number or QR text and its type, or an error code.
 */
public interface IRecogStatusListener {

    /**
     * type is 1 for a bar code and 2 for a QR code from recognizeExpSelect; DetectQRCode reports
     * 0.
     */
    void onRecognizeExp(String result, int type);

    void onRecognizeError(int code);
}
