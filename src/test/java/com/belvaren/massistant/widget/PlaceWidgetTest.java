/*
 * Follows a newly placed widget that has no city yet: placing it queues an update service start
 * for its id, and running that broadcasts a settings request to the client package while the card
 * shows the city-undefined error. A tap on that card then starts the city picker for the same
 * widget id.
 */
package com.belvaren.massistant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.belvaren.massistant.widget.location.CityPickerActivity;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceWidgetTest {

    private final Host host = new Host();

    @Test
    public void placedWidgetAsksClientForSettingsAndShowsCityUndefinedCard() {
        // the app started as a release build: crash reporting is on
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertEquals("Weather widget", host.app.getApplicationInfo().loadLabel(host.app.getPackageManager()).toString());

        final int id = host.placeWidget();
        // peek leaves the intent queued, so runServices below still delivers it.
        final Intent update = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.belvaren.massistant.widget.UPDATE_WIDGET", update.getAction());
        assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        host.runServices();

        // The settings request must be the first broadcast recorded.
        final Intent settings = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("com.belvaren.massistant.ACTION_GET_WIDGET_SETTINGS", settings.getAction());
        assertEquals("com.belvaren.massistant", settings.getPackage());
        // With no city known, the error view is the visible card text.
        assertEquals(host.app.getString(R.string.city_undefined), host.text(id, R.id.error));

        // a tap on the card opens the city picker for this widget
        host.view(id).findViewById(R.id.error_layout).performClick();
        // The tap's effect reaches the activity queue only after the queued service start runs.
        host.runServices();
        final Intent picker = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CityPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
