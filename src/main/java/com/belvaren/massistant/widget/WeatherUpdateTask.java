/*
 * Runs on its own thread. When getWeather returns data, it starts WidgetService with
 * UPDATE_WEATHER for the widget so the card is rebuilt. Either way it posts ClearPendingTask to
 * the service handler, so a failed load does not block later loads.
 */
package com.belvaren.massistant.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.belvaren.massistant.widget.d.WeatherProvider;

final class WeatherUpdateTask implements Runnable {

    private WeatherProvider weatherLoader;
    final WeatherLoadTask loadTask;

    WeatherUpdateTask(WeatherLoadTask loadTask, WeatherProvider weatherLoader) {
        this.loadTask = loadTask;
        this.weatherLoader = weatherLoader;
    }

    @Override
    public final void run() {

        if (weatherLoader.getWeather() != null) {
            final Intent i = new Intent(loadTask.service, WidgetService.class);
            i.setAction("com.belvaren.massistant.widget.UPDATE_WEATHER");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, loadTask.widgetId);
            loadTask.service.startService(i);
        }
        loadTask.service.handler.post(new ClearPendingTask(this));

    }

}
