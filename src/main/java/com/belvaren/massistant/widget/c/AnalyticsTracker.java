package com.belvaren.massistant.widget.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.belvaren.massistant.widget.util.WidgetProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Keeps one process-wide analytics session open for recording page views. The first getInstance
 * call builds it. An ad id is read from preferences or, failing that, from the first line of an
 * "ad_id" asset, which is then saved back. A session then starts with the GA_CODE property and a
 * version tagged with that ad id. stopTracking sends pending hits, ends the session and drops the
 * instance, so the next getInstance starts a new session.
 */
public class AnalyticsTracker {

    private static volatile AnalyticsTracker instance;
    private final Context context;
    private String adId;
    private GoogleAnalyticsTracker tracker;

    public static AnalyticsTracker getInstance(final Context context)
    {
        // Double-checked locking: the field is volatile so the unlocked check sees a fully built
        // instance, and the second check inside the lock stops two threads from both building one.
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker(context);
                }
            }
        }
        return instance;
    }

    private AnalyticsTracker(final Context context) {
        super();
        this.context = context;
        final String AD_ID_PREFERENCE = "com.belvaren.massistant.widget.preferences.AD_ID";
        adId = PreferenceManager.getDefaultSharedPreferences(context).getString(AD_ID_PREFERENCE, null);
        // A missing or empty stored id triggers the asset read, and the result is stored so that
        // later runs skip the asset.
        if (TextUtils.isEmpty(this.adId)) {
            this.adId = loadAdId();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(AD_ID_PREFERENCE, adId);
            editor.commit();
        }

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setProductVersion("SwittyWidget", getVersion());
        WidgetProperties props = WidgetProperties.getInstance(this.context);
        // With no GA_CODE property set, the session starts with the placeholder code given here.
        String gaCode = props.getProperty("GA_CODE", "UA-00000000-0");
        final int DEFAULT_PERIOD = 120; // Dispatch period, in seconds
        // Hits are queued and sent every 120 seconds rather than on each call.
        tracker.startNewSession(gaCode, DEFAULT_PERIOD, this.context.getApplicationContext());
    }

    public static void stopTracking() {
        if (instance != null && instance.tracker != null) {
            // Dispatching before the session stops sends any hits still in the queue.
            instance.tracker.dispatch();
            instance.tracker.stopSession();
            instance.tracker = null;
            instance = null;
        }

    }

    public final void trackPage(final String page) {
        // After stopTracking the tracker is null, so a page tracked through an old reference is
        // dropped without error.
        if (tracker != null) {
            tracker.trackPageView(page);
        }
    }

    private String getVersion() {
        String version = "unknown version";
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo =
                    null == packageName ? null : context.getPackageManager().getPackageInfo(packageName, 0);
            version = null == packageInfo ? version : packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
            // keep the default version
        } catch (final NullPointerException ex) {
            // keep the default version
        }
        // Gives text such as "2.1.abc" for version 2.1 and ad id abc; when no ad id was found, the
        // suffix is the word null.
        return String.format("%s.%s", version, adId);
    }

    private String loadAdId() {
        String id = null;
        InputStream fis;
        BufferedReader inputStream = null;
        try {
            final AssetManager assets = context.getAssets();
            if (null == assets) {
                return null;
            }
            fis =  assets.open("ad_id");
            inputStream = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            // Only the first line of the asset is read; an empty asset gives null.
            id = inputStream.readLine();
        } catch (final IOException ex) {
            // no ad id available
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (final IOException ignore) { }
            }
        }
        return id;
    }
}
