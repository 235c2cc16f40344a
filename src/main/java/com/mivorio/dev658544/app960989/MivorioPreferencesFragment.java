package com.mivorio.dev658544.app960989;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * a() is overridden with an empty body and made final, so subclasses cannot change it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
