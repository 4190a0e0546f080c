/*
 * Stand-in for the crash-reporting library's entry point (stubs/, not the library): keeps the
 * application's configuration and turns reporting on and off.
 */
package org.acra;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.acra.a.a;

public final class ACRA {

    private static a config;
    /** held here: SharedPreferences keep their listeners only weakly */
    private static a_2 preferenceListener;

    private ACRA() {
    }

    public static void init(Application application) {
        config = application.getClass().getAnnotation(a.class);
        ErrorReporter.init(application);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        preferenceListener = new a_2();
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // the stored acra.disable / acra.enable values decide as a change of them would
        preferenceListener.onSharedPreferenceChanged(prefs, "acra.disable");
    }

    public static a getConfig() {
        return config;
    }

    static void initAcra() throws c_2 {
        if (config == null || TextUtils.isEmpty(config.b())) {
            throw new c_2("No form URI to post crash reports to");
        }
        ErrorReporter.b().enable();
    }
}
