/*
 * Posted by WidgetService 100 ms after HIDE_CARD blanks the widget; AssistBroadcastReceiver turns
 * this broadcast into startAnimations.
 */
package com.belvaren.massistant.widget;

import android.content.Intent;

final class StartAnimationTask implements Runnable {
    private WidgetService service;

    StartAnimationTask(WidgetService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.sendBroadcast(new Intent("com.belvaren.massistant.widget.START_ANIMATION"));
    }
}
