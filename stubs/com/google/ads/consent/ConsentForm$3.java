package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the show listener that the consent SDK's form sets on its dialog (the SDK is not
 * served by any package registry). It does nothing when the dialog shows.
 */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm consentForm) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
