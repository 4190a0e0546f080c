/*
 * Runs on a thread started by ActionReceiver and applies broadcasts to every widget. For the
 * settings action it reads the extras once, then writes into each widget's WidgetPreferences only
 * the values the intent carries. For that action and for UPDATE_CARD, each widget whose holder is
 * on card 0 is redrawn by calling WidgetService.processAction with UPDATE_CURRENT_CARD on this
 * same thread.
 */
package com.belvaren.massistant.widget;

import android.content.Intent;
import android.location.Address;

import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.util.Locale;

final class ActionProcessingTask implements Runnable {
    private ActionReceiver receiver;
    private Intent intent;

    ActionProcessingTask(ActionReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public final void run() {
        final WidgetService service = receiver.service;
        final String action = intent.getAction();

        // The settings action matches case-insensitively, while the UPDATE_CARD branch below needs
        // an exact match.
        if ("com.belvaren.massistant.widget.ACTION_WIDGET_SETTINGS".equalsIgnoreCase(action)) {

            // first of all, enumerate all widgets
            final int[] appWidgetIds = service.getWidgetIds();

            // obtain updated settings goodies
            final boolean voiceRecognition = intent.getBooleanExtra("EXTRA_VOICE_RECOGNITION_ENABLED", false);

            // A missing coordinate extra falls back to 666f, which widens exactly to 666.0 for the
            // check below. Country and city are saved only together with both coordinates.
            final Address location = new Address(Locale.getDefault());
            location.setCountryName(intent.getStringExtra("EXTRA_COUNTRY"));
            location.setLocality(intent.getStringExtra("EXTRA_CITY"));
            location.setLatitude(intent.getFloatExtra("EXTRA_LATITUDE", 666f));
            location.setLongitude(intent.getFloatExtra("EXTRA_LONGITUDE", 666f));


            final String temperatureUnits = intent.getStringExtra("EXTRA_UNITS_DEGREES");


            // enumerating all widgets and applying settings for them
            for (int appWidgetId : appWidgetIds) {
                final WidgetPreferences preferences = new WidgetPreferences(service, appWidgetId);

                // hasExtra keeps an intent without the flag from overwriting the stored value with
                // the false default.
                if (intent.hasExtra("EXTRA_VOICE_RECOGNITION_ENABLED")) {
                    preferences.setVoiceRecognitionEnabled(voiceRecognition); // here we getting from intent
                }

                // 666 marks a missing coordinate
                if (location.getLatitude() != 666.0 && location.getLongitude() != 666.0) {
                    // Example: latitude 55.7 with no longitude extra leaves longitude at 666.0, so
                    // nothing of the place is saved, not even the city.
                    preferences.saveLocation(location);
                }

                if (intent.hasExtra("EXTRA_UNITS_DEGREES")) {
                    preferences.setTemperatureUnits(temperatureUnits);
                }

                final CardHolder holder = service.getWidgetState(appWidgetId);
                if (holder.cardNumber == 0) {
                    final Intent updateIntent = new Intent("com.belvaren.massistant.widget.UPDATE_CURRENT_CARD");
                    service.processAction(appWidgetId, updateIntent);
                }

            }
        } else if ("com.belvaren.massistant.UPDATE_CARD".equals(action)) {

            int[] appWidgetIds = service.getWidgetIds();

            // if some widget is showing weather - update it
            for (int appWidgetId : appWidgetIds) {
                CardHolder holder = service.getWidgetState(appWidgetId);
                if (holder.cardNumber == 0) {
                    final Intent updateIntent = new Intent("com.belvaren.massistant.widget.UPDATE_CURRENT_CARD");
                    service.processAction(appWidgetId, updateIntent);
                }
            }
        }
    }
}
