/*
 * Hands each broadcast that WidgetService registers it for to a new ActionProcessingTask thread.
 * onReceive therefore returns at once, and the tasks reach the service through the shared field.
 */
package com.belvaren.massistant.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActionReceiver extends BroadcastReceiver {
    final WidgetService service;

    ActionReceiver(WidgetService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        new Thread(new ActionProcessingTask(this, intent)).start();
    }
}
