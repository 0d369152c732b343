/*
 * Plays the surroundings of the app for the tests and for Start: Robolectric's phone system on one
 * side and Dart's method-channel calls on the other. The constructor builds MainActivity and keeps
 * its messenger, and call() feeds Dart requests into the handler registered for CHANNEL, capturing
 * the answer in a Reply. Broadcast helpers wait for both the main looper and the receiver's
 * background executor, so results are visible when they return. startOverlay and
 * deliverToOverlayService turn the service and activity starts the receiver queued into running
 * Robolectric controllers, stored in the two public fields for later checks.
 */
package com.example.garage_mobile_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.AndroidKeyStoreProvider;
import standin.CallLogProvider;

/** Plays what surrounds the app, for the tests and the start: the phone's system and the Dart side. */
final class Phone {
    /**
     * The channel name MainActivity registers its handler under; call() looks the handler up by
     * this name.
     */
    static final String CHANNEL = "com.example.garage_mobile_pro/overlay";
    static final String[] CALLER_PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.CALL_PHONE", "android.permission.POST_NOTIFICATIONS"};

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final BinaryMessenger dart;
    /**
     * Set by startOverlay when the receiver started the service; null until then, and Start resets
     * it for each number.
     */
    ServiceController<CallerOverlayService> overlayService;
    ActivityController<CallerOverlayActivity> overlayActivity;

    Phone() {
        // The keystore provider and the call-log provider are set up before the activity is built,
        // so its create, start and resume run against them.
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Dart calls the app; arguments come as key, value pairs. */
    Reply call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException at the last key; every
        // key must be a String.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Reply reply = new Reply();
        dart.handlers.get(CHANNEL).onMethodCall(new MethodCall(method, map), reply);
        return reply;
    }

    /**
     * Records whichever answer arrives; answered stays false while the app is still waiting on the
     * system, as with a permission request.
     */
    static final class Reply implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            // Start prints Replies through this method.
            return !answered ? "(no answer yet)" : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }

    /** The user answers the permission dialog; the system hands the answer back to the activity. */
    void answerPermissions(boolean grant) {
        // Answers exactly the permissions the activity last asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(asked[i]);
            }
            // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
            results[i] = grant ? 0 : -1;
        }
        // These extras are how the platform hands permission results back, and the result is
        // delivered against the pending request-permissions intent with RESULT_OK (-1), so the
        // activity's permission callback runs.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, answer);
    }

    void addCall(String number, String name, int type, long date, long duration) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("name", name);
        row.put("type", type);
        row.put("date", date);
        row.put("duration", duration);
        // Each row lands in the call-log provider registered in the constructor; type follows
        // CallLog.Calls, so 1 is incoming and 2 outgoing.
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** The phone's broadcast reaches the manifest's receiver; this waits until its worker is done. */
    void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        awaitReceiver();
    }

    /** The receiver gets the intent with this context in place of the app's, and finishes its work. */
    void receive(Context context, Intent intent) throws Exception {
        new PhoneCallReceiver().onReceive(context, intent);
        awaitReceiver();
    }

    private void awaitReceiver() throws Exception {
        // Idling runs the receiver's onReceive; the empty task then waits, for up to 20 seconds,
        // for work queued before it on the receiver's static executor; a final idle runs whatever
        // that work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Field executor = PhoneCallReceiver.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void phoneState(String state, String number) throws Exception {
        Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
        // The incoming-number extra is added only when a number is given, so a null number tests
        // the receiver's fallbacks.
        broadcast(number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** The system starts what the receiver asked for, and the card that shows, or null. */
    View startOverlay() {
        // The service path is checked first, so a leftover service start left in the queue would
        // be taken before an activity launch.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            // Start id 1 marks the first command; the card is the first window added, or null if
            // the service added none.
            overlayService = Robolectric.buildService(CallerOverlayService.class, service).create().startCommand(0, 1);
            return overlayWindows().isEmpty() ? null : overlayWindows().get(0);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !new ComponentName(app, CallerOverlayActivity.class).equals(started.getComponent())) {
            return null;
        }
        // setup() runs the activity through create, start and resume; the card is the only child
        // of the content frame.
        overlayActivity = Robolectric.buildActivity(CallerOverlayActivity.class, started).setup();
        return ((ViewGroup) overlayActivity.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The system hands the receiver's DISMISS_OVERLAY to the running overlay service. */
    void deliverToOverlayService() {
        Intent service = shadowOf(app).getNextStartedService();
        // Only acts when an overlay service was built and a further service start is queued; start
        // id 2 follows the first command.
        if (overlayService != null && service != null) {
            overlayService.withIntent(service).startCommand(0, 2);
        }
    }

    List<View> overlayWindows() {
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
    }

    Notification callerNotification() {
        // Reads the notification posted under the fixed id that the receiver uses for the caller
        // notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99112);
    }

    /** The caller notification's title and text, or null when none is shown. */
    String notificationText() {
        Notification notification = callerNotification();
        // Title and text are joined with " / ", matching the strings the tests compare.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static String text(View card) {
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) card;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is read as a TextView, which covers the Close button because Button
            // extends TextView.
            text.append(i == 0 ? "" : " | ").append(((TextView) group.getChildAt(i)).getText());
        }
        return text.toString();
    }
}
