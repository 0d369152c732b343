/*
 * Shows a caller-ID card for phone calls by matching the caller's number against a customer lookup
 * server. onReceive hands each broadcast to a single background thread. That thread reads the
 * number from the intent, falls back to a recent call-log entry, and skips repeats through the
 * shared lastNumber/lastTime pair. It then calls the server and, on a match, starts the overlay
 * service (or the overlay activity) and posts a notification. When the phone goes idle, the
 * overlay and that notification are torn down.
 */
package com.example.garage_mobile_pro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.provider.CallLog
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class PhoneCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CSP_CallerID"
        private const val CHANNEL_ID = "cloudsoftpro_caller_channel_v1"
        private const val NOTIF_ID = 99112

        /**
         * Last number that triggered a lookup; it is cleared when the call goes idle and is reused
         * as the number once the call is off-hook if the intent carries none.
         */
        private var lastNumber: String? = null
        /**
         * Time in epoch milliseconds of the last lookup, used with lastNumber to suppress repeat
         * broadcasts within 5000 ms.
         */
        private var lastTime: Long = 0
        /**
         * A single thread means broadcasts are handled one at a time in arrival order, so
         * lastNumber and lastTime are never touched concurrently and only one server lookup runs
         * at once.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * The caller channel. CallerOverlayService's foreground notification goes on it too and
         * may register it first, so both take it from here and register the same settings.
         */
        @JvmStatic
        fun callerChannel(): NotificationChannel {
            val channel = NotificationChannel(CHANNEL_ID, "Caller ID", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Shows the customer who is calling"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(0, 250, 150, 250)
            return channel
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        val action = intent.action ?: return

        // goAsync lets the work outlive onReceive; the finally block below ensures finish is
        // called whether handling succeeds or throws.
        val pendingResult = goAsync()
        executor.execute {
            try {
                handleCallIntent(context, intent, action)
            } catch (e: Exception) {
                Log.e(TAG, "Error processing call broadcast: ${e.message}", e)
            } finally {
                try {
                    pendingResult.finish()
                } catch (_: Exception) {}
            }
        }
    }

    private fun handleCallIntent(context: Context, intent: Intent, action: String) {
        var incomingNumber: String? = null
        var callType = "Incoming Call"

        // Outgoing calls take their number from EXTRA_PHONE_NUMBER and are labelled differently;
        // all other accepted actions default to "Incoming Call".
        if (action == Intent.ACTION_NEW_OUTGOING_CALL) {
            callType = "Outgoing Call"
            incomingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
        } else if (action == "android.intent.action.PHONE_STATE" || action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            // Idle means the call ended: the overlay is told to close by broadcast and by service
            // action, and the caller notification is cancelled using the same NOTIF_ID it was
            // posted with.
            if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                // Dismiss overlay
                try {
                    val finishIntent = Intent("com.example.garage_mobile_pro.FINISH_CALLER_OVERLAY")
                    finishIntent.setPackage(context.packageName)
                    context.sendBroadcast(finishIntent)

                    val dismissIntent = Intent(context, CallerOverlayService::class.java)
                    dismissIntent.action = "com.example.garage_mobile_pro.DISMISS_OVERLAY"
                    // A background app may not start services; the notification is cancelled anyway.
                    try {
                        context.startService(dismissIntent)
                    } catch (e: Exception) {
                        Log.w(TAG, "Error dismissing overlay service: ${e.message}")
                    }

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    notificationManager?.cancel(NOTIF_ID)
                } catch (_: Exception) {}
                // Resetting lastNumber means the next call from the same number is never
                // suppressed by the 5000 ms check.
                lastNumber = null
                return
            }

            if (stateStr == TelephonyManager.EXTRA_STATE_RINGING) {
                // The number is looked for under several extra keys in turn; the first non-blank
                // one wins.
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                if (incomingNumber.isNullOrBlank()) incomingNumber = intent.getStringExtra("incoming_number")
                if (incomingNumber.isNullOrBlank()) incomingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                if (incomingNumber.isNullOrBlank()) incomingNumber = intent.getStringExtra("phone")
            } else if (stateStr == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                // Off-hook has no outgoing-number fallbacks; if the intent has no number, the one
                // seen while ringing is reused.
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                if (incomingNumber.isNullOrBlank()) incomingNumber = intent.getStringExtra("incoming_number")
                if (incomingNumber.isNullOrBlank() && lastNumber != null) {
                    incomingNumber = lastNumber
                }
            }
        }

        // Fallback / Active query of call log if number is hidden/unknown
        if (incomingNumber.isNullOrBlank() && context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // Runs only when every intent source was blank and READ_CALL_LOG is granted; any query
            // failure leaves the number blank, and nothing more happens.
            try {
                // Sorts by date descending with the URI's limit parameter set to 1 so at most the
                // newest call-log row is read; the provider refuses LIMIT in the sort clause.
                val cursor = context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build(),
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                    null,
                    null,
                    CallLog.Calls.DATE + " DESC"
                )
                cursor?.use {
                    if (it.moveToFirst()) {
                        val numberIdx = it.getColumnIndex(CallLog.Calls.NUMBER)
                        val dateIdx = it.getColumnIndex(CallLog.Calls.DATE)
                        val num = if (numberIdx >= 0) it.getString(numberIdx) else null
                        val date = if (dateIdx >= 0) it.getLong(dateIdx) else 0L

                        // The entry is accepted only if it is under 15 seconds old, e.g. logged at
                        // now minus 12000 ms is used, at now minus 20000 ms is ignored.
                        if (!num.isNullOrBlank() && System.currentTimeMillis() - date < 15000) {
                            incomingNumber = num
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        if (!incomingNumber.isNullOrBlank()) {
            val cleanNumber = incomingNumber!!.trim()
            val currentTime = System.currentTimeMillis()

            // A different number always passes; the same number passes only after 5000 ms, e.g.
            // RINGING at 0 ms then OFFHOOK at 3000 ms for the same number triggers one lookup, not
            // two.
            if (cleanNumber != lastNumber || currentTime - lastTime >= 5000) {
                lastNumber = cleanNumber
                lastTime = currentTime

                // Perform blocking server lookup inside this background thread
                lookupCustomerAndNotify(context, cleanNumber, callType)
            }
        }
    }

    /**
     * Runs on the executor thread and blocks on the network; every failure is logged or ignored,
     * so nothing is shown unless the server answers 200 with found true.
     */
    private fun lookupCustomerAndNotify(context: Context, phone: String, callType: String) {
        var conn: HttpURLConnection? = null
        try {
            val token = CallerAuthStore.INSTANCE.getToken(context)
            // Without a stored token no request is made at all.
            if (token.isNullOrBlank()) return

            var baseUrl = CallerAuthStore.INSTANCE.getBaseUrl(context).trimEnd('/')
            // Normalises the base so it ends in "/api/v1": a base ending in "/api" gets "/v1"
            // appended, any other base gets "/api/v1", and trailing slashes were trimmed first.
            if (!baseUrl.endsWith("/api/v1")) {
                if (baseUrl.endsWith("/api")) {
                    baseUrl += "/v1"
                } else {
                    baseUrl += "/api/v1"
                }
            }
            val branchId = CallerAuthStore.INSTANCE.getBranchId(context)

            // The number is form-encoded so characters such as "+" survive in the query string.
            val encodedPhone = URLEncoder.encode(phone, "UTF-8")
            val endpoint = "$baseUrl/caller_id/index.php?action=lookup&phone=$encodedPhone"

            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Each timeout is 4500 ms, so a stalled server holds the single thread for a
                // bounded time before the next broadcast is handled.
                connectTimeout = 4500
                readTimeout = 4500
                setRequestProperty("User-Agent", "ExampleVendor-Android/1.0")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                // The branch header is sent only for a positive id; null or zero sends no header.
                if (branchId != null && branchId > 0) {
                    setRequestProperty("X-Branch-Id", branchId.toString())
                }
            }

            val responseCode = conn.responseCode
            // Any non-200 status ends the lookup silently apart from the log line.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP error $responseCode from caller_id.php")
                return
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val responseSb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                responseSb.append(line)
            }
            reader.close()

            val jsonResponse = JSONObject(responseSb.toString())
            // Accepts both a "data" envelope and a flat object; "found" is read from data first,
            // then from the top level, defaulting to false.
            val data = jsonResponse.optJSONObject("data") ?: jsonResponse
            val found = data.optBoolean("found", jsonResponse.optBoolean("found", false))

            if (found) {
                val customerName = data.optString("customer_name", "Verified Garage Client")
                // Vehicle text prefers vehicle_summary, then vehicle_number, then a fixed
                // placeholder.
                val vehicle = data.optString("vehicle_summary", data.optString("vehicle_number", "Customer Vehicle"))
                val activeJob = data.optString("active_job", "No active job")
                val dueAmountRaw = data.optDouble("due_amount", -1.0)
                var totalDue = data.optString("total_due", "")
                val roleLabel = data.optString("role_label", "Customer")

                // Only the formatted due string is carried forward; the raw due_amount is passed
                // unchanged alongside it, with -1.0 meaning absent.
                val finalDue = parseDueAmount(totalDue, dueAmountRaw)
                totalDue = finalDue.second

                // Launch Premium Floating Overlay Window or Activity Fallback
                val canDrawOverlays = Settings.canDrawOverlays(context)

                if (canDrawOverlays) {
                    try {
                        val serviceIntent = Intent(context, CallerOverlayService::class.java).apply {
                            action = "com.example.garage_mobile_pro.SHOW_OVERLAY"
                            putExtra("customer_name", customerName)
                            putExtra("phone", phone)
                            putExtra("vehicle", vehicle)
                            putExtra("active_job", activeJob)
                            putExtra("total_due", totalDue)
                            putExtra("due_amount", dueAmountRaw)
                            putExtra("role_label", roleLabel)
                            putExtra("call_type", callType)
                        }
                        // On Android O and later the service is started through
                        // startForegroundService rather than startService directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent)
                        } else {
                            context.startService(serviceIntent)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error starting overlay service: ${e.message}")
                    }
                } else {
                    try {
                        val overlayIntent = Intent(context, CallerOverlayActivity::class.java).apply {
                            // NEW_TASK is required to start an activity from a non-activity
                            // context; SINGLE_TOP with CLEAR_TOP makes a repeat call reuse an
                            // existing overlay instead of stacking another.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            putExtra("customer_name", customerName)
                            putExtra("phone", phone)
                            putExtra("vehicle", vehicle)
                            putExtra("active_job", activeJob)
                            putExtra("total_due", totalDue)
                            putExtra("due_amount", dueAmountRaw)
                            putExtra("role_label", roleLabel)
                            putExtra("call_type", callType)
                        }
                        context.startActivity(overlayIntent)
                    } catch (e: Exception) {
                        Log.w(TAG, "Error starting overlay activity fallback: ${e.message}")
                    }
                }

                // Also fire native notification fallback
                showCallerNotification(context, customerName, phone, vehicle, activeJob, totalDue, dueAmountRaw, roleLabel, callType)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Caller ID lookup error: ${e.message}")
        } finally {
            // Every outcome releases the connection and its stream, a body that fails to read or
            // parse included.
            conn?.disconnect()
        }
    }

    /**
     * Produces a due flag and a rupee-formatted string. If dueAmountRaw is negative, the amount is
     * parsed from the text after stripping rupee signs, commas and spaces. Example: "1,250.50"
     * with -1.0 gives 1250.5, so the result is (true, "₹1,250.50"). Example: "" with 1500.0 gives
     * (true, "₹1,500.00"). Unparseable text counts as 0.0.
     */
    private fun parseDueAmount(totalDue: String?, dueAmountRaw: Double = -1.0): Pair<Boolean, String> {
        var clean = (totalDue ?: "").trim()
        var dueAmount = dueAmountRaw

        if (dueAmount < 0) {
            val normalized = clean
                .replace("₹", "")
                .replace(",", "")
                .replace(" ", "")
                .trim()
            dueAmount = normalized.toDoubleOrNull() ?: 0.0
        }

        // Amounts of 0.009 or less count as nothing due and always render as "₹0.00", e.g. 0.005
        // gives (false, "₹0.00").
        val isDueTrue = dueAmount > 0.009
        if (isDueTrue) {
            // When an amount is due but the text is empty or a zero-like placeholder, the text is
            // rebuilt from the number with US grouping and two decimals.
            if (clean.isBlank() || clean.equals("Nil", ignoreCase = true) || clean == "0" || clean == "0.00" || clean == "₹0" || clean == "₹0.00") {
                clean = "₹" + String.format(Locale.US, "%,.2f", dueAmount)
            } else if (!clean.startsWith("₹")) {
                clean = "₹$clean"
            }
        } else {
            clean = "₹0.00"
        }

        return Pair(isDueTrue, clean)
    }

    private fun showCallerNotification(
        context: Context,
        customerName: String,
        phone: String,
        vehicle: String,
        activeJob: String,
        totalDue: String,
        dueAmountRaw: Double = -1.0,
        roleLabel: String = "Customer",
        callType: String = "Incoming Call"
    ) {
        // Posts or replaces the caller notification; returns without posting if the notification
        // service is unavailable.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return

        // The channel is set up and registered on every call for Android O and later, before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = callerChannel()
            notificationManager.createNotificationChannel(channel)
        }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The two PendingIntents use different request codes so they never match each other;
        // FLAG_UPDATE_CURRENT makes each new call's extras replace the previous ones.
        val pendingIntent = PendingIntent.getActivity(
            context,
            101,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val overlayIntent = Intent(context, CallerOverlayActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            putExtra("customer_name", customerName)
            putExtra("phone", phone)
            putExtra("vehicle", vehicle)
            putExtra("active_job", activeJob)
            putExtra("total_due", totalDue)
            putExtra("due_amount", dueAmountRaw)
            putExtra("role_label", roleLabel)
            putExtra("call_type", callType)
        }

        val overlayPendingIntent = PendingIntent.getActivity(
            context,
            102,
            overlayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle("🚗 $customerName ($phone) • $roleLabel")
            setContentText("$callType • $vehicle • Job: $activeJob • Due: $totalDue")

            val expandedText = "Call: $callType ($roleLabel)\nName: $customerName\nPhone: $phone\nVehicle: $vehicle\nActive Job: $activeJob\nOutstanding Due: $totalDue"
            setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(expandedText)
            )

            priority = NotificationCompat.PRIORITY_MAX
            setCategory(NotificationCompat.CATEGORY_CALL)
            // The full-screen intent opens the overlay activity with the same extras; tapping the
            // notification instead opens MainActivity.
            setFullScreenIntent(overlayPendingIntent, true)
            setAutoCancel(true)
            setContentIntent(pendingIntent)
            setVibrate(longArrayOf(0, 250, 150, 250))
        }

        // A fixed id means each new caller replaces the previous notification, and the idle
        // handler can cancel it by the same id.
        notificationManager.notify(NOTIF_ID, builder.build())
    }
}
