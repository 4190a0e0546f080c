/*
 * Reacts to package broadcasts by comparing the package named in the intent's data URI with the
 * client package from GeoLocation. When they match it sends ACTION_APPWIDGET_UPDATE to
 * WidgetProvider listing every placed widget of that provider, so all cards are rebuilt against
 * the new install state.
 */
package com.belvaren.massistant.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belvaren.massistant.geocode.GeoLocation;
import com.belvaren.massistant.widget.WidgetProvider;

public class AppInstallRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent replyIntent) {
        boolean isMSGeoInstalledOrRemoved = replyIntent.getData().getSchemeSpecificPart().equals(GeoLocation.getClientPackage(context));
        if (isMSGeoInstalledOrRemoved) {
            // The client application was installed or removed: refresh all widgets
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProvider.class);
            int[] allWidgetIds = widgetManager.getAppWidgetIds(widget);
            // No broadcast is sent when no widgets are placed, since the update would have no ids
            // to refresh.
            if (allWidgetIds != null && allWidgetIds.length != 0) {
                // Build the update broadcast for the widget provider
                Intent intent = new Intent(context, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                context.sendBroadcast(intent);
            }
        }
    }
}
