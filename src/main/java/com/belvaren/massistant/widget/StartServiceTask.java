/*
 * Keeps an activity and an intent so that startService can run later, for example from a handler
 * post.
 */
package com.belvaren.massistant.widget;

import android.content.Intent;

final class StartServiceTask implements Runnable {
    private WidgetAnimationActivity activity;
    private Intent intent;

    StartServiceTask(WidgetAnimationActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startService(intent);
    }
}
