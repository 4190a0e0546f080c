package com.belvaren.massistant.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The app as a device runs it: under Robolectric its package has no signature, which
 * WidgetApplication reads, so the host's package manager gets one before the real start.
 */
public class SignedWidgetApplication extends WidgetApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        super.onCreate();
    }
}
