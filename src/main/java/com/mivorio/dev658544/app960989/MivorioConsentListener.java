/*
 * Connects the consent form to MivorioApplication. The two status callbacks store on the
 * application whether personalized ads were chosen. The third callback decides between showing the
 * application's stored form as a full-screen dialog with a transparent background and calling b()
 * on the form's listener instead.
 */
package com.mivorio.dev658544.app960989;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener that stores on the application whether personalized ads were chosen.
 */
final class MivorioConsentListener extends ConsentFormListener {
    final MivorioApplication application;

    MivorioConsentListener(MivorioApplication application) {
        this.application = application;
    }

    @Override
    public void a(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED clears the flag.
        if(consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            application.personalized = true;
        } else {
            application.personalized = false;
        }
    }

    @Override
    public void b() {
        // b() also leaves personalized false.
        application.personalized = false;
    }

    /**
     * The dialog is shown only when the form is loaded and the ConsentInformation check is false;
     * otherwise, or if it fails to show, listener.b() runs.
     */
    @Override
    public void a() {
        // Reads the form kept on the application, which must be set before this runs.
        ConsentForm consentForm = application.consentForm;
        // A form that has not finished loading cannot be shown, so its listener is told through
        // b() instead.
        if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
            consentForm.listener.b();
        } else if (ConsentInformation.a(consentForm.context).b()) {
            consentForm.listener.b();
        } else {
            // MATCH_PARENT fills the window both ways; a TRANSPARENT ColorDrawable gives a fully
            // transparent background.
            consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            if (!consentForm.dialog.isShowing()) {
                consentForm.listener.b();
            }
        }
    }
}
