/*
 * Shows and edits one widget's settings. onCreate reads the widget id from the launching intent
 * and wires the city and temperature preferences, and onResume refreshes their summaries from
 * WidgetPreferences. Each accepted change is stored and followed by an update broadcast to
 * WidgetProvider for this widget only. The city is chosen in a separate activity, so onResume is
 * where a newly picked city becomes visible.
 */
package com.belvaren.massistant.widget.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.WidgetProvider;

/**
 * {@link PreferencesActivity} allows user to change city and temperature units.
 * Every modification leads to the view update.
 */
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Package-private so CityPickerClickListener can forward it; 0 when the intent carries no id.
     */
    int appWidgetId;
    private Preference cityPreference;
    private ListPreference temperaturePreference;

    private WidgetPreferences preferences;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        addPreferencesFromResource(R.xml.preferences);
        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra("appWidgetId", 0);
        preferences = new WidgetPreferences(this, appWidgetId);

        cityPreference = findPreference(getString(R.string.key_city_preference));
        cityPreference.setOnPreferenceClickListener(new CityPickerClickListener(this));

        temperaturePreference = (ListPreference) findPreference(getString(R.string.temperature_units_preference));
        temperaturePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getLocation returns null unless country, city and both coordinates are stored, so a null
        // here means no city has been picked and the generic summary is shown.
        String locality = preferences.getLocation() == null ? null : preferences.getLocation().getLocality();
        String displaySummary = locality == null ?
                getString(R.string.summary_city_preference) :
                String.format(getString(R.string.selected_city), locality);
        cityPreference.setSummary(displaySummary);
        temperaturePreference.setSummary(getUnitLabel(preferences.getTemperatureUnits()));
        temperaturePreference.setValue(preferences.getTemperatureUnits());
    }

    /**
     * Returns the label of temperature units from entry values.
     *
     * @param value the stored units value
     * @return the matching entry label, or an empty string if none matches
     */
    private String getUnitLabel(String value) {
        CharSequence[] values = temperaturePreference.getEntryValues();
        // Entries and entry values are parallel arrays: the label is taken at the index of the
        // value matched case-insensitively, so a stored value differing only in case still finds
        // its label.
        for (int i = 0; i < values.length; i++)
            if (values[i].toString().equalsIgnoreCase(value))
                return temperaturePreference.getEntries()[i].toString();
        return "";
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue == null)
            return false;
        // Only the temperature key is stored here; a change to any other preference still reaches
        // the broadcast below. Returning true lets the preference keep the new value.
        if (preference.getKey().equalsIgnoreCase(getString(R.string.temperature_units_preference))) {
            preferences.setTemperatureUnits(newValue.toString());
            temperaturePreference.setSummary(getUnitLabel(newValue.toString()));
        }
        //widget update
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {appWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        return true;
    }

}
