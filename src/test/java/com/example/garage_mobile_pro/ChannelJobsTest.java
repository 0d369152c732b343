/*
 * Checks the method-channel calls that MainActivity answers for the Dart side. These cover
 * keeping, normalising and clearing caller credentials in CallerAuthStore; reading the call log;
 * the permission requests and their delayed answers; the overlay settings screen; and the flavour
 * and unknown-method replies. Each test gets a fresh Phone and so a new MainActivity, while
 * CallerAuthStore.INSTANCE is one shared object whose reads go through the app context.
 */
package com.example.garage_mobile_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private Phone phone;
    private final CallerAuthStore store = CallerAuthStore.INSTANCE;

    @Before
    public void launch() {
        phone = new Phone();
    }

    @Test
    public void callerAuthIsKeptEncryptedAndCleared() {
        assertEquals(true, phone.call("saveCallerAuth", "token", "secret-1", "baseUrl",
                "https://workshop.example/api/v1", "branchId", 7).value);
        assertEquals("secret-1", store.getToken(phone.app));
        assertEquals(7, (int) store.getBranchId(phone.app));
        // A raw dump of the backing preference file must not contain the token's plain text.
        String stored = phone.app.getSharedPreferences("csp_caller_secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("secret-1"));

        // syncCallerToken replaces the token and the base URL; a www host is kept as given.
        phone.call("syncCallerToken", "token", "secret-2", "baseUrl", "https://www.workshop.example/api/v1");
        assertEquals("secret-2", store.getToken(phone.app));
        assertEquals("https://www.workshop.example/api/v1", store.getBaseUrl(phone.app));

        assertEquals(true, phone.call("clearCallerAuth").value);
        assertNull(store.getToken(phone.app));
        assertNull(store.getBranchId(phone.app));
    }

    @Test
    public void baseUrlBranchAndBlankTokenRules() {
        // Spaces and trailing slashes are trimmed and http becomes https; a different host or an
        // unparseable value falls back to the default base URL.
        String[][] cases = {
                {" https://workshop.example:8443/api/v1// ", "https://workshop.example:8443/api/v1"},
                {"http://workshop.example/api/v1", "https://workshop.example/api/v1"},
                {"https://other.example/api/v1", "https://workshop.example/api/v1"},
                {"not a url", "https://workshop.example/api/v1"}};
        for (String[] c : cases) {
            store.saveAuth(phone.app, "t", c[0], 3);
            assertEquals(c[0], c[1], store.getBaseUrl(phone.app));
        }
        // Branch 0 is stored as no branch, so it reads back as null.
        store.saveAuth(phone.app, "t", "https://workshop.example/x", 0);
        assertNull(store.getBranchId(phone.app));

        // A blank token counts as no token, so token and branch read null; a path other than the
        // API path is replaced with the API path.
        phone.call("saveCallerAuth", "token", "  ", "baseUrl", "https://workshop.example/x", "branchId", 5);
        assertNull(store.getToken(phone.app));
        assertNull(store.getBranchId(phone.app));
        assertEquals("https://workshop.example/api/v1", store.getBaseUrl(phone.app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callLogRowsComeNewestFirstAsMaps() {
        long now = System.currentTimeMillis();
        // Without READ_CALL_LOG the call answers with an empty list rather than an error.
        phone.addCall("111", "Old Caller", 1, now - 60000, 30);
        phone.addCall("  ", "Blank Number", 1, now - 500, 1);
        phone.addCall("222", "", 2, now - 1000, 12);
        phone.addCall("333", "Missed", 3, now - 2000, 0);
        assertEquals(List.of(), phone.call("getCallLogs").value);

        shadowOf(phone.app).grantPermissions("android.permission.READ_CALL_LOG");
        List<Map<String, Object>> calls = (List<Map<String, Object>>) phone.call("getCallLogs").value;
        // The blank-number row is left out, leaving 3 rows sorted newest first by date.
        assertEquals(3, calls.size());
        Map<String, Object> newest = calls.get(0);
        // The number appears under both keys; type 2 maps to outgoing and 1 to incoming; an empty
        // name becomes Unknown Caller; timestamp and duration come back as longs.
        assertEquals("222", newest.get("phone"));
        assertEquals("222", newest.get("number"));
        assertEquals("outgoing", newest.get("type"));
        assertEquals("Unknown Caller", newest.get("customer_name"));
        assertEquals(now - 1000, newest.get("timestamp"));
        assertEquals(12L, newest.get("duration"));
        assertEquals("incoming", calls.get(1).get("type"));
        assertEquals("Old Caller", calls.get(2).get("customer_name"));

        // That makes 163 rows in all, but the answer is capped at 150.
        for (int i = 0; i < 160; i++) {
            phone.addCall("9" + i, "Caller " + i, 1, now + i, 1);
        }
        assertEquals(150, ((List<?>) phone.call("getCallLogs").value).size());
    }

    @Test
    public void callLogPermissionIsAnsweredAfterTheSystemReplies() {
        // The answer waits for the system's reply, so the Reply is still unanswered here; all
        // CALLER_PERMISSIONS are requested together.
        Phone.Reply reply = phone.call("requestCallLogPermission");
        assertFalse(reply.answered);
        assertEquals(Phone.CALLER_PERMISSIONS.length, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions.length);
        // A denial answers false and also sends onNotificationPermissionChanged(false) to Dart.
        phone.answerPermissions(false);
        assertEquals(false, reply.value);
        assertEquals("onNotificationPermissionChanged", phone.dart.sentToDart.get(0).method);
        assertEquals(false, phone.dart.sentToDart.get(0).arguments);

        reply = phone.call("requestCallLogPermission");
        // With overlays allowed and everything granted, the answer is true; once granted, later
        // requests answer at once.
        ShadowSettings.setCanDrawOverlays(true);
        phone.answerPermissions(true);
        assertEquals(true, reply.value);
        assertEquals(true, phone.dart.sentToDart.get(1).arguments);
        assertEquals(true, phone.call("requestCallLogPermission").value);
        assertEquals(true, phone.call("checkCallLogPermission").value);
        assertEquals(true, phone.call("checkNotificationPermission").value);
    }

    @Test
    public void overlayPermissionOpensTheSettingsScreenUntilAllowed() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission the call answers false and opens the system overlay-settings
        // screen for this app's package.
        assertEquals(false, phone.call("requestOverlayPermission").value);
        Intent settings = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:com.workshop.app", settings.getDataString());
        assertEquals(false, phone.call("checkOverlayPermission").value);
        assertEquals(false, phone.call("requestNotificationPermission").value);

        // Once overlays and permissions are in place, no settings screen is started and every
        // answer is true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(phone.app).grantPermissions(Phone.CALLER_PERMISSIONS);
        shadowOf(phone.app).clearNextStartedActivities();
        assertEquals(true, phone.call("requestOverlayPermission").value);
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertEquals(true, phone.call("checkOverlayPermission").value);
        assertEquals(true, phone.call("requestNotificationPermission").value);
    }

    @Test
    public void flavorTestOverlayAndUnknownMethods() {
        assertEquals("website", phone.call("getAppFlavor").value);
        // In this setup testCallerOverlay answers false; an unknown method name gets
        // notImplemented rather than a value.
        assertEquals(false, phone.call("testCallerOverlay").value);
        Phone.Reply unknown = phone.call("launchRockets");
        assertTrue(unknown.notImplemented);
    }
}
