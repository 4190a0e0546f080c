/*
 * Posted by WeatherUpdateTask after every load attempt; clearing the field lets loadWeather
 * schedule a new load.
 */
package com.belvaren.massistant.widget;

final class ClearPendingTask implements Runnable {
    private WeatherUpdateTask task;

    ClearPendingTask(WeatherUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.loadTask.service.pendingWeatherTask = null;
    }
}
