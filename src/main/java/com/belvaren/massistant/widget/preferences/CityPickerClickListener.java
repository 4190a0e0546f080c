/*
 * Handles a click on the city preference by starting CityPickerActivity with the appWidgetId that
 * PreferencesActivity read from its own launching intent, so the picked city is tied to that
 * widget; returning true marks the click as consumed.
 */
package com.belvaren.massistant.widget.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.belvaren.massistant.widget.location.CityPickerActivity;

/**
 * Opens the city picker for the widget being configured.
 */
final class CityPickerClickListener implements Preference.OnPreferenceClickListener {
    private PreferencesActivity activity;

    CityPickerClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity, CityPickerActivity.class);
        intent.putExtra("appWidgetId", activity.appWidgetId);
        activity.startActivity(intent);
        return true;
    }
}
