/*
 * When the card animation ends, this starts WidgetService with NEXT_CARD, the widget id and the
 * activity's next card as a parcelable extra. The service shows that card when its holder has no
 * stored next card, persists the advanced number and broadcasts FINISH_ACTIVITY. Start and repeat
 * events are ignored.
 */
package com.belvaren.massistant.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.animation.Animation;

final class NextCardAnimationListener implements Animation.AnimationListener {
    private WidgetAnimationActivity activity;

    NextCardAnimationListener(WidgetAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        final Intent service = new Intent(activity, WidgetService.class);
        service.setAction("com.belvaren.massistant.widget.NEXT_CARD");
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);
        service.putExtra("com.belvaren.massistant.widget.NEXT_CARD", activity.nextCard);
        activity.startService(service);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
