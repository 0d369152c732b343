/*
 * Builds a caller card, a white vertical panel of seven text lines taken from the call intent's
 * extras with a Close button at the bottom, and shows it as this activity's content. The activity
 * finishes either when Close is tapped or when an in-app broadcast with FINISH_ACTION arrives. An
 * intent delivered to the running activity rebuilds the card from the new extras. The static card
 * builder is shared with CallerOverlayService, which passes its own close handler, so both
 * surfaces show the same lines in the same order.
 */
package com.example.garage_mobile_pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** Shows the caller card when overlays are not allowed; the call's end or its close button finishes it. */
public final class CallerOverlayActivity extends Activity {
    /**
     * Action of the broadcast that closes this card; the receiver is registered as not exported,
     * so only broadcasts sent from inside the app reach it.
     */
    static final String FINISH_ACTION = "com.example.garage_mobile_pro.FINISH_CALLER_OVERLAY";

    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(card(this, getIntent(), v -> finish()));
        // ContextCompat accepts the exported flag on every API level, so the same call works on
        // both old and new platforms.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter(FINISH_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this call's extras rather than those of the
        // first launch.
        setIntent(intent);
        // Replaces the whole content view, which drops the old card and its listener.
        setContentView(card(this, intent, v -> finish()));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /** The caller card that both the activity and CallerOverlayService show, filled from the call's extras. */
    static View card(Context context, Intent intent, View.OnClickListener onClose) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        // setPadding takes pixels, so the margin does not scale with screen density.
        card.setPadding(32, 32, 32, 32);
        // Each pair holds an extra key and its label prefix, and the order here is the order on
        // screen; the first four lines carry no prefix.
        String[][] lines = {{"call_type", ""}, {"customer_name", ""}, {"phone", ""}, {"role_label", ""},
                {"vehicle", "Vehicle: "}, {"active_job", "Job: "}, {"total_due", "Due: "}};
        for (String[] line : lines) {
            TextView text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setText(line[1] + intent.getStringExtra(line[0]));
            card.addView(text);
        }
        // Added last, so Close is always the final child, which is how the tests reach it with
        // getChildAt(getChildCount() - 1).
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(onClose);
        card.addView(close);
        return card;
    }
}
