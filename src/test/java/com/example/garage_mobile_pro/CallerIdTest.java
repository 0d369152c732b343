/*
 * Runs the caller-ID path end to end under Robolectric. A phone-state broadcast reaches the app's
 * receiver, which looks up the number on a local HTTPS server. It then shows the caller card, as a
 * floating window or, without overlay permission, as an activity, together with a notification.
 * Each test drives the Phone helper and checks the card text, the notification text and the
 * server's lookup count, and verifies that the end of the call removes both the card and the
 * notification.
 */
package com.example.garage_mobile_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import standin.CustomerLookupServer;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    /**
     * The ringing number most tests use; RAVI_CARD is the text Phone.text must produce for its
     * card.
     */
    private static final String RAVI = "+91 98765 43210";
    /**
     * The card's lines joined by " | " in card() order; it ends with Close because Phone.text
     * reads every child, the Button included, as a TextView.
     */
    private static final String RAVI_CARD = "Incoming Call | Ravi Kumar | " + RAVI + " | Customer | Vehicle: KA-01-AB-1234 Maruti Swift"
            + " | Job: JC-1042 Brake service | Due: ₹1,250.50 | Close";

    private Phone phone;
    private CustomerLookupServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The server takes the customer file, the one token it accepts, and the keystore named by
        // the trust-store property; if that property is unset, Paths.get receives null and throws.
        server = new CustomerLookupServer(Paths.get("stubs/customers.json"), "good-token",
                Paths.get(System.getProperty("javax.net.ssl.trustStore")), "workshop".toCharArray());
        baseUrl = "https://workshop.example:" + server.port();
        // Saves the accepted token, a base URL that already ends in the API path, and branch 1, so
        // lookups succeed unless a test changes them.
        phone.call("saveCallerAuth", "token", "good-token", "baseUrl", baseUrl + "/api/v1", "branchId", 1);
        // Overlays are allowed by default, so the floating-window path is taken unless a test
        // turns it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        // Ends any call a test left open, then stops the server.
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.close();
    }

    @Test
    public void knownCallerGetsTheFloatingCardAndNotificationUntilTheCallEnds() throws Exception {
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        View card = phone.startOverlay();
        assertNotNull(phone.overlayService);
        assertEquals(RAVI_CARD, Phone.text(card));
        assertEquals("🚗 Ravi Kumar (" + RAVI + ") • Customer / Incoming Call • KA-01-AB-1234 Maruti Swift"
                + " • Job: JC-1042 Brake service • Due: ₹1,250.50", phone.notificationText());
        assertEquals("cloudsoftpro_caller_channel_v1", phone.callerNotification().getChannelId());

        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle state queues a dismiss start; delivering it removes the window, stops the
        // service and clears the notification.
        phone.deliverToOverlayService();
        assertTrue(phone.overlayWindows().isEmpty());
        assertTrue(shadowOf(phone.overlayService.get()).isStoppedBySelf());
        assertNull(phone.callerNotification());
    }

    @Test
    public void withoutOverlaysTheCardActivityShowsAndFinishesWhenTheCallEnds() throws Exception {
        // With overlays refused, the receiver launches the card activity instead of the service,
        // and a notification still shows.
        ShadowSettings.setCanDrawOverlays(false);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        assertEquals(RAVI_CARD, Phone.text(phone.startOverlay()));
        assertNotNull(phone.callerNotification());

        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(phone.overlayActivity.get().isFinishing());
        assertNull(phone.callerNotification());
    }

    @Test
    public void theNotificationGoesWhenTheCallEndsWhileTheAppIsInTheBackground() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        assertNotNull(phone.callerNotification());
        // startService throws here the way the platform does for background apps, yet the
        // notification must still go, so its removal cannot depend on that start succeeding.
        Context background = new ContextWrapper(phone.app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        phone.receive(background, new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(phone.callerNotification());
    }

    @Test
    public void theCloseButtonRemovesEitherCard() throws Exception {
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        ViewGroup card = (ViewGroup) phone.startOverlay();
        // The last child is Close; on the window it dismisses the service.
        card.getChildAt(card.getChildCount() - 1).performClick();
        assertTrue(phone.overlayWindows().isEmpty());
        assertTrue(shadowOf(phone.overlayService.get()).isStoppedBySelf());

        // Ending the call and draining the queued service start keeps startOverlay from picking up
        // that leftover service intent instead of the activity launch.
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone.deliverToOverlayService();
        ShadowSettings.setCanDrawOverlays(false);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        card = (ViewGroup) phone.startOverlay();
        card.getChildAt(card.getChildCount() - 1).performClick();
        assertTrue(phone.overlayActivity.get().isFinishing());
    }

    @Test
    public void offHookReusesTheRingingNumberAndOutgoingCallsAreNamed() throws Exception {
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        // Off-hook with no number right after ringing reuses the ringing number without a second
        // lookup, so the count stays 1; after five seconds the same state triggers a fresh lookup,
        // making it 2.
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(1, server.lookups.get());
        Thread.sleep(5000);
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(2, server.lookups.get());

        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // An outgoing call carries its number in EXTRA_PHONE_NUMBER; the notification then names
        // that customer, marks the call as outgoing and shows a zero due.
        phone.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "080 2345 6789"));
        assertTrue(phone.notificationText().contains("Anita Rao"));
        assertTrue(phone.notificationText().contains("Outgoing Call • KA-05-MN-4321 Honda City"));
        assertTrue(phone.notificationText().endsWith("Due: ₹0.00"));
    }

    @Test
    public void withoutANumberTheNewestRecentCallLogEntryIsUsed() throws Exception {
        shadowOf(phone.app).grantPermissions("android.permission.READ_CALL_LOG");
        // A call-log entry 20 seconds old is too old to supply the missing number, so no lookup
        // happens (count 0); an entry 12 seconds old is used.
        phone.addCall("080-2345-6789", "", 1, System.currentTimeMillis() - 20000, 0);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertEquals(0, server.lookups.get());

        phone.addCall(RAVI, "", 1, System.currentTimeMillis() - 12000, 0);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertTrue(phone.notificationText().startsWith("🚗 Ravi Kumar"));
    }

    @Test
    public void baseUrlIsMadeToEndInApiV1() throws Exception {
        // A base URL without the API path, with only part of it, or with a trailing slash still
        // reaches the server.
        String[] bases = {baseUrl, baseUrl + "/api", baseUrl + "/api/v1/"};
        for (String base : bases) {
            phone.call("saveCallerAuth", "token", "good-token", "baseUrl", base);
            phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
            assertNotNull(base, phone.callerNotification());
            phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        }
    }

    @Test
    public void dataEnvelopeAndFlatAnswersBothShowTheCard() throws Exception {
        // With flat set, the server answers without the data wrapper, and the card comes out the
        // same.
        server.flat = true;
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        assertEquals(RAVI_CARD, Phone.text(phone.startOverlay()));
    }

    @Test
    public void nothingShowsForUnknownNumbersOtherBranchesRefusalsOrNoToken() throws Exception {
        // An unknown number, a second number and a refused token each still cost a lookup, 3 in
        // all, without showing anything.
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+91 90000 00000");
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+91 99000 11122");
        phone.call("saveCallerAuth", "token", "wrong-token", "baseUrl", baseUrl + "/api/v1");
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        assertEquals(3, server.lookups.get());
        // Once the auth is cleared, no lookup is made, so the count stays at 3 and neither card
        // nor notification appears.
        phone.call("clearCallerAuth");
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI);
        assertEquals(3, server.lookups.get());
        assertNull(phone.startOverlay());
        assertNull(phone.callerNotification());
    }

    @Test
    public void dueAmountAndItsText() throws Exception {
        // parseDueAmount is private and is reached by reflection; it takes the raw due text and a
        // numeric fallback and returns a pair of a flag and the display text.
        Method parse = PhoneCallReceiver.class.getDeclaredMethod("parseDueAmount", String.class, double.class);
        parse.setAccessible(true);
        // Blank text or Nil falls back to the number (1500.0 becomes ₹1,500.00); text that already
        // carries ₹ is kept as given; abc and 0.005 both give false and ₹0.00.
        Object[][] cases = {
                {"1,250.50", -1.0, true, "₹1,250.50"},
                {"", 1500.0, true, "₹1,500.00"},
                {"Nil", 300.0, true, "₹300.00"},
                {"₹ 2,000", -1.0, true, "₹ 2,000"},
                {"abc", -1.0, false, "₹0.00"},
                {"0.005", -1.0, false, "₹0.00"}};
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        for (Object[] c : cases) {
            kotlin.Pair<?, ?> due = (kotlin.Pair<?, ?>) parse.invoke(receiver, c[0], c[1]);
            assertEquals(String.valueOf(c[0]), c[2], due.getFirst());
            assertEquals(String.valueOf(c[0]), c[3], due.getSecond());
        }
    }
}
