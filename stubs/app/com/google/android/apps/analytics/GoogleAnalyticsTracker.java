/*
 * Stand-in for the analytics service library (stubs/, not the library): an analytics service is
 * not rebuilt here. It keeps the open session and the pages tracked since the last dispatch, and
 * a dispatch hands them on to the log.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private final List<String> pages = new ArrayList<String>();
    private String product = "";
    private String account;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public synchronized void setProductVersion(String name, String version) {
        product = name + "/" + version;
    }

    public synchronized void startNewSession(String account, int dispatchPeriodSeconds, Context context) {
        this.account = account;
        pages.clear();
        Log.i(TAG, "session started: " + account + " " + product);
    }

    public synchronized void trackPageView(String page) {
        if (account != null) {
            pages.add(page);
        }
    }

    public synchronized void dispatch() {
        for (String page : pages) {
            Log.i(TAG, "page view: " + account + " " + page);
        }
        pages.clear();
    }

    public synchronized void stopSession() {
        Log.i(TAG, "session stopped: " + account);
        account = null;
    }
}
