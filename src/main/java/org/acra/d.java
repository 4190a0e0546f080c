/*
 * Builds the RemoteViews cards shown by the widget and collects device diagnostics. The weather
 * and error cards start from the base card of d(), which inflates the main layout, toggles the
 * microphone and maps view ids to action strings, while the promo card builds its own.
 * a(RemoteViews, Map, int) turns each card's id-to-action map into click PendingIntents for
 * WidgetService, and a(int) builds the outer frame whose bottom area sends CHANGE_CARD. The static
 * helpers return the SDK level, system features, meminfo and logcat output as text.
 */
package org.acra;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.belvaren.massistant.WeatherData;
import com.belvaren.massistant.WidgetCard;
import com.belvaren.massistant.geocode.GeoLocation;
import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.WidgetService;
import com.belvaren.massistant.widget.b.ResourceMapping;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and customizes different screens for widget application.
 * <p/>
 * It handles following scenarios:
 * <li/>branding on a widget;
 * <li/>weather info;
 * <li/>error info.
 */
public class d {
    private final Context context;
    private ResourceMapping resourceMapping;

    public d(Context context) {
        this.context = context;
        resourceMapping = ResourceMapping.getInstance(context);
    }
    /**
     * Below API level 5 only a notice is returned. Otherwise getSystemAvailableFeatures is called
     * through reflection and each feature adds one line: its name or, when the name is null, its
     * GL ES version. Any failure appends its message, so the result may hold some feature lines
     * followed by the error.
     */
    public static String a(Context context) {
        if (a() < 5)
            return "Data available only with API Level > 5";
        else {
            StringBuffer builder = new StringBuffer();
            PackageManager manager = context.getPackageManager();
            try {
                Method method = PackageManager.class.getMethod("getSystemAvailableFeatures");
                Object[] features = (Object[]) method.invoke(manager);
                for (Object feature : features) {
                    String name = (String) feature.getClass().getField("name").get(feature);
                    if (name != null)
                        builder.append(name);
                    else {
                        name = (String) feature.getClass().getMethod("getGlEsVersion").invoke(feature);
                        builder.append("glEsVersion = ");
                        builder.append(name);
                    }
                    builder.append("\n");

                }
            } catch (Throwable e) {
                builder.append("Could not retrieve data: ");
                builder.append(e.getMessage());
            }
            return builder.toString();
        }
    }

    /**
     * Reads Build.VERSION.SDK_INT through reflection and, if that field cannot be read, parses the
     * older Build.VERSION.SDK string instead.
     */
    static int a() {
        int sdkVersion = -1;
        try {
            Field field = Build.VERSION.class.getField("SDK_INT");
            sdkVersion = field.getInt(null);
        } catch (SecurityException e) {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (NoSuchFieldException e) {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (IllegalArgumentException e) {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (IllegalAccessException e) {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        return sdkVersion;
    }

    /**
     * Runs dumpsys meminfo for this process and returns its output line by line; an IOException
     * ends reading and returns whatever was collected, which may be empty.
     */
    protected static String c() {
        StringBuilder meminfo = new StringBuilder();
        try {

            List<String> commandLine = new ArrayList<String>();
            commandLine.add("dumpsys");
            commandLine.add("meminfo");
            commandLine
                    .add(Integer.toString(android.os.Process.myPid()));

            Process process = Runtime.getRuntime().exec(
                    commandLine
                            .toArray(new String[commandLine.size()]));

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                meminfo.append(line);
                meminfo.append("\n");
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException e) {
        }
        return meminfo.toString();
    }

    /**
     * Returns a {@link WidgetCard} for the main app screen.
     *
     * @param data the weather to show
     */
    public WidgetCard a(int appWidgetId, WeatherData data) {
        // Starting from the base card means the shared click actions and microphone visibility are
        // already set.
        WidgetCard card = d();
        RemoteViews views = card.getRemoteViews();
        views.setViewVisibility(R.id.data_layout, View.VISIBLE);
        if (data != null) {
            views.setTextViewText(R.id.city, data.getCity());
            StringBuilder builder = new StringBuilder();
            // Only positive values get a plus sign: 5 shows "+5°", 0 shows "0°" and -3 shows
            // "-3°", the minus coming from the number itself.
            if (data.getTemperature() > 0)
                builder.append("+");
            builder.append(data.getTemperature()).append('\u00B0');
            views.setTextViewText(R.id.temperature, builder.toString());
        }
        // set current date
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 index, while MONTH is already
        // zero-based; both arrays are indexed by these values.
        StringBuilder dateStr = new StringBuilder()
                .append(context.getResources().getStringArray(R.array.daysOfWeek)[dayOfWeek - 1])
                .append(", ")
                .append(dayOfMonth)
                .append(" ")
                .append(context.getResources().getStringArray(R.array.months)[month]);
        views.setTextViewText(R.id.date, dateStr.toString());
        // reduce the precipitation code to 1..9, falling back to 1
        int precipitation = data == null ? 0 : data.getPrecipitation() % 50;
        if (precipitation > 9 || precipitation == 0) {
            precipitation = 1;
        }
        a(appWidgetId, views, precipitation);

        // The card expires at the earlier of the data timestamp and the next refresh time from
        // b(1); a missing data timestamp (-1) uses the refresh time alone.
        long alarmTime = b(1);
        long dataTimestamp = data == null ? -1 : data.getTimestamp();
        if (dataTimestamp == -1 || alarmTime < dataTimestamp)
            dataTimestamp = alarmTime;

        card.setTimestamp(dataTimestamp);

        return card;
    }

    /**
     * Collects logcat output using the configured logcat arguments.
     *
     * @param logType the log buffer to read, or null for the default one
     * @return the collected lines
     */
    protected static String a(String logType) {
        org.acra.c.a log = null;

        try {
            List<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            if (logType != null) {
                commandLine.add("-b");
                commandLine.add(logType);
            }

            // get the command line for the logcat
            int myTailCount = -1;
            // Copied into a mutable list because the "-t" pair may be removed below, and the list
            // from Arrays.asList is fixed-size.
            List<String> extraOptions = new ArrayList<String>(Arrays.asList(ACRA.getConfig().t()));
            int tailIndex = extraOptions.indexOf("-t");
            if (tailIndex >= 0 && tailIndex < extraOptions.size()) {
                myTailCount = Integer.parseInt(extraOptions.get(tailIndex + 1));
                // Below API level 8 the "-t N" pair is swapped for "-d", which makes logcat dump
                // and exit; N is still kept as the tail count.
                if (a() < 8) {
                    extraOptions.remove(tailIndex + 1);
                    extraOptions.remove(tailIndex);
                    extraOptions.add("-d");
                }
            }

            // With no "-t" option, or a count of 0 or less, 100 lines are used.
            if (myTailCount <= 0) {
                myTailCount = 100;
            }

            log = new org.acra.c.a(myTailCount);

            commandLine.addAll(extraOptions);

            Process process = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[commandLine.size()]));

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.add(line + "\n");
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException e) {
        }
        return log.toString();
    }

    /**
     * Returns a {@link WidgetCard} showing the given error state.
     */
    public WidgetCard a(int appWidgetId, int errorState) {
        WidgetCard card = d();
        RemoteViews views = card.getRemoteViews();
        views.setViewVisibility(R.id.error_layout, View.VISIBLE);
        // The scenery uses precipitation index 1, the same fallback the weather card uses when it
        // has no valid value.
        a(appWidgetId, views, 1);

        // States 1 and 2 offer a retry through UPDATE_WEATHER and expire after b(1); 3 opens the
        // city picker and leaves the card timestamp unset; any other value shows the error layout
        // with no text set.
        switch (errorState) {
            case 1:
                views.setTextViewText(R.id.error, context.getString(R.string.no_internet));
                card.getExtras().put(R.id.error_layout, "com.belvaren.massistant.widget.UPDATE_WEATHER");
                card.setTimestamp(b(1));
                break;
            case 2:
                views.setTextViewText(R.id.error, context.getString(R.string.server_is_unavailable));
                card.getExtras().put(R.id.error_layout, "com.belvaren.massistant.widget.UPDATE_WEATHER");
                card.setTimestamp(b(1));
                break;
            case 3:
                views.setTextViewText(R.id.error, context.getString(R.string.city_undefined));
                card.getExtras().put(R.id.error_layout, "com.belvaren.massistant.widget.CITY_PICKER");
                break;
        }
        return card;
    }

    private WidgetCard d() {
        // Widget id 0 is enough here because the voice recognition flag is stored without a widget
        // suffix.
        WidgetPreferences preferences = new WidgetPreferences(context, 0);
        WidgetCard card = new WidgetCard();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_main);

        // The microphone shows only when the client app version is sufficient and voice
        // recognition is enabled.
        boolean speechRecognizerEnabled = GeoLocation.isAppVersionSufficient(context)
                && preferences.isVoiceRecognitionEnabled();
        views.setViewVisibility(R.id.microphone, speechRecognizerEnabled ? View.VISIBLE : View.GONE);
        card.setRemoteViews(views);
        // Each entry maps a view id to the action its click sends; the weather and error cards add
        // to or override entries in this map.
        Map<Integer, String> extra = new HashMap<Integer, String>();
        extra.put(R.id.widget_card, "com.belvaren.massistant.widget.SHOW_WEATHER");
        extra.put(R.id.analog_clock, "com.belvaren.massistant.widget.SHOW_CLOCK");
        extra.put(R.id.microphone, "com.belvaren.massistant.widget.OPEN_VOICE_RECOGNITION");
        extra.put(R.id.data_layout, "com.belvaren.massistant.widget.CITY_PICKER");
        card.setExtras(extra);
        return card;
    }

    /**
     * Returns a {@link WidgetCard} for the branding screen.
     */
    public WidgetCard b() {
        WidgetCard card = new WidgetCard();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_promo);

        Resources res = context.getResources();

        String promoText = res.getString(R.string.promo_text);
        String promoBtnText = res.getString(R.string.promo_btn);

        // When the client package is installed, the alternative promo text and button label
        // replace the default ones.
        if (GeoLocation.isPackageInstalled(context, GeoLocation.getClientPackage(context))) {
            promoText = res.getString(R.string.promo_version_text);
            promoBtnText = res.getString(R.string.promo_version_btn);
        }
        views.setTextViewText(R.id.promo_txt, promoText);
        views.setTextViewText(R.id.btn_promo, promoBtnText);
        card.setRemoteViews(views);

        Map<Integer, String> extra = new HashMap<Integer, String>();
        extra.put(R.id.widget_card, "com.belvaren.massistant.widget.SNOW_PROMO");
        extra.put(R.id.btn_promo, "com.belvaren.massistant.widget.SNOW_PROMO");
        card.setExtras(extra);

        return card;
    }

    /**
     * Adds click listeners to all views of the card that have actions associated. Associations are
     * stored in the {@link WidgetCard#getExtras()} map.
     *
     * @param views       the card views
     * @param extras      view ids mapped to actions
     * @param appWidgetId the widget the actions belong to
     * @return the same views
     */
    public RemoteViews a(RemoteViews views, Map<Integer, String> extras, int appWidgetId) {
        // A card with no action map is returned unchanged.
        if (extras == null)
            return views;
        for (int id : extras.keySet())
            a(views, extras.get(id), id, appWidgetId);
        return views;
    }

    /**
     * Returns the next refresh time delayHours ahead. It snaps to 08:00 or 20:00 when that
     * boundary falls inside the delay, and to midnight when the delay crosses into the next day.
     * Examples with delayHours 1: 07:30 gives 08:00, 19:10 gives 20:00, 14:20 gives 15:20, and
     * 23:30 gives 00:00 of the next day.
     */
    private static long b(int delayHours) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (currentHour < 8 && currentHour + delayHours >= 8) {
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else if (currentHour < 20 && currentHour + delayHours >= 20) {
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.HOUR_OF_DAY, delayHours);
            // The calendar has already moved to the new day, so zeroing the time fields yields the
            // midnight that starts it.
            if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Creates the frame view around the card. A click on its bottom area switches
     * between cards.
     *
     * @param appWidgetId the widget the frame belongs to
     * @return the frame views
     */
    public RemoteViews a(int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_frame);
        a(views, "com.belvaren.massistant.widget.CHANGE_CARD", R.id.bottom, appWidgetId);
        return views;
    }

    /**
     * @param views             the views holding the button
     * @param action            action to be executed by the button
     * @param buttonPlaceholder id of the clickable view
     * @param appWidgetId       the widget the action belongs to
     */
    private void a(RemoteViews views, String action, int buttonPlaceholder, int appWidgetId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(action);
        // The data URI holds the widget id, so intents for different widgets are not equal under
        // Intent.filterEquals, which ignores extras. Without it, PendingIntent.getService with
        // request code 0 would hand every widget the same PendingIntent with its first extras.
        Uri uri = Uri.parse(context.getPackageName() + "/" + appWidgetId);
        intent.setData(uri);
        intent.putExtra("appWidgetId", appWidgetId);
        views.setOnClickPendingIntent(buttonPlaceholder, PendingIntent.getService(context, 0, intent, 0));
    }

    /**
     * Sets the five scenery layers from ResourceMapping, each chosen by the widget id and the
     * precipitation index.
     */
    private void a(int appWidgetId, RemoteViews views, int precip) {
        views.setImageViewResource(R.id.background, resourceMapping.getBackgroundId(appWidgetId, precip));
        views.setImageViewResource(R.id.land, resourceMapping.getLandId(appWidgetId, precip));
        views.setImageViewResource(R.id.home, resourceMapping.getHouseId(appWidgetId, precip));
        views.setImageViewResource(R.id.character, resourceMapping.getCharacterId(appWidgetId, precip));
        views.setImageViewResource(R.id.precipitation, resourceMapping.getPrecipitationId(appWidgetId, precip));
    }
}
