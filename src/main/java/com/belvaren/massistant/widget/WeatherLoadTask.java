/*
 * loadWeather posts this to the service handler when a city is set but no cached weather exists.
 * run builds that widget's preferences and WeatherProvider, then moves the fetch onto a new
 * WeatherUpdateTask thread, off the handler's thread.
 */
package com.belvaren.massistant.widget;

import com.belvaren.massistant.widget.preferences.WidgetPreferences;
import com.belvaren.massistant.widget.d.WeatherProvider;

/**
* Its first loads weather data, and then starts service with updated weather data
*/
final class WeatherLoadTask implements Runnable {

    final WidgetService service;
    int widgetId;

    public WeatherLoadTask(WidgetService service, int widgetId) {
        this.service = service;
        this.widgetId = widgetId;
    }

    @Override
    public final void run() {
        final WidgetPreferences preferences = new WidgetPreferences(service, widgetId);
        final WeatherProvider weatherAgent = new WeatherProvider(preferences, service.getApplicationContext());
        new Thread(new WeatherUpdateTask(this, weatherAgent)).start();
    }
}
