/*
 * A foreground service that shows the caller card as a top-aligned window drawn over other apps. A
 * start with SHOW_ACTION posts the foreground notification, removes any earlier card and adds a
 * new one built by CallerOverlayActivity.card. Any other start, including one with a null intent,
 * dismisses the service, and so does the card's Close button. The only state is the card field,
 * which removeCard clears, so the view is removed at most once across dismiss and onDestroy.
 */
package com.example.garage_mobile_pro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

/** Shows the caller card as a floating window over other apps while the phone rings or talks. */
public final class CallerOverlayService extends Service {
    static final String SHOW_ACTION = "com.example.garage_mobile_pro.SHOW_OVERLAY";
    /**
     * This differs from the notification id that Phone.callerNotification reads.
     */
    private static final int FOREGROUND_ID = 99113;

    /**
     * The view currently added to the window manager, or null when no card is attached.
     */
    private View card;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than SHOW_ACTION dismisses the service; this is how
        // the dismiss start sent when a call ends takes effect.
        if (intent == null || !SHOW_ACTION.equals(intent.getAction())) {
            dismiss();
            return START_NOT_STICKY;
        }
        // Started as a foreground service, so it must go to the foreground at once.
        NotificationChannel channel = PhoneCallReceiver.callerChannel();
        // Creating a channel whose id already exists is allowed, so this call runs on every show.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, channel.getId())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra("customer_name"))
                .setContentText(intent.getStringExtra("call_type"))
                .build());
        // Removing the old card first means a second SHOW during the same call replaces the window
        // instead of stacking another one.
        removeCard();
        card = CallerOverlayActivity.card(this, intent, v -> dismiss());
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath, while touches on the card still reach Close.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        getSystemService(WindowManager.class).addView(card, params);
        return START_NOT_STICKY;
    }

    private void removeCard() {
        // The null check plus the reset below make a second call a no-op; removeView throws for a
        // view that is not attached.
        if (card != null) {
            getSystemService(WindowManager.class).removeView(card);
            card = null;
        }
    }

    private void dismiss() {
        removeCard();
        // STOP_FOREGROUND_REMOVE also takes down the foreground notification before stopSelf ends
        // the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        removeCard();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }
}
