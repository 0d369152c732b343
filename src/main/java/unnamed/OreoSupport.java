package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

/** The caller notification channel and the foreground start, both from Android O on. */
public final class OreoSupport {
    public static final String CHANNEL_ID = "cloudsoftpro_caller_channel_v1";

    private OreoSupport() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Caller ID", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureBasics(NotificationChannel channel) {
        channel.setDescription("Shows the customer who is calling");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[] {0, 250, 150, 250});
    }

    public static void startServiceCompat(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
