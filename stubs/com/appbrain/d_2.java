package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK's entry class (the SDK is not served by any package registry),
 * with the member name its caller uses: a(Context) initializes the SDK, which here does nothing.
 */
public class d_2 {
    public static void a(Context context) {
    }
}
