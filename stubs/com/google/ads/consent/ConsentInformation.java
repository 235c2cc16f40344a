package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's consent information (the SDK is not served by any package
 * registry). b() tells whether the user is tagged as under the age of consent; nobody is.
 */
public class ConsentInformation {
    public static ConsentInformation a(Context context) {
        return new ConsentInformation();
    }

    public boolean b() {
        return false;
    }
}
