/*
 * Runs the whole app once under Robolectric with input taken from -D system properties, printing
 * each step's outcome. It loads call-log rows from a CSV file, starts the lookup server, asks for
 * the call-log permission and answers the dialog when the request waits for one, then reports a
 * series of channel calls. After saving the auth, it rings each configured number, prints the card
 * and notification, ends the call and reports whether both went away. Finally it lists what was
 * sent to Dart and clears the auth.
 */
package com.example.garage_mobile_pro;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import standin.CustomerLookupServer;

/**
 * The start: runs the app under Robolectric and plays the Dart side and the phone with the input
 * given as -D settings on the command line (see the README). Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * A property that is set but empty counts as missing, so the fallback applies.
     */
    private static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        String token = setting("token", "workshop-demo-token");
        Path keyStore = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
        // try-with-resources closes the server even when a step throws; the keystore password
        // matches the one the tests use.
        try (CustomerLookupServer server = new CustomerLookupServer(Paths.get(setting("customers", "stubs/customers.json")),
                setting("serverToken", token), keyStore, "workshop".toCharArray())) {
            List<String> rows = Files.readAllLines(Paths.get(setting("callLog", "stubs/call_log.csv")));
            // The first CSV line is the header and is skipped; split with -1 keeps trailing empty
            // cells, so an empty last column still yields five cells.
            for (String row : rows.subList(1, rows.size())) {
                String[] cell = row.split(",", -1);
                // Columns are number, name, type, seconds ago and duration; a row saying 300
                // seconds ago gets a date five minutes before now.
                phone.addCall(cell[0], cell[1], Integer.parseInt(cell[2]),
                        System.currentTimeMillis() - Long.parseLong(cell[3]) * 1000, Long.parseLong(cell[4]));
            }
            ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(setting("overlay", "true")));
            Phone.Reply permission = phone.call("requestCallLogPermission");
            print("requestCallLogPermission", permission);
            // An unanswered Reply means the app is waiting on the system dialog, which the grant
            // setting answers.
            if (!permission.answered) {
                phone.answerPermissions(Boolean.parseBoolean(setting("grant", "true")));
                print("  after the user's answer", permission);
            }
            for (String method : new String[] {"checkCallLogPermission", "checkOverlayPermission",
                    "checkNotificationPermission", "getAppFlavor", "testCallerOverlay", "getCallLogs", "noSuchMethod"}) {
                print(method, phone.call(method));
            }
            // By default the URL points at the local server's port and already ends in the API
            // path.
            String baseUrl = setting("baseUrl", "https://workshop.example:" + server.port() + "/api/v1");
            String branch = setting("branch", "1");
            print("saveCallerAuth", phone.call("saveCallerAuth", "token", token, "baseUrl", baseUrl,
                    "branchId", Integer.valueOf(branch)));
            System.out.println("  kept: base URL " + CallerAuthStore.INSTANCE.getBaseUrl(phone.app)
                    + ", branch " + CallerAuthStore.INSTANCE.getBranchId(phone.app));
            for (String number : setting("phones", "+91 98765 43210,+91 90000 00000").split(",")) {
                System.out.println("Ringing " + number);
                phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
                View card = phone.startOverlay();
                String notification = phone.notificationText();
                System.out.println("  card: " + (card == null ? "none"
                        : (phone.overlayService != null ? "(floating window) " : "(activity) ") + Phone.text(card)));
                System.out.println("  notification: " + (notification == null ? "none" : notification));
                phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
                phone.deliverToOverlayService();
                // An activity card is gone once the activity is finishing; a window card is gone
                // when no service was built or no window remains.
                boolean cardGone = phone.overlayActivity != null ? phone.overlayActivity.get().isFinishing()
                        : phone.overlayService == null || phone.overlayWindows().isEmpty();
                System.out.println("  call ended: card " + (cardGone ? "gone" : "still shown")
                        + ", notification " + (phone.callerNotification() == null ? "gone" : "still shown"));
                // Both controllers are reset so the next number's output cannot be taken from this
                // number's card.
                phone.overlayService = null;
                phone.overlayActivity = null;
            }
            System.out.println("Sent to Dart: " + phone.dart.sentToDart.size() + " call(s)");
            phone.dart.sentToDart.forEach(call -> System.out.println("  " + call.method + "(" + call.arguments + ")"));
            // Reports whether a token is still stored after clearCallerAuth.
            System.out.println("clearCallerAuth -> " + phone.call("clearCallerAuth") + "; token kept: "
                    + (CallerAuthStore.INSTANCE.getToken(phone.app) != null));
        }
    }

    private static void print(String method, Phone.Reply reply) {
        System.out.println(method + " -> " + reply);
    }
}
