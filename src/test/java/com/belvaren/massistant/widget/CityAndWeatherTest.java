/*
 * Drives the city picker and the widget card together under Robolectric. Typing a name or pressing
 * the locate button fills a list from a background search thread, and picking a row finishes the
 * picker so that the card then shows the city, temperature, date and a scene chosen by month and
 * hour. Every test shares a Host, a widget id placed in setUp and a picker already set up for that
 * id. The awaitList helper polls the main looper until the search results land. Other tests cover
 * location providers, empty and failed searches, the per-widget hourly weather cache and the
 * southern-hemisphere season shift.
 */
package com.belvaren.massistant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvaren.massistant.widget.b.ResourceMapping;
import com.belvaren.massistant.widget.d.WeatherProvider;
import com.belvaren.massistant.widget.location.CityPickerActivity;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CityAndWeatherTest {

    private final Host host = new Host();
    /**
     * Id of the widget placed in setUp; it goes to the picker as EXTRA_APPWIDGET_ID and must come
     * back in the picker's result intent.
     */
    private int id;
    private ActivityController<CityPickerActivity> controller;
    private CityPickerActivity picker;
    /**
     * Shadow of the system location manager, used to switch providers on and off, set last known
     * locations and push simulated fixes.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Started before the widget is placed, because settle() two lines down already runs the
        // widget's service work.
        StubServers.start();
        id = host.placeWidget();
        // Lets the placed widget's first update and any weather load finish before the picker
        // opens, so later assertions see only what the picker causes.
        host.settle();
        // setup() takes the activity through create, start and resume, so the search field and its
        // listeners are live before any test types.
        controller = Robolectric.buildActivity(CityPickerActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        picker = controller.get();
        locations = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Waits for the search thread to show a list of that many rows. */
    private ListView awaitList(int rows) {
        final ListView list = picker.findViewById(R.id.search_city_list);
        // Up to 100 rounds with 50 ms sleeps, about five seconds; the main looper is idled each
        // round so that posts from the search thread get delivered.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final ListAdapter adapter = list.getAdapter();
            // The progress check is needed because an adapter can already hold the expected count,
            // for example 0 rows, while a search is still running.
            if (adapter != null && adapter.getCount() == rows
                    && picker.findViewById(R.id.search_city_progress).getVisibility() != View.VISIBLE) {
                return list;
            }
            Host.sleep(50);
        }
        // The message prints the adapter, its row count and the progress visibility, so a timeout
        // shows which of the three conditions failed.
        throw new AssertionError("no list of " + rows + " rows: " + list.getAdapter() + " " + (list.getAdapter() == null ? "" : list.getAdapter().getCount()) + " " + picker.findViewById(R.id.search_city_progress).getVisibility());
    }

    private static String row(ListView list, int position) {
        // Each row is a map; city_name and adm_name are joined with " | ", giving for example
        // "London | England, United Kingdom".
        final Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(position);
        return row.get("city_name") + " | " + row.get("adm_name");
    }

    @Test
    public void typedCityIsListedPickedAndShowsItsWeather() {
        ((EditText) picker.findViewById(R.id.search_city_text)).setText("lon");
        // Typing "lon" must yield exactly two rows, in the order the search returns them.
        final ListView list = awaitList(2);
        assertEquals("London | England, United Kingdom", row(list, 0));
        assertEquals("Londrina | Paraná, Brazil", row(list, 1));

        // Clicking the first row must finish the picker with RESULT_OK and the same widget id;
        // after the settle below the card shows the picked city.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(picker.isFinishing());

        // Runs the service starts queued by the pick and the main looper, so the card's texts can
        // be read.
        host.settle();
        assertEquals("London", host.text(id, R.id.city));
        assertEquals("+8\u00B0", host.text(id, R.id.temperature));
        // The date must read as a weekday, a day number and a month name, such as "Monday, 3
        // March".
        assertTrue(host.text(id, R.id.date).matches("[A-Z][a-z]+day, \\d+ [A-Z][a-z]+"));
        // Host.text returns null when the view is missing or it or any parent is not visible, so
        // null means no error is on show.
        assertNull(host.text(id, R.id.error));

        // the scene for the season and the time of day
        final Calendar now = Calendar.getInstance();
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        // Day background from hour 8 up to but not including hour 20; at 20:00 the night image is
        // expected.
        assertEquals(hour >= 8 && hour < 20 ? R.drawable.bg_day : R.drawable.bg_night, image(id, R.id.background));
        assertEquals(LANDS[now.get(Calendar.MONTH)], image(id, R.id.land));
        assertEquals(R.drawable.house, image(id, R.id.home));
        assertEquals(R.drawable.precipitation_2, image(id, R.id.precipitation));

        // drawn as the launcher shows it: the precipitation band leaves the rest of the scene seen
        final View card = host.view(id);
        // Measured at exactly 400 px wide with unbounded height, then laid out at its measured
        // size so draw() paints every layer into the bitmap.
        card.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(card.getMeasuredWidth(), card.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        // Each probe compares a scene pixel with the top-left pixel of the drawable expected
        // there: precipitation at the top centre, background below it, the house on the left, the
        // land on the right, showing the band does not hide the rest.
        assertEquals(colour(R.drawable.precipitation_2), bitmap.getPixel(200, 10));
        assertEquals(colour(image(id, R.id.background)), bitmap.getPixel(100, 40));
        assertEquals(colour(R.drawable.house), bitmap.getPixel(40, 80));
        assertEquals(colour(LANDS[now.get(Calendar.MONTH)]), bitmap.getPixel(290, 100));
        // another precipitation code has another colour
        assertNotEquals(colour(R.drawable.precipitation_2),
                colour(ResourceMapping.getInstance(host.app).getPrecipitationId(id, 3)));
    }

    private int colour(int drawableId) {
        // Decodes the drawable resource and reads its pixel at (0, 0), the colour the scene probes
        // above are compared with.
        return BitmapFactory.decodeResource(host.app.getResources(), drawableId).getPixel(0, 0);
    }

    /** The land of each month's season, January first. */
    private static final int[] LANDS = {R.drawable.land_winter, R.drawable.land_winter,
            R.drawable.land_spring, R.drawable.land_spring, R.drawable.land_spring,
            R.drawable.land_summer, R.drawable.land_summer, R.drawable.land_summer,
            R.drawable.land_autumn, R.drawable.land_autumn, R.drawable.land_autumn, R.drawable.land_winter};

    private int image(int id, int viewId) {
        // Reads the resource id the view's drawable was created from, so an image view can be
        // compared with an R.drawable id.
        return shadowOf(((ImageView) host.view(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void southernCitySceneIsHalfAYearAhead() throws Exception {
        // the mapping is made once per process; this test starts as a new process would
        final Field lastPackageName = ResourceMapping.class.getDeclaredField("lastPackageName");
        lastPackageName.setAccessible(true);
        lastPackageName.set(null, null);
        // Widget 21 gets a southern latitude; widget 22 is given no location here.
        new WidgetPreferences(host.app, 21).saveLocation(Host.address("Sydney", -33.8688, 151.2093));
        final int month = Calendar.getInstance().get(Calendar.MONTH);
        // The southern land is six months ahead: in December (index 11) it expects LANDS[(11 + 6)
        // % 12] = LANDS[5], the summer land, while widget 22 gets LANDS[11], winter.
        assertEquals(LANDS[(month + 6) % 12], ResourceMapping.getInstance(host.app).getLandId(21, 1));
        assertEquals(LANDS[month], ResourceMapping.getInstance(host.app).getLandId(22, 1));
    }

    @Test
    public void nameWithNoMatchShowsEmptyViewAndEmptyTextClearsTheList() throws Exception {
        final EditText text = picker.findViewById(R.id.search_city_text);
        // A name with no match must give zero rows and show the empty view.
        text.setText("Atlantis");
        awaitList(0);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.search_empty).getVisibility());

        text.setText("Par");
        awaitList(1);
        assertEquals(View.GONE, picker.findViewById(R.id.search_empty).getVisibility());
        // Emptying the field also gives zero rows but, unlike a search with no match, hides the
        // empty view and brings back the locate button.
        text.setText("");
        awaitList(0);
        assertEquals(View.GONE, picker.findViewById(R.id.search_empty).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.search_city_button).getVisibility());

        // no connection to the geocoder can be made: the list of the last name doesn't stand for
        // the new one
        text.setText("Par");
        awaitList(1);
        // The default socket factory is static, so the working one is kept and put back in
        // finally; otherwise later tests would keep failing to connect.
        final SSLSocketFactory reachable = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A TLS context given an empty trust manager array can verify no server certificate, so
        // every HTTPS handshake made through it fails.
        final SSLContext trustingNoOne = SSLContext.getInstance("TLS");
        trustingNoOne.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNoOne.getSocketFactory());
        try {
            text.setText("Lon");
            // With the connection failing, the list must drop to zero rows instead of still
            // showing the single row left from "Par".
            awaitList(0);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(reachable);
        }
    }

    @Test
    public void searchStopsWhenThePickerIsLeftAndStartsAgainOnReturn() throws Exception {
        // the user leaves while the search posts its progress
        final CountDownLatch posting = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        // Swaps the picker's private handler for one whose sendMessageAtTime first signals the
        // post and then blocks until the test has paused and stopped the picker.
        final Field handler = CityPickerActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        handler.set(picker, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posting.countDown();
                try {
                    // The caller of the post is held here, so the pause and stop happen while a
                    // search is mid-way.
                    left.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        });
        final Field searchThread = CityPickerActivity.class.getDeclaredField("searchThread");
        searchThread.setAccessible(true);
        // The thread object is read before typing so the join below waits on that same thread.
        final Thread search = (Thread) searchThread.get(picker);
        ((EditText) picker.findViewById(R.id.search_city_text)).setText("lon");
        // Waits until the search is blocked inside its post, so the pause lands while a search
        // runs.
        posting.await();
        controller.pause().stop();
        // Released only after the stop, so the thread resumes with the picker already left and
        // must end on its own.
        left.countDown();
        // Joins for at most five seconds; a thread still alive after that means leaving the picker
        // did not end the search.
        search.join(5000);
        assertFalse(search.isAlive());

        // Returning must start searching again, shown by a new query filling the list.
        controller.restart().resume();
        ((EditText) picker.findViewById(R.id.search_city_text)).setText("Par");
        assertEquals("Paris | Île-de-France, France", row(awaitList(1), 0));
    }

    @Test
    public void locatingLeftUnfinishedStartsAgainOnReturn() {
        // GPS on, so the click starts locating; the picker is then left and resumed before any
        // fix, and only the fix sent after the return can fill the list.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        picker.findViewById(R.id.search_city_button).performClick();
        controller.pause().stop();
        controller.restart().resume();

        locations.simulateLocation(gpsFixNearParis());
        assertEquals("Paris | Île-de-France, France", row(awaitList(1), 0));
        assertTrue(picker.findViewById(R.id.search_city_text).isEnabled());
    }

    @Test
    public void locateWithBothProvidersOffLeavesTheFieldReady() {
        // With both providers off the click must not leave the picker in progress: the button
        // shows, the spinner is gone and the field stays editable.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        picker.findViewById(R.id.search_city_button).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.search_city_button).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.search_city_progress).getVisibility());
        assertTrue(picker.findViewById(R.id.search_city_text).isEnabled());
    }

    @Test
    public void configureScreenWithSufficientClientClosesAtOnceAndSearchesNothing() {
        // Client version 2 is installed before the picker is built, which makes the picker close
        // at once.
        host.installClient(2);
        // Search threads alive beforehand; the containsAll check below allows no new one to
        // appear.
        final Set<Thread> before = searchThreads();

        final CityPickerActivity configure = Robolectric.buildActivity(CityPickerActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(before.containsAll(searchThreads()));
    }

    /**
     * Collects live threads named "SearchThread" from all stack traces; the name has to match the
     * one the picker gives its search thread.
     */
    private static Set<Thread> searchThreads() {
        final Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SearchThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void locateButtonFillsInTheNearestCityFromAGpsFix() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        picker.findViewById(R.id.search_city_button).performClick();

        // The fix at 48.80, 2.30 must turn into the nearest city: "Paris" in the field and a
        // single row in the list.
        locations.simulateLocation(gpsFixNearParis());

        final ListView list = awaitList(1);
        assertEquals("Paris", ((EditText) picker.findViewById(R.id.search_city_text)).getText().toString());
        assertEquals("Paris | Île-de-France, France", row(list, 0));
        assertTrue(picker.findViewById(R.id.search_city_text).isEnabled());
    }

    private static Location gpsFixNearParis() {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.80);
        fix.setLongitude(2.30);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void withoutFixTheNewestLastKnownLocationIsTakenAfterThreeSeconds() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Two last known locations with times 1000 and 2000 ms: the later network one near Berlin
        // must be taken over the older GPS one near Paris.
        final Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setLatitude(48.80);
        older.setLongitude(2.30);
        older.setTime(1000);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        final Location newer = new Location(LocationManager.NETWORK_PROVIDER);
        newer.setLatitude(52.50);
        newer.setLongitude(13.40);
        newer.setTime(2000);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);

        picker.findViewById(R.id.search_city_button).performClick();
        // No fix is simulated, so the picker has to fall back to a last known location; the
        // three-second wait is spent in real time before polling the list.
        Host.sleep(3000);
        assertEquals("Berlin | Berlin, Germany", row(awaitList(1), 0));
    }

    @Test
    public void placeWithNoWeatherShowsServerUnavailable() {
        // The client's settings broadcast carries a point in the open ocean, where no weather is
        // found.
        final Intent settings = new Intent("com.belvaren.massistant.widget.ACTION_WIDGET_SETTINGS");
        settings.putExtra("EXTRA_CITY", "Point Nemo");
        settings.putExtra("EXTRA_COUNTRY", "Pacific Ocean");
        settings.putExtra("EXTRA_LATITUDE", -48.87f);
        settings.putExtra("EXTRA_LONGITUDE", -123.39f);
        host.app.sendBroadcast(settings);
        final String unavailable = host.app.getString(R.string.server_is_unavailable);
        // The error text only appears once the broadcast's work ends, so the test polls with
        // settles instead of reading it once.
        assertEquals(unavailable, host.awaitText(id, R.id.error, unavailable));
        // the weather load that this started found no weather: the card stays
        host.settle();
        assertEquals(unavailable, host.text(id, R.id.error));
    }

    @Test
    public void weatherIsCachedForAnHourPerWidgetAndCity() {
        // Widget 7's preferences and a provider are used directly, without the service in between.
        final WidgetPreferences preferences = new WidgetPreferences(host.app, 7);
        preferences.saveLocation(Host.address("Berlin", 52.52, 13.405));
        final WeatherProvider provider = new WeatherProvider(preferences, host.app);
        // No cache before the first load; after getWeather the cached entry reads back the
        // forecast "0" and summary "5".
        assertNull(provider.getCachedWeather());
        assertEquals("0", provider.getWeather().getForecast());
        assertEquals("5", provider.getCachedWeather().getSummary());

        // another widget in the same city has its own cache
        final WidgetPreferences other = new WidgetPreferences(host.app, 8);
        other.saveLocation(Host.address("Berlin", 52.52, 13.405));
        assertNull(new WeatherProvider(other, host.app).getCachedWeather());

        // older than an hour
        final String timestampKey = "com.belvaren.massistant.widget.preferences.WEATHER_CACHE_TIMESTAMP_7";
        // Backdating by 61 minutes, one past the hour, makes the cache stale; writing the saved
        // time back makes it valid again.
        final long saved = preferences.getWeatherCacheTimestamp();
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putLong(timestampKey, saved - 61 * 60 * 1000).commit();
        assertNull(provider.getCachedWeather());
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putLong(timestampKey, saved).commit();
        assertEquals("0", provider.getCachedWeather().getForecast());

        // another city
        preferences.saveLocation(Host.address("Paris", 48.8566, 2.3522));
        assertNull(provider.getCachedWeather());
    }
}
