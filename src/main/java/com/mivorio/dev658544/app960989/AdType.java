/*
 * Int constants for kinds of ad, compared with what getAdType() returns.
 */
package com.mivorio.dev658544.app960989;

/**
 * Kinds of ad, as the int that a helper's getAdType() returns.
 */
final class AdType {
    static final int NONE = 0;
    static final int INTERSTITIAL = 1;
}
