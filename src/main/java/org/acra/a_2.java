package org.acra;

import android.content.SharedPreferences;

/**
 * Listens to changes of the acra.disable and acra.enable preferences and
 * disables or re-initialises error reporting accordingly.
 */
final class a_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Handles the preference changes to disable / enable Acra.
     * 
     * @param prefs
     *            the changed prefs.
     * @param key
     *            the keys that was changed.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any other key leaves reporting unchanged.
        if ("acra.disable".equals(key)
                || "acra.enable".equals(key)) {
            // do enable if enable is true (legacy preference)
            // do enable if disable is false
            // do disable if disable is true

            Boolean disable = false;
            try {
                // Get the disable value from prefs; if it's not found then
                // the enabled value decides; if that is not found either,
                // ACRA hasn't been disabled.
                final boolean enable = prefs.getBoolean("acra.enable", true);
                // acra.disable wins when present. Otherwise the legacy acra.enable is inverted, so
                // enable=false alone disables reporting. With neither key set, disable is false.
                disable = prefs.getBoolean("acra.disable", !enable);
            } catch (Exception e) {
                // if the preferences can't be read, reporting stays enabled
            }

            // Reading errors leave disable false, so reporting is re-initialised in that case.
            if (disable) {
                ErrorReporter.b().e();
            } else {
                try {
                    // Any c_2 thrown here is swallowed, so a failed re-initialisation does not
                    // reach the preference change caller.
                    ACRA.initAcra();
                } catch (c_2 e) {
                }
            }
        }
    }

}
