package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's form listener (the SDK is not served by any package registry),
 * with the member names its caller uses: a() when the form is loaded, b() when it fails, and
 * a(ConsentStatus) when the user closes it with an answer.
 */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void a(ConsentStatus consentStatus) {
    }
}
