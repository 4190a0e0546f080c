/*
 * Plays a widget's card-change animation in its own activity, drawn over the screen area the
 * widget occupies. onCreate reads the widget id, the current and next cards and the next card's
 * number from the launch intent. It inflates both cards into one layout, places the frame using
 * the intent's source bounds, and prepares a disappear set and an appear animation, plus three
 * layer animations when the next card number is 0. onStart asks WidgetService to hide the card on
 * the widget, and startAnimations runs the prepared animations. A receiver for start-animation and
 * finish-activity actions stays registered until onDestroy.
 */
package com.belvaren.massistant.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvaren.massistant.WidgetCard;
import com.belvaren.massistant.widget.a.CameraFlipAnimation;

public class WidgetAnimationActivity extends Activity {
    private ImageView tabImage;
    private ImageView shadowImage;

    private AnimationSet disappearAnimation;
    private Animation appearAnimation;

    /**
     * Loaded only when nextCardNum is 0; in that case clockAnimation carries the listener instead
     * of appearAnimation.
     */
    private Animation firstLayerAnimation;
    private Animation secondLayerAnimation;
    private Animation clockAnimation;

    /**
     * Looked up only when nextCardNum is 0 and otherwise stay null, so every use sits behind the
     * same check.
     */
    private RelativeLayout secondLayer;
    private RelativeLayout thirdLayer;
    private RelativeLayout fourthLayer;

    int appWidgetId;
    private WidgetCard currentCard;
    WidgetCard nextCard;
    private View currentView;
    private View nextView;

    /**
     * Number of the card shown next; 0 selects the layered variant in both onCreate and
     * startAnimations.
     */
    private int nextCardNum;

    Handler handler = new Handler();

    /**
     * Both helpers receive this activity; the receiver is registered in onCreate and unregistered
     * in onDestroy.
     */
    private NextCardAnimationListener animationListener = new NextCardAnimationListener(this);
    private AssistBroadcastReceiver broadcastReceiver = new AssistBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        Bundle extras = getIntent().getExtras();
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent; the id is passed on to
        // WidgetService in onStart.
        appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        // Screen rectangle of the widget that launched the activity, used below to place the frame
        // over it.
        Rect rect = getIntent().getSourceBounds();

        nextCardNum = extras.getInt("com.belvaren.massistant.widget.NEXT_CARD_NUM");
        currentCard = extras.getParcelable("com.belvaren.massistant.widget.CURRENT_CARD");
        nextCard = extras.getParcelable("com.belvaren.massistant.widget.NEXT_CARD");

        setContentView(R.layout.widget_frame);

        ImageView bottomImage = findViewById(R.id.bottom_img);
        bottomImage.setImageResource(R.drawable.tapped_zone_down);

        RelativeLayout cardsLayout = findViewById(R.id.slides);
        // Both cards' RemoteViews are inflated with the slides layout as parent, then added to it
        // with the next card last.
        currentView = currentCard.getRemoteViews().apply(this, cardsLayout);
        nextView = nextCard.getRemoteViews().apply(this, cardsLayout);
        cardsLayout.addView(currentView);
        cardsLayout.addView(nextView);

        tabImage = findViewById(R.id.tab);
        shadowImage = findViewById(R.id.shadow);
        tabImage.setVisibility(View.INVISIBLE);
        shadowImage.setVisibility(View.INVISIBLE);

        if (nextCardNum == 0) {
            secondLayer = findViewById(R.id.second_layer);
            thirdLayer = findViewById(R.id.third_layer);
            fourthLayer = findViewById(R.id.fourth_layer);
        }

        // layout params
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Margins pin the frame over the widget: on a 720x1280 screen with bounds left 40, right
        // 680 and bottom 1000, they come out as bottom 280, left 40 and right 40.
        int bottomMargin = metrics.heightPixels - rect.bottom;
        int leftMargin = rect.left;
        int rightMargin = metrics.widthPixels - rect.right;

        View widgetFrame = findViewById(R.id.widget_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                widgetFrame.getLayoutParams();

        // Bottom gravity anchors the frame to the screen bottom, so bottomMargin lifts it up to
        // the widget's bottom edge.
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = bottomMargin;
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        widgetFrame.setLayoutParams(params);

        // setup start of animation
        currentView.setVisibility(View.VISIBLE);
        // nextView was added after currentView and would draw above it, so the current card is
        // brought forward to cover the next one until it animates away.
        currentView.bringToFront();
        nextView.setVisibility(View.INVISIBLE);

        // setup animation
        disappearAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.disappearance);
        // Flips the current card from 0 to 90 degrees about the X axis, pivoting on its horizontal
        // center and bottom edge, so it ends edge-on.
        Animation rotate = new CameraFlipAnimation(
                CameraFlipAnimation.AXIS_X, 0.0f, 90.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );
        // Matching the set's duration makes the flip end together with the loaded disappearance
        // effects.
        rotate.setDuration(disappearAnimation.getDuration());
        disappearAnimation.addAnimation(rotate);
        appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance);

        // Only one animation gets the listener: the clock animation in the layered case, otherwise
        // the next card's appear animation.
        if (nextCardNum == 0) {
            firstLayerAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_first_layer);
            secondLayerAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_second_layer);
            clockAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_clock);
            clockAnimation.setAnimationListener(animationListener);
        } else {
            appearAnimation.setAnimationListener(animationListener);
        }

        // register broadcast receiver of animation events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvaren.massistant.widget.START_ANIMATION");
        intentFilter.addAction("com.belvaren.massistant.widget.FINISH_ACTIVITY");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ask the service to hide the card on the widget after a short delay
        Intent service = new Intent(this, WidgetService.class);
        service.setAction("com.belvaren.massistant.widget.HIDE_CARD");
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The task receives this activity and the HIDE_CARD intent for this widget id, and it runs
        // 100 ms after onStart.
        handler.postDelayed(new StartServiceTask(this, service), 100);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * super is not called, so Back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // back press is ignored
    }

    /**
     * Starts the disappear animation on the current card and the appear animation on the next;
     * when nextCardNum is 0, the three layer views animate as well.
     */
    public void startAnimations() {
        currentView.startAnimation(disappearAnimation);
        if (nextCardNum == 0) {
            nextView.startAnimation(appearAnimation);
            secondLayer.startAnimation(firstLayerAnimation);
            thirdLayer.startAnimation(secondLayerAnimation);
            fourthLayer.startAnimation(clockAnimation);
        } else {
                nextView.startAnimation(appearAnimation);
        }
    }
}
