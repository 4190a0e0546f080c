/*
 * Drives WidgetAnimationActivity from service broadcasts. START_ANIMATION starts its animations at
 * once. FINISH_ACTIVITY posts a FinishActivityTask to the activity's handler, so the activity
 * closes 500 ms later, after the service has drawn the next card.
 */
package com.belvaren.massistant.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AssistBroadcastReceiver extends BroadcastReceiver {
    final WidgetAnimationActivity activity;

    AssistBroadcastReceiver(WidgetAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.belvaren.massistant.widget.FINISH_ACTIVITY".equals(action)) {

            activity.handler.postDelayed(new FinishActivityTask(this), 500);

        } else if ("com.belvaren.massistant.widget.START_ANIMATION".equals(action)) {
            activity.startAnimations();
        }
    }
}
