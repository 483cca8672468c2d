package com.pelrofen.exp.sdk;

/**
 * Result of recognizeExpAndBar: the waybill number and the phone, or an error code.
 */
public interface IRecogBarAndPhoneListener {

    /**
     * An absent part arrives as an empty string, as the tests show.
     */
    void onRecognizeExpAndPhone(String number, String phone);

    void onRecognizeError(int code);
}
