package com.pelrofen.exp.sdk.key;

import android.content.Context;

public class ScreenUtil {

    /**
     * dp to pixels at the display's density, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // Math.round rounds halves up, so 50 dp at density 2.75 is 137.5 and becomes 138 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
