/*
 * Reacts to widget lifecycle broadcasts. Each update asks WidgetService to refresh that widget,
 * deleting a widget removes its own stored entries, and removing the last widget wipes the app's
 * default shared preferences.
 */
package com.belvaren.massistant.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvaren.massistant.widget.preferences.WidgetPreferences;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Sends one UPDATE_WIDGET request per id, each carrying that id as EXTRA_APPWIDGET_ID.
        for (int appWidgetId : appWidgetIds) {
            Intent updCardsService = new Intent(context, WidgetService.class);
            updCardsService.setAction("com.belvaren.massistant.widget.UPDATE_WIDGET");
            updCardsService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startService(updCardsService);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // Entries are scoped to a single widget id, so other widgets' settings remain.
            WidgetPreferences preferences = new WidgetPreferences(context, appWidgetIds[i]);
            preferences.clearWidgetEntries();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // clear all default preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This clears every key in the default preferences, not only widget entries, and commit
        // writes the change synchronously.
        editor.clear();
        editor.commit();
    }
}
