package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK's interstitial request (the SDK is not served by any package
 * registry), with the member names its caller uses: a() creates a request, a(h_2) sets its
 * listener, a(Context) preloads it and b(Context) shows it. It has no ads: nothing is ever loaded
 * and showing always fails.
 */
public class g_2 {
    public static g_2 a() {
        return new g_2();
    }

    public g_2 a(h_2 listener) {
        return this;
    }

    public g_2 a(Context context) {
        return this;
    }

    public boolean b(Context context) {
        return false;
    }
}
