/*
 * Flutter activity that opens a method channel so the Dart side can request and check caller-id
 * permissions (phone state, call log, calling, notifications and overlay), save or clear caller
 * auth in CallerAuthStore, and read recent call-log entries. configureFlutterEngine attaches
 * handleMethodCall to the channel, and that method dispatches on the method name. Runtime
 * permission requests share REQ_CALL_PERMISSIONS. onRequestPermissionsResult answers the single
 * reply that may be held in pendingPermResult, then sends onNotificationPermissionChanged back
 * over the same channel with the combined permission state.
 */
package com.example.garage_mobile_pro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterFragmentActivity {
    /**
     * The channel name must match the name the Dart side opens.
     */
    private final String OVERLAY_CHANNEL = "com.example.garage_mobile_pro/overlay";
    
    /**
     * Kept so onRequestPermissionsResult can call into Dart; it stays null until the engine has
     * been configured.
     */
    private MethodChannel methodChannel;
    
    /**
     * Holds at most one channel reply while a permission dialog is open, so the Dart future
     * finishes only when the user answers.
     */
    private MethodChannel.Result pendingPermResult;
    /**
     * Every runtime permission request from this activity uses this code, and
     * onRequestPermissionsResult only reacts to it.
     */
    private final int REQ_CALL_PERMISSIONS = 2001;
    
    public MainActivity() {
        super();
    }
    
    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        // super runs first so the base activity's own engine setup is kept before the channel is
        // added.
        super.configureFlutterEngine(flutterEngine);
        (methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), OVERLAY_CHANNEL))
                .setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }
    
    /**
     * The activity is passed in explicitly because the lambda forwards to this static method. A
     * null or unknown method name gets notImplemented, which the Dart side sees as a missing
     * implementation.
     */
    private static void handleMethodCall(MainActivity activity, final MethodCall call, final MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "requestOverlayPermission":
                // Runtime permissions are requested without holding the reply, so the answer below
                // reflects only the overlay state right now, before the user has acted on the
                // settings screen.
                activity.requestAllCallerPermissions();
                if (!Settings.canDrawOverlays(activity)) {
                    try {
                        // The package URI opens this app's own overlay page; if that fails, the
                        // generic overlay settings list is tried, and a second failure is ignored.
                        activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        try {
                            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                        } catch (Exception ignored) {
                        }
                    }
                }
                result.success(Settings.canDrawOverlays(activity));
                return;
            case "requestCallLogPermission": {
                String[] required = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
                        "android.permission.CALL_PHONE"};
                ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(required));
                // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is
                // requested only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }
                ArrayList<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // When nothing is missing the reply is true straight away and no dialog is shown.
                if (missing.isEmpty()) {
                    result.success(Boolean.TRUE);
                    return;
                }
                // While a dialog is open the system refuses a second request, so this call is
                // answered now and the stored result waits for the user's answer.
                if (activity.pendingPermResult != null) {
                    result.success(ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED);
                    return;
                }
                // Answered in onRequestPermissionsResult
                activity.pendingPermResult = result;
                // Only the missing permissions are requested; for example, if only READ_CALL_LOG
                // is denied, a one-element array is sent.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), activity.REQ_CALL_PERMISSIONS);
                return;
            }
            case "requestNotificationPermission":
                // Same flow as requestOverlayPermission, except the reply is the combined
                // caller-id check.
                activity.requestAllCallerPermissions();
                if (!Settings.canDrawOverlays(activity)) {
                    try {
                        activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        try {
                            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                        } catch (Exception ignored) {
                        }
                    }
                }
                // True only with phone state, call log and overlay; CALL_PHONE and notifications
                // are not part of this check.
                result.success(activity.hasAllCallerIdPermissions());
                return;
            case "checkNotificationPermission":
                result.success(activity.hasAllCallerIdPermissions());
                return;
            case "saveCallerAuth":
            case "syncCallerToken": {
                String token = call.argument("token");
                String baseUrl = call.argument("baseUrl");
                // A missing baseUrl falls back to the default; CallerAuthStore validates whatever
                // is passed in any case.
                if (baseUrl == null) {
                    baseUrl = "https://workshop.example/api/v1";
                }
                // A missing branchId gives null, which makes saveAuth remove any branch stored
                // earlier.
                Integer branchId = call.argument("branchId");
                // A blank or missing token clears the stored auth instead of saving it.
                if (token != null && !StringsKt.isBlank(token)) {
                    CallerAuthStore.INSTANCE.saveAuth(activity, token, baseUrl, branchId);
                } else {
                    CallerAuthStore.INSTANCE.clearAuth(activity);
                }
                result.success(Boolean.TRUE);
                return;
            }
            case "getAppFlavor":
                // Fixed flavor string, equal to BuildConfig.FLAVOR but not read from it.
                result.success("website");
                return;
            case "clearCallerAuth":
                CallerAuthStore.INSTANCE.clearAuth(activity);
                result.success(Boolean.TRUE);
                return;
            case "testCallerOverlay":
                // Always answers false.
                result.success(Boolean.FALSE);
                return;
            case "checkOverlayPermission":
                result.success(Settings.canDrawOverlays(activity));
                return;
            case "checkCallLogPermission": {
                // Needs only call log and phone state; unlike hasAllCallerIdPermissions, overlay
                // is not checked.
                boolean callLogGranted = ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
                boolean phoneStateGranted = ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                result.success(callLogGranted && phoneStateGranted);
                return;
            }
            case "getCallLogs":
                // Without call-log permission the reply is an empty list, not an error.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                    result.success(activity.readDeviceCallLogs());
                    return;
                }
                result.success(Collections.emptyList());
                return;
            default:
                result.notImplemented();
                return;
        }
    }
    
    /**
     * Shared by requestNotificationPermission, checkNotificationPermission and the permission
     * callback.
     */
    private final boolean hasAllCallerIdPermissions() {
        boolean phoneStateGranted = ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        boolean callLogGranted = ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
        boolean canDrawOverlays = Settings.canDrawOverlays(this);
        return phoneStateGranted && callLogGranted && canDrawOverlays;
    }
    
    /**
     * The request uses the shared code, so its outcome also reaches onRequestPermissionsResult,
     * which answers any held reply and notifies Dart.
     */
    private final void requestAllCallerPermissions() {
        String[] required = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
                "android.permission.CALL_PHONE"};
        ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(required));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_CALL_PERMISSIONS);
        }
    }
    
    // Reads up to 150 of the most recent calls; any failure yields what was collected so far.
    private final List<Map<String, Object>> readDeviceCallLogs() {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            String[] projection = {"number", "name", "type", "date", "duration"};
            // Sorted newest first so the 150-row limit keeps the most recent calls.
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, "date DESC");
            if (cursor == null) {
                return list;
            }
            try {
                int numberIndex = cursor.getColumnIndex("number");
                int nameIndex = cursor.getColumnIndex("name");
                int typeIndex = cursor.getColumnIndex("type");
                int dateIndex = cursor.getColumnIndex("date");
                int durationIndex = cursor.getColumnIndex("duration");
                int count = 0;
                // count grows only for kept rows, so rows skipped for a blank number do not count
                // toward the 150.
                while (cursor.moveToNext() && count < 150) {
                    String number;
                    // A missing column or a null value becomes "" and the row is then skipped.
                    if (numberIndex < 0 || (number = cursor.getString(numberIndex)) == null) {
                        number = "";
                    }
                    if (StringsKt.isBlank(number)) {
                        continue;
                    }
                    String name = "";
                    if (nameIndex >= 0) {
                        String storedName = cursor.getString(nameIndex);
                        if (storedName != null) {
                            name = storedName;
                        }
                    }
                    // A missing type column counts as incoming, and every type other than
                    // outgoing, such as missed, is reported as "incoming".
                    int type = typeIndex >= 0 ? cursor.getInt(typeIndex) : CallLog.Calls.INCOMING_TYPE;
                    long date = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                    long duration = durationIndex >= 0 ? cursor.getLong(durationIndex) : 0L;
                    String direction = type == CallLog.Calls.OUTGOING_TYPE ? "outgoing" : "incoming";
                    // For example, an empty stored name gives customer_name "Unknown Caller" while
                    // name stays "".
                    String customerName = StringsKt.isBlank(name) ? "Unknown Caller" : name;
                    // phone/number and date/timestamp are pairs of keys holding the same values.
                    Pair[] pairs = {
                            new Pair("phone", number),
                            new Pair("number", number),
                            new Pair("customer_name", customerName),
                            new Pair("name", name),
                            new Pair("type", direction),
                            new Pair("date", date),
                            new Pair("timestamp", date),
                            new Pair("duration", duration)
                    };
                    // LinkedHashMap keeps the insertion order, and mapCapacity sizes it for the
                    // eight entries.
                    Map map = new LinkedHashMap<>(MapsKt.mapCapacity(pairs.length));
                    for (int i = 0; i < pairs.length; i++) {
                        Pair pair = pairs[i];
                        map.put(pair.first, pair.second);
                    }
                    list.add(map);
                    count++;
                }
            } catch (Throwable t) {
                // On any throwable the cursor is closed here before rethrowing; the outer catch
                // handles Exceptions, so the rows collected so far are still returned.
                CloseableKt.closeFinally(cursor, t);
                throw t;
            }
            cursor.close();
        } catch (Exception e) {
            // Partial results are returned as they are
        }
        return list;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CALL_PERMISSIONS) {
            // The held reply is taken and cleared before it is answered, so a later callback
            // cannot answer it a second time.
            MethodChannel.Result result = this.pendingPermResult;
            this.pendingPermResult = null;
            // The reply reflects READ_CALL_LOG only, even when other requested permissions were
            // denied.
            boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
            if (result != null) {
                result.success(granted);
            }
            try {
                MethodChannel channel = this.methodChannel;
                if (channel != null) {
                    // Dart gets the combined state, including overlay; any failure here is ignored
                    // so the callback never throws.
                    channel.invokeMethod("onNotificationPermissionChanged",
                            hasAllCallerIdPermissions());
                }
            } catch (Exception ignored) {
            }
        }
    }
}
