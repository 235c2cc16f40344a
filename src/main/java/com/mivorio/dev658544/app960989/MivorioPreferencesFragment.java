package com.mivorio.dev658544.app960989;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * onCreatePreferences is overridden empty and made final, so subclasses cannot change it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
