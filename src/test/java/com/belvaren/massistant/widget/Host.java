package com.belvaren.massistant.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the launcher and Android for the tests: places widgets and hands the recorded service
 * starts to one running WidgetService, as the system does.
 */
final class Host {
    static final String CLIENT = "com.belvaren.massistant";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<WidgetService> service;
    private int startId;

    /** Installs the client app in that version. */
    void installClient(int versionCode) {
        final PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.versionCode = versionCode;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        shadowOf(app.getPackageManager()).installPackage(client);
    }

    /** Places a widget: the launcher calls WidgetProvider.onUpdate for it. */
    int placeWidget() {
        return widgets.createWidget(WidgetProvider.class, R.layout.widget_frame);
    }

    /** Starts every recorded service intent, and those that they start, until none is left. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Hands the intent to the running WidgetService, creating it first when none runs. */
    void start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(WidgetService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the recorded service starts and the main looper until the work has settled. */
    void settle() {
        for (int i = 0; i < 50; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null && !busy()) {
                return;
            }
            sleep(100);
        }
    }

    private boolean busy() {
        return service != null && service.get().pendingWeatherTask != null;
    }

    /** Settles until the widget shows that text in that view (a background thread may update it). */
    String awaitText(int appWidgetId, int viewId, String expected) {
        for (int i = 0; i < 50 && !expected.equals(text(appWidgetId, viewId)); i++) {
            settle();
            sleep(100);
        }
        return text(appWidgetId, viewId);
    }

    void destroyService() {
        service.destroy();
        service = null;
    }

    View view(int appWidgetId) {
        return widgets.getViewFor(appWidgetId);
    }

    String text(int appWidgetId, int viewId) {
        final TextView textView = view(appWidgetId).findViewById(viewId);
        return textView != null && isShown(textView) ? textView.getText().toString() : null;
    }

    private static boolean isShown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    static Address address(String city, double latitude, double longitude) {
        final Address address = new Address(Locale.ENGLISH);
        address.setLocality(city);
        address.setCountryName("Somewhere");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
