package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the consent SDK's consent form (the SDK is not served by any package registry),
 * with the fields its caller reads. It has no form to fetch, so load() reports a load error to the
 * listener, as the SDK does when the form cannot be loaded.
 */
public class ConsentForm {
    public enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public ConsentFormListener listener;
    public Context context;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        // Fails at once within load(), while the SDK first sets LOADING and answers after fetching
        // the form.
        listener.b();
    }
}
