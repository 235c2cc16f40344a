package com.appbrain;

/**
 * Stand-in for the AppBrain SDK's interstitial listener (the SDK is not served by any package
 * registry), with the member names its caller implements: f() when an ad is loaded, g() and h()
 * when it is presented or clicked, a(int) when loading fails, a(boolean) when it is dismissed.
 */
public interface h_2 {
    void f();

    void g();

    void h();

    void a(int errorCode);

    void a(boolean wasClicked);
}
