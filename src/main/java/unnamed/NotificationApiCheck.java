package unnamed;

import android.os.Build;

public final class NotificationApiCheck {
    private NotificationApiCheck() {
    }

    /** Notification channels exist from Android O on. */
    public static void checkSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Notification channels need Android O or later");
        }
    }
}
