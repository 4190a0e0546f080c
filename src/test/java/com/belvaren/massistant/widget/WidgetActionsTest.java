/*
 * Exercises what the widget does on taps and broadcasts: the settings screen, card flips, promo
 * links, the clock and microphone buttons, client settings, connectivity and alarm refreshes,
 * widget removal and client install. Most tests seed a widget's preferences with a city and cached
 * weather so its card shows a temperature without a network load. Each test then follows the
 * intents the widget produces and replays them as the launcher or the system would, by starting
 * services, building activities or calling the provider directly.
 */
package com.belvaren.massistant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvaren.massistant.widget.d.WeatherInfo;
import com.belvaren.massistant.widget.location.CityPickerActivity;
import com.belvaren.massistant.widget.preferences.PreferencesActivity;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;
import com.belvaren.massistant.widget.util.AppInstallRemoveReceiver;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {

    private static final String CLIENT = Host.CLIENT;

    private final Host host = new Host();

    /** A widget whose city has fresh weather. */
    private int placeWidgetWithWeather(String city, String temperature) {
        final int id = host.placeWidget();
        // Seeded before runServices so the first update finds the cached weather and shows it.
        saveWeather(id, city, temperature);
        host.runServices();
        return id;
    }

    private void saveWeather(int id, String city, String temperature) {
        final WidgetPreferences preferences = new WidgetPreferences(host.app, id);
        // Every seeded widget sits at latitude 50, longitude 10 under the given name, and the
        // cache entry names the same city.
        preferences.saveLocation(Host.address(city, 50, 10));
        // Temperatures are Celsius strings: "20" shows as "+20°" and as "+68°" once Fahrenheit is
        // chosen.
        final WeatherInfo weather = new WeatherInfo(temperature, "1");
        weather.setCity(city);
        preferences.saveWeatherCache(weather);
    }

    private Intent serviceIntent(String action, int id) {
        return new Intent(host.app, WidgetService.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    private List<Intent> broadcasts() {
        return shadowOf(host.app).getBroadcastIntents();
    }

    /**
     * Fails when nothing was broadcast, so it is called only after an action that broadcasts.
     */
    private Intent lastBroadcast() {
        final List<Intent> broadcasts = broadcasts();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void settingsScreenPicksCityAndFahrenheitShowsOnTheCard() {
        final int id = placeWidgetWithWeather("Moscow", "20");
        // Positive values carry a plus sign and the degree sign U+00B0.
        assertEquals("+20\u00B0", host.text(id, R.id.temperature));

        // The card tap queues a service start; running it opens the preferences screen for this
        // widget.
        host.view(id).findViewById(R.id.widget_card).performClick();
        host.runServices();
        final Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        final PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();

        final Preference city = activity.findPreference(host.app.getString(R.string.key_city_preference));
        assertEquals("Current city: Moscow", city.getSummary());
        // The click listener must start the picker with the widget's id, as the settings screen
        // was opened for it.
        city.getOnPreferenceClickListener().onPreferenceClick(city);
        final Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(CityPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        final ListPreference units = (ListPreference) activity.findPreference(
                host.app.getString(R.string.temperature_units_preference));
        assertEquals("Celsius", units.getSummary());
        // The listener must accept the change by returning true, and the summary then shows the
        // new unit's label.
        assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "F"));
        assertEquals("Fahrenheit", units.getSummary());
        // the host delivers the update to the widget provider
        final Intent update = lastBroadcast();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        // Calling onReceive by hand plays that delivery; runServices then runs the update it
        // queues.
        new WidgetProvider().onReceive(host.app, update);
        host.runServices();
        // 20 °C as Fahrenheit: 20 × 9/5 + 32 = 68.
        assertEquals("+68\u00B0", host.text(id, R.id.temperature));
    }

    /** A tap on the widget's bottom area, then what the launcher and Android do until the flip ends. */
    private void changeCard(int id) {
        host.view(id).findViewById(R.id.bottom).performClick();
        final Intent change = shadowOf(host.app).getNextStartedService();
        assertEquals("com.belvaren.massistant.widget.CHANGE_CARD", change.getAction());
        // Sets the on-screen bounds a launcher attaches; the flip activity places its frame from
        // them, so leftMargin must be 10.
        change.setSourceBounds(new Rect(10, 400, 470, 700));
        host.start(change);

        final Intent flip = shadowOf(host.app).getNextStartedActivity();
        final ActivityController<WidgetAnimationActivity> controller =
                Robolectric.buildActivity(WidgetAnimationActivity.class, flip).setup();
        final WidgetAnimationActivity activity = controller.get();
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                activity.findViewById(R.id.widget_frame).getLayoutParams();
        assertEquals(10, params.leftMargin);
        // Advances the main looper 100 ms a step, at most 40 steps or four seconds, running any
        // service starts the animation queues, until the activity finishes.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.runServices();
        }
        assertTrue(activity.isFinishing());
        // Destroying the activity lets the next flip build a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void tapOnBottomFlipsToPromoCardAndBack() {
        final int id = placeWidgetWithWeather("Moscow", "-3");
        assertEquals("-3\u00B0", host.text(id, R.id.temperature));

        changeCard(id);
        assertEquals(host.app.getString(R.string.promo_text), host.text(id, R.id.promo_txt));
        // The promo card is stored as card number -1; flipping back restores 0, the weather card.
        assertEquals(-1, new WidgetPreferences(host.app, id).getCardNum());

        changeCard(id);
        assertEquals("Moscow", host.text(id, R.id.city));
        assertEquals(0, new WidgetPreferences(host.app, id).getCardNum());
    }

    @Test
    public void promoCardTextAndLinkDependOnClientAndMarket() {
        final org.acra.d cards = new org.acra.d(host.app);
        // Without the client the button reads promo_btn; with version 1 installed it reads
        // promo_version_btn.
        assertEquals(host.app.getString(R.string.promo_btn), promoButton(cards));
        host.installClient(1);
        assertEquals(host.app.getString(R.string.promo_version_btn), promoButton(cards));

        final int id = host.placeWidget();
        host.runServices();
        // While no activity resolves the market link, the promo opens the alternative link.
        host.start(serviceIntent("com.belvaren.massistant.widget.SNOW_PROMO", id));
        assertEquals(Uri.parse(host.app.getString(R.string.client_alternative_link)),
                shadowOf(host.app).getNextStartedActivity().getData());

        final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CLIENT));
        // Once the market intent resolves, the same promo action opens the market link instead.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        host.start(serviceIntent("com.belvaren.massistant.widget.SNOW_PROMO", id));
        assertEquals(market.getData(), shadowOf(host.app).getNextStartedActivity().getData());
    }

    private String promoButton(org.acra.d cards) {
        // Applies a promo card's views and reads its button text.
        final View promo = cards.b().getRemoteViews().apply(host.app, null);
        return ((TextView) promo.findViewById(R.id.btn_promo)).getText().toString();
    }

    @Test
    public void clockTapGoesToClientAppOrInstalledAlarmClock() {
        final int id = placeWidgetWithWeather("Moscow", "1");
        // Registers a desk clock activity so the tap has an alarm app to open while the client is
        // absent.
        final ActivityInfo clock = new ActivityInfo();
        clock.packageName = "com.android.deskclock";
        clock.name = "com.android.deskclock.AlarmClock";
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(clock);

        host.view(id).findViewById(R.id.analog_clock).performClick();
        host.runServices();
        assertEquals(new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"),
                shadowOf(host.app).getNextStartedActivity().getComponent());

        // With client version 2 the tap broadcasts to the client package instead, and no activity
        // is started.
        host.installClient(2);
        host.view(id).findViewById(R.id.analog_clock).performClick();
        host.runServices();
        assertEquals("com.belvaren.massistant.ACTION_ALARM_CLOCK", lastBroadcast().getAction());
        assertEquals(CLIENT, lastBroadcast().getPackage());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void microphoneShowsWithSufficientClientAndVoiceOnAndOpensVoiceRecognition() {
        // The voice flag is set through preferences for id 0, not the placed widget's id.
        new WidgetPreferences(host.app, 0).setVoiceRecognitionEnabled(true);
        host.installClient(1);
        final int id = placeWidgetWithWeather("Moscow", "1");
        // Client version 1 keeps the microphone hidden even with voice on.
        assertEquals(View.GONE, host.view(id).findViewById(R.id.microphone).getVisibility());

        host.installClient(2);
        new WidgetPreferences(host.app, 0).setVoiceRecognitionEnabled(false);
        host.start(serviceIntent("com.belvaren.massistant.widget.UPDATE_WEATHER", id));
        // Version 2 with voice off also hides it; only both together show it.
        assertEquals(View.GONE, host.view(id).findViewById(R.id.microphone).getVisibility());

        new WidgetPreferences(host.app, 0).setVoiceRecognitionEnabled(true);
        host.start(serviceIntent("com.belvaren.massistant.widget.UPDATE_WEATHER", id));
        final View microphone = host.view(id).findViewById(R.id.microphone);
        assertEquals(View.VISIBLE, microphone.getVisibility());
        microphone.performClick();
        host.runServices();
        assertEquals("com.belvaren.massistant.ACTION_OPEN_VOICE_RECOGNITION", lastBroadcast().getAction());
        assertEquals(CLIENT, lastBroadcast().getPackage());
    }

    @Test
    public void clientSettingsAreSavedForEveryWidgetAndRefreshTheirCards() {
        final int first = placeWidgetWithWeather("Moscow", "10");
        final int second = placeWidgetWithWeather("Moscow", "10");
        final Intent settings = new Intent("com.belvaren.massistant.widget.ACTION_WIDGET_SETTINGS");
        settings.putExtra("EXTRA_VOICE_RECOGNITION_ENABLED", true);
        settings.putExtra("EXTRA_CITY", "Moscow");
        settings.putExtra("EXTRA_COUNTRY", "Russia");
        settings.putExtra("EXTRA_LATITUDE", 55.7558f);
        settings.putExtra("EXTRA_LONGITUDE", 37.6173f);
        settings.putExtra("EXTRA_UNITS_DEGREES", "F");
        // One broadcast, no widget id in it, must reach both placed widgets.
        host.app.sendBroadcast(settings);

        // Both cards go from 10 °C to 50 °F (10 × 9/5 + 32) once the broadcast's work ends.
        assertEquals("+50\u00B0", host.awaitText(first, R.id.temperature, "+50\u00B0"));
        assertEquals("+50\u00B0", host.awaitText(second, R.id.temperature, "+50\u00B0"));
        final WidgetPreferences preferences = new WidgetPreferences(host.app, second);
        assertEquals("Russia", preferences.getLocation().getCountryName());
        assertEquals(55.7558, preferences.getLocation().getLatitude(), 0.0001);
        assertTrue(preferences.isVoiceRecognitionEnabled());
    }

    @Test
    public void connectivityUpdateCardAndAlarmRefreshTheShownCard() throws Exception {
        final int id = host.placeWidget();
        host.runServices();
        // With no city saved yet the card shows the city-undefined error.
        assertEquals(host.app.getString(R.string.city_undefined), host.text(id, R.id.error));

        saveWeather(id, "Paris", "6");
        final WidgetPreferences preferences = new WidgetPreferences(host.app, id);
        // A connectivity change alone must refresh the card from the cache seeded just above.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+6\u00B0", host.text(id, R.id.temperature));

        // the card's timestamp: the cache expiry or the next refresh slot, whichever comes first
        final ShadowAlarmManager alarmManager = shadowOf(
                (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.peekNextScheduledAlarm();
        // The alarm falls no later than an hour after the cache time and still lies in the future.
        assertTrue(alarm.triggerAtTime <= preferences.getWeatherCacheTimestamp() + 60 * 60 * 1000);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // another widget's card has its own alarm, which refreshes that widget
        final int other = placeWidgetWithWeather("Berlin", "3");
        final Set<Integer> refreshed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarmManager.getScheduledAlarms()) {
            // Each alarm's saved intent carries one widget id; together they must be exactly the
            // two widgets.
            refreshed.add(shadowOf(scheduled.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
        assertEquals(Set.of(id, other), refreshed);

        preferences.setTemperatureUnits("F");
        // 6 °C as Fahrenheit: 6 × 9/5 + 32 = 42.8, shown rounded as "+43°".
        host.app.sendBroadcast(new Intent("com.belvaren.massistant.UPDATE_CARD"));
        assertEquals("+43\u00B0", host.awaitText(id, R.id.temperature, "+43\u00B0"));

        preferences.setTemperatureUnits("C");
        // Firing the first widget's alarm queues its refresh; with units back to C the card shows
        // "+6°" again.
        alarm.operation.send();
        host.runServices();
        assertEquals("+6\u00B0", host.text(id, R.id.temperature));
    }

    @Test
    public void removingWidgetClearsOnlyItsEntriesAndTheLastClearsAll() {
        // Keys end with the widget id, and "13" ends with "3", so removing widget 3 must still
        // leave widget 13's entries.
        new WidgetPreferences(host.app, 3).setTemperatureUnits("F");
        new WidgetPreferences(host.app, 13).setTemperatureUnits("F");
        new WidgetPreferences(host.app, 13).setVoiceRecognitionEnabled(true);
        new WidgetProvider().onDeleted(host.app, new int[]{3});
        // Widget 3 reads back C once its entries are gone.
        assertEquals("C", new WidgetPreferences(host.app, 3).getTemperatureUnits());
        assertEquals("F", new WidgetPreferences(host.app, 13).getTemperatureUnits());

        new WidgetProvider().onDisabled(host.app);
        // onDisabled, sent when the last widget goes, must leave the default preferences empty.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getAll().isEmpty());
    }

    @Test
    public void clientInstallUpdatesEveryPlacedWidget() {
        final int first = host.placeWidget();
        final int second = host.placeWidget();
        final AppInstallRemoveReceiver receiver = new AppInstallRemoveReceiver();
        // Counting broadcasts first shows that an unrelated package sends none.
        final int before = broadcasts().size();
        receiver.onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        assertEquals(before, broadcasts().size());

        // The client package's install sends one update to the provider naming both widgets, in
        // placement order.
        receiver.onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CLIENT)));
        final Intent update = lastBroadcast();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(new ComponentName(host.app, WidgetProvider.class), update.getComponent());
        assertEquals(first, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertEquals(second, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[1]);
    }
}
