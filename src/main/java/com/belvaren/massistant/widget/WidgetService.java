/*
 * Drives home-screen widgets that toggle between card numbers -1 and 0; card 0 is built from
 * cached weather. onStartCommand, ActionReceiver and ConnectivityReceiver all route into
 * processAction, which switches on the action string to redraw, blank or advance cards, or hands
 * taps to the client app or to local activities. Each widget has a CardHolder in cardStates,
 * created on first lookup, and its card number is also persisted in WidgetPreferences and re-read
 * on every start. showCard draws a card and arms an alarm that re-sends UPDATE_CURRENT_CARD at the
 * card's timestamp.
 */
package com.belvaren.massistant.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.belvaren.massistant.WeatherData;
import com.belvaren.massistant.WeatherStatus;
import com.belvaren.massistant.WidgetCard;
import com.belvaren.massistant.geocode.GeoLocation;
import com.belvaren.massistant.widget.c.AnalyticsTracker;
import com.belvaren.massistant.widget.location.CityPickerActivity;
import com.belvaren.massistant.widget.preferences.PreferencesActivity;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;
import com.belvaren.massistant.widget.util.WidgetProperties;
import com.belvaren.massistant.widget.d.WeatherInfo;
import com.belvaren.massistant.widget.d.WeatherProvider;

import org.acra.d;

public class WidgetService extends Service {

    /**
     * Created with the service instance, so it uses the looper of the constructing thread.
     * loadWeather posts WeatherLoadTask here, and WeatherUpdateTask posts ClearPendingTask here.
     */
    Handler handler = new Handler();
    /**
     * Set when loadWeather schedules a load and cleared by ClearPendingTask. While it is set,
     * loadWeather schedules no further load for any widget.
     */
    WeatherLoadTask pendingWeatherTask = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start intents.
        return null;
    }

    private final ActionReceiver actionReceiver = new ActionReceiver(this);

    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    /**
     * Keyed by app widget id and filled lazily by getWidgetState. It lives only as long as this
     * instance, so onStartCommand re-seeds card numbers from preferences.
     */
    private final SparseArray<CardHolder> cardStates = new SparseArray<CardHolder>();
    /**
     * Assigned in onCreate; every card-building and rendering path calls it.
     */
    private d cardBuilder;
    private AnalyticsTracker tracker;

    /**
     * Returns the state of the given widget, creating it when missing.
     */
    CardHolder getWidgetState(int appWidgetId) {
        CardHolder holder = null;
        // indexOfKey tells an absent id apart from a stored holder, and a new holder is stored so
        // later calls share it. Example: the first call for id 7 creates a holder and the second
        // returns the same object.
        final int index = cardStates.indexOfKey(appWidgetId);
        if (index >= 0) {
            holder = cardStates.valueAt(index);
        } else {
            holder = new CardHolder(this);
            cardStates.put(appWidgetId, holder);
        }
        return holder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register receiver for card updates and widget settings
        final IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.belvaren.massistant.UPDATE_CARD");
        actionFilter.addAction("com.belvaren.massistant.widget.ACTION_WIDGET_SETTINGS");
        registerReceiver(actionReceiver, actionFilter);

        final IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);

        cardBuilder = new d(this);

        // track widget start
        tracker = AnalyticsTracker.getInstance(getApplicationContext());
        tracker.trackPage("Widget.Start");
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without the extra this is INVALID_APPWIDGET_ID, which is still used as a key for
            // state and preferences below.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            final CardHolder holder = getWidgetState(appWidgetId);
            // Re-seeds the holder from the persisted number, so processAction sees the stored card
            // even after the service instance was recreated.
            holder.cardNumber = new WidgetPreferences(this, appWidgetId).getCardNum();

            final String action = intent.getAction();

            // A null action always shows the card from buildCard, whatever card number is stored.
            if (action == null) {
                // load first card
                showCard(appWidgetId, buildCard(appWidgetId), false);

            } else if (action.equals("com.belvaren.massistant.widget.UPDATE_WIDGET")) {
                // request widget settings from the client app and refresh the weather card
                final Intent settingsIntent = new Intent("com.belvaren.massistant.ACTION_GET_WIDGET_SETTINGS");
                // setPackage limits the broadcast to the client package from GeoLocation; the
                // weather card is redrawn right away.
                settingsIntent.setPackage(GeoLocation.getClientPackage(this));
                sendBroadcast(settingsIntent);
                showCard(appWidgetId, buildCard(appWidgetId), false);
            } else {
                processAction(appWidgetId, intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These calls must match the two registrations in onCreate; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(actionReceiver);
        unregisterReceiver(connectivityReceiver);

        AnalyticsTracker.stopTracking();
    }

    /**
     * Dispatcher shared by start intents, by ActionProcessingTask worker threads and by
     * ConnectivityReceiver. The action must be non-null because equals is called on it, and
     * unrecognized actions do nothing.
     */
    void processAction(int appWidgetId, Intent intent) {
        final String action = intent.getAction();

        final CardHolder holder = getWidgetState(appWidgetId);

        // Acts only when isAppVersionSufficient is false. It shows the current card pressed, then
        // launches WidgetAnimationActivity with the tap's source bounds, both card numbers and
        // both cards. Any exception while building the cards or starting the activity is dropped.
        if (action.equals("com.belvaren.massistant.widget.CHANGE_CARD")) {
            if (!GeoLocation.isAppVersionSufficient(this)) {
                if (holder.card == null) {
                    holder.card = getCardByNumber(appWidgetId, new WidgetPreferences(this, appWidgetId).getCardNum());
                }
                showCard(appWidgetId, holder.card, true);

                final Rect sourceBounds = intent.getSourceBounds();

                final int currentCardNumber = holder.cardNumber;
                // Example: current -1 gives next 0; current 0 gives next -1.
                final int nextCardNumber = getNextCardNumber(holder);

                final Intent assistIntent = new Intent(this, WidgetAnimationActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                assistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                assistIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                assistIntent.setSourceBounds(sourceBounds);
                assistIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                assistIntent.putExtra("com.belvaren.massistant.widget.CURRENT_CARD_NUM", currentCardNumber);
                assistIntent.putExtra("com.belvaren.massistant.widget.NEXT_CARD_NUM", nextCardNumber);
                try {
                    if (holder.card != null) {
                        assistIntent.putExtra("com.belvaren.massistant.widget.CURRENT_CARD", holder.card);
                    } else {
                        assistIntent.putExtra("com.belvaren.massistant.widget.CURRENT_CARD", getCardByNumber(appWidgetId, holder.cardNumber));
                    }
                    assistIntent.putExtra("com.belvaren.massistant.widget.NEXT_CARD", getCardByNumber(appWidgetId, nextCardNumber));
                    startActivity(assistIntent);
                } catch (Exception e) {
                }

            }

// hide current widget card view
        } else if (action.equals("com.belvaren.massistant.widget.HIDE_CARD")) {
            // Replaces the widget with an empty frame, leaving holder.card unchanged. 100 ms later
            // StartAnimationTask broadcasts START_ANIMATION.
            final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_frame);
            views.removeAllViews(R.id.slides);
            updateWidget(appWidgetId, views);
            new Handler().postDelayed(new StartAnimationTask(this), 100);

//     when new card data displays and existing one hides - show new data
        } else if (action.equals("com.belvaren.massistant.widget.NEXT_CARD")) {
            final WidgetCard card;
            // holder.nextCard is consumed and reset so it is used once. When it is null, the card
            // comes from the parcelable extra set by NextCardAnimationListener, so the intent must
            // carry extras.
            if (holder.nextCard != null) {
                card = holder.nextCard;
                holder.nextCard = null;
            } else {
                card = intent.getExtras().getParcelable("com.belvaren.massistant.widget.NEXT_CARD");
            }
            showCard(appWidgetId, card, false);

            // Example: a widget on -1 shows the new card and stores 0 both in preferences and in
            // the holder. FINISH_ACTIVITY then closes the animation activity.
            final int cardNumber = getNextCardNumber(holder);
            new WidgetPreferences(this, appWidgetId).setCardNum(cardNumber);
            holder.cardNumber = cardNumber;
            sendBroadcast(new Intent("com.belvaren.massistant.widget.FINISH_ACTIVITY"));

// launch alarm clock application
        } else if (action.equals("com.belvaren.massistant.widget.SHOW_CLOCK")) {

            // With a sufficient client version the tap goes to the client app by broadcast;
            // otherwise a local clock app is searched for.
            if (GeoLocation.isAppVersionSufficient(this)) {
                final Intent alarmIntent = new Intent("com.belvaren.massistant.ACTION_ALARM_CLOCK");
                alarmIntent.setPackage(GeoLocation.getClientPackage(this));
                sendBroadcast(alarmIntent);
            } else {
                launchAlarmClock();
            }
        } else if (action.equals("com.belvaren.massistant.widget.SHOW_WEATHER")) {

            // Otherwise this widget's PreferencesActivity opens.
            if (GeoLocation.isAppVersionSufficient(this)) {
                final Intent weatherIntent = new Intent("com.belvaren.massistant.ACTION_WEATHER");
                weatherIntent.setPackage(GeoLocation.getClientPackage(this));
                sendBroadcast(weatherIntent);
            } else {
                onStartPreferencesActivity(appWidgetId);
            }

// open the client app link
        } else if (action.equals("com.belvaren.massistant.widget.SNOW_PROMO")) {

            final Intent promoIntent = new Intent(Intent.ACTION_VIEW);
            final WidgetProperties properties = WidgetProperties.getInstance(getApplicationContext());

            final Uri link;
            // The link comes from the CLIENT_MARKET_LINK property when GeoLocation reports a
            // market, otherwise from the client_alternative_link string resource.
            if (GeoLocation.isMarketAvailable(this)) {
                link = Uri.parse(properties.getProperty("CLIENT_MARKET_LINK", null));
            } else {
                link = Uri.parse(getString(R.string.client_alternative_link));
            }

            promoIntent.setData(link);
            promoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(promoIntent);

            // open city picker
        } else if (action.equals("com.belvaren.massistant.widget.CITY_PICKER")) {

            // Same split as SHOW_CLOCK: either a broadcast to the client app or the local
            // CityPickerActivity for this widget.
            if (GeoLocation.isAppVersionSufficient(this)) {
                final Intent cityIntent = new Intent("com.belvaren.massistant.ACTION_CITY_PICKER");
                cityIntent.setPackage(GeoLocation.getClientPackage(this));
                sendBroadcast(cityIntent);
            } else {
                final Intent widgetIntent = new Intent(this, CityPickerActivity.class);
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivity(widgetIntent);
            }

// automatically load weather
        } else if (action.equals("com.belvaren.massistant.widget.UPDATE_WEATHER")) {
            // Sent by WeatherUpdateTask after a successful load; it rebuilds the weather card
            // whatever the holder's number.
            showCard(appWidgetId, buildCard(appWidgetId), false);

// perform auto reload of current card
        } else if (action.equals("com.belvaren.massistant.widget.UPDATE_CURRENT_CARD")) {
            // Sent by the alarm from showCard, by ActionProcessingTask and by
            // ConnectivityReceiver. A number other than -1 or 0 yields a null card, and the
            // exception showCard then throws is caught and printed.
            try {
                showCard(appWidgetId, getCardByNumber(appWidgetId, holder.cardNumber), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

// start new voice recognition activity
        } else if (action.equals("com.belvaren.massistant.widget.OPEN_VOICE_RECOGNITION")) {
            final Intent i = new Intent("com.belvaren.massistant.ACTION_OPEN_VOICE_RECOGNITION");
            i.setPackage(GeoLocation.getClientPackage(this));
            sendBroadcast(i);


        }
    }


    // ==== PRIVATE METHODS ========================================================================

    private WidgetCard buildCard(int appWidgetId) {
        // OK status builds the card from the data; LOCATION_NOT_SET_ERROR and every other status
        // each use a fixed code. Example: SOURCE_UNAVAILABLE_ERROR takes the default branch with
        // code 2.
        final WeatherData weather = loadWeather(appWidgetId);
        WidgetCard card = null;
        if (weather != null) {
            switch (weather.getStatus()) {
                case OK:
                    card = cardBuilder.a(appWidgetId, weather);
                    break;

                case LOCATION_NOT_SET_ERROR:
                    card = cardBuilder.a(appWidgetId, 3);
                    break;

                default:
                    card = cardBuilder.a(appWidgetId, 2);

            }
        } else {
            // Without weather data, a network check chooses between code 1, when no network is
            // connected or connecting, and code 2. A null array and null entries are skipped, and
            // the loop stops at the first active network.
            final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            boolean hasConn = false;
            if (netInfos != null) {
                for (NetworkInfo ni : netInfos) {
                    if (ni != null) {
                        if (ni.isConnectedOrConnecting()) {
                            hasConn = true;
                            break;
                        }
                    }
                }
            }

            if (!hasConn) {
                card = cardBuilder.a(appWidgetId, 1);
            } else {
                card = cardBuilder.a(appWidgetId, 2);
            }

        }
        return card;
    }


    private void showCard(int appWidgetId, WidgetCard card, boolean pressed) {
        // Stored before drawing so CHANGE_CARD can reuse it; card must be non-null because its
        // RemoteViews are read below.
        getWidgetState(appWidgetId).card = card;
        final RemoteViews views = cardBuilder.a(appWidgetId);

        // Only the CHANGE_CARD tap passes true; every other redraw restores the plain tapped_zone
        // image.
        views.setImageViewResource(R.id.bottom_img,
                pressed ? R.drawable.tapped_zone_down : R.drawable.tapped_zone);
        views.removeAllViews(R.id.slides);
        views.addView(R.id.slides, card.getRemoteViews());

        cardBuilder.a(views, card.getExtras(), appWidgetId);
        updateWidget(appWidgetId, views);

        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Intent i = new Intent(this, WidgetService.class);
        i.setAction("com.belvaren.massistant.widget.UPDATE_CURRENT_CARD");
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras do not distinguish PendingIntents, so the widget id as request code keeps one
        // alarm per widget. Cancelling first drops that widget's earlier alarm.
        final PendingIntent pi = PendingIntent.getService(this, appWidgetId, i, 0);
        alarmManager.cancel(pi);
        // Only a positive timestamp re-arms the alarm. At that wall-clock time, RTC_WAKEUP starts
        // UPDATE_CURRENT_CARD, which redraws and re-arms from the new card. A card with timestamp
        // 0 is never refreshed this way.
        if (card.getTimestamp() > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, card.getTimestamp(), pi);
        }
    }

    private void updateWidget(int appWidgetId, RemoteViews views) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        widgetManager.updateAppWidget(appWidgetId, views);
    }

    private void onStartPreferencesActivity(int appWidgetId) {
        final Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);
    }


    private void launchAlarmClock() {
        final PackageManager pm = getPackageManager();
        final Intent alarmClock = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        boolean alarmClockFound = false;
        final String[][] alarmClocks = {
                {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                {"Galaxy S Alarm Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                {"Android Alarm Clock", "com.android.alarmclock", "com.android.alarmclock.AlarmClock"}};
        // the last installed clock in the list wins
        for (int i = 0; i < alarmClocks.length; i++) {
            final String pkg = alarmClocks[i][1];
            final String cls = alarmClocks[i][2];
            // getActivityInfo throws NameNotFoundException for a component that is not installed.
            // The loop never breaks, so each later installed row overwrites the component.
            try {
                final ComponentName cn = new ComponentName(pkg, cls);
                pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
                alarmClock.setComponent(cn);
                alarmClockFound = true;
            } catch (final PackageManager.NameNotFoundException e) {
                // not installed, try the next one
            }
        }
        // If no listed component is installed, nothing starts.
        if (alarmClockFound) {
            alarmClock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alarmClock);
        }
    }


    /**
     * -1 uses cardBuilder.b() and 0 builds the weather card; any other number returns null.
     */
    private WidgetCard getCardByNumber(int appWidgetId, int cardNumber) {
        WidgetCard card = null;
        switch (cardNumber) {
            case -1:
                card = cardBuilder.b();
                break;
            case 0:
                // weather card
                card = buildCard(appWidgetId);
                break;
            default:
                break;
        }
        return card;
    }


    /**
     * -1 goes to 0 and every other value goes to -1, for example 0 and 5 both give -1. This reads
     * holder.cardNumber without changing it, so callers store the result.
     */
    private static int getNextCardNumber(CardHolder holder) {
        int cardNumber;
        int currentNumber = holder.cardNumber;
        switch (currentNumber) {
            case -1:
                cardNumber = 0;
                break;

            default:
                cardNumber = -1;
                break;
        }
        return cardNumber;
    }


    /**
     * Ids of all widgets bound to WidgetProvider; an empty array leaves the callers' loops with
     * nothing to do.
     */
    final int[] getWidgetIds() {
        ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        return manager.getAppWidgetIds(thisWidget);
    }


    /**
     * Reads only getCachedWeather. A cache hit yields data. No cache and no city yields
     * LOCATION_NOT_SET_ERROR. No cache with a city schedules a load and reports
     * SOURCE_UNAVAILABLE_ERROR until UPDATE_WEATHER redraws.
     */
    private WeatherData loadWeather(int appWidgetId) {
        final WidgetPreferences preferences = new WidgetPreferences(this, appWidgetId);
        final WeatherProvider weatherAgent = new WeatherProvider(preferences, getApplicationContext());
        final WeatherInfo weatherInfo = weatherAgent.getCachedWeather();

        // city is null when no location is saved or the saved one has no locality.
        final String city = (preferences.getLocation() == null ? null : preferences.getLocation().getLocality());
        WeatherData weatherData;

        if (weatherInfo != null) {
            Integer summaryCode;
            Integer forecastCode;
            try {
                // Forecast is parsed first; if either value is non-numeric, the method returns
                // SOURCE_UNAVAILABLE_ERROR at once.
                forecastCode = Integer.parseInt(weatherInfo.getForecast());
                summaryCode = Integer.parseInt(weatherInfo.getSummary());
            } catch (NumberFormatException e) {
                return new WeatherData(WeatherStatus.SOURCE_UNAVAILABLE_ERROR);
            }


            final String temperatureUnits = preferences.getTemperatureUnits();
            // Only the exact string "C" gives true; any other unit, or none, gives false. The
            // cache expiry becomes the data's timestamp.
            weatherData = new WeatherData(city, forecastCode, summaryCode, "C".equals(temperatureUnits));
            weatherData.setTimestamp(weatherAgent.getCacheExpiry());
        } else if (city == null) {
            weatherData = new WeatherData(WeatherStatus.LOCATION_NOT_SET_ERROR);
        } else { // location present, weather outdated, so hit server first and yield error, because no data available
            // Skipped while an earlier load is pending; the error is returned either way.
            if (pendingWeatherTask == null) {
                pendingWeatherTask = new WeatherLoadTask(this, appWidgetId);
                handler.post(pendingWeatherTask);
            }
            weatherData = new WeatherData(WeatherStatus.SOURCE_UNAVAILABLE_ERROR);
        }
        return weatherData;
    }



    // ==== NESTED CLASSES =========================================================================

    public static class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Registered in onCreate for CONNECTIVITY_ACTION, so it fires when a network is gained or
         * lost. On each change it redraws every widget whose holder is on card 0 by calling
         * processAction directly with UPDATE_CURRENT_CARD.
         */
        private WidgetService service;

        public ConnectivityReceiver(WidgetService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final int[] appWidgetIds = service.getWidgetIds();
            for (final int appWidgetId : appWidgetIds) {
                final CardHolder holder = service.getWidgetState(appWidgetId);
                if (holder.cardNumber == 0) {
                    final Intent updateIntent = new Intent("com.belvaren.massistant.widget.UPDATE_CURRENT_CARD");
                    service.processAction(appWidgetId, updateIntent);
                }
            }
        }

    }

}
