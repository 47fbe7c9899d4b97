/*
 * Hosts the Compose UI and carries out the phone, messaging and settings actions it asks for,
 * using intents and system services. onCreate and onNewIntent store the launching intent in
 * Compose state, and a revision counter is bumped on each new intent so composables can react even
 * when an equal intent arrives again. Number actions first clean their input with
 * PhoneNumberNormalizer and return quietly when nothing usable remains. External launches catch
 * ActivityNotFoundException and fall back to a broader intent or a toast. Helper methods read
 * dialer-style launch intents to pick a start destination and a number to dial or call.
 */
package com.fenleren.callgate

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import com.fenleren.callgate.service.CALL_NOTIFICATION_CHANNEL_ID
import com.fenleren.callgate.ui.CallGateTheme

class MainActivity : ComponentActivity() {
    /**
     * Observable copy of the most recent launch intent; it is set in onCreate and onNewIntent and
     * is read-only outside the class.
     */
    var latestLaunchIntent by mutableStateOf<Intent?>(null)
        private set

    /**
     * Counts intents delivered through onNewIntent, starting at 0; onCreate does not bump it, so a
     * change signals a fresh intent.
     */
    var launchIntentRevision by mutableLongStateOf(0L)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored before setContent so that the first composition already sees the starting intent.
        latestLaunchIntent = intent
        enableEdgeToEdge()
        setContent {
            val app = application as CallGateApp
            // remember keeps the same store instances across recompositions.
            val appearanceStore = remember { app.appearanceStore }
            val contactPhotoStore = remember { app.contactPhotoStore }
            val appearance by appearanceStore.settings.collectAsStateWithLifecycle()
            val photoRevision by contactPhotoStore.revision.collectAsStateWithLifecycle()
            val scope = rememberCoroutineScope()
            // rememberSaveable keeps both pending numbers across activity recreation; both start
            // as null.
            val pendingEmergencyNumber = rememberSaveable { mutableStateOf<String?>(null) }
            val pendingCallNumber = rememberSaveable { mutableStateOf<String?>(null) }

            CallGateTheme(appearance) {
                CallGateContent(this, appearanceStore, pendingEmergencyNumber, pendingCallNumber, scope, contactPhotoStore, appearance, photoRevision)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent as well.
        setIntent(intent)
        latestLaunchIntent = intent
        // Incremented even when the new intent equals the old one, so observers keyed on the
        // revision run again.
        launchIntentRevision += 1L
    }

    /**
     * Opens the dial screen prefilled with the cleaned number without placing a call, so no
     * CALL_PHONE check is needed; a null sanitize result aborts silently.
     */
    fun openDialer(rawNumber: String) {
        val dialString = PhoneNumberNormalizer.sanitizeDialString(rawNumber) ?: return
        launchExternal(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dialString, null)))
    }

    /**
     * Places the call directly through TelecomManager and returns true only when placeCall returns
     * without throwing. A missing CALL_PHONE grant shows a toast and returns false before any call
     * is attempted.
     */
    fun placePhoneCall(rawNumber: String): Boolean {
        val dialString = PhoneNumberNormalizer.sanitizeDialString(rawNumber) ?: return false
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "Phone call permission is required", Toast.LENGTH_SHORT).show()
            return false
        }
        // SecurityException is caught before the broader RuntimeException, so a permission revoked
        // between the check and the call still gets the permission message.
        return try {
            val telecomManager = getSystemService(TelecomManager::class.java)
            telecomManager.placeCall(Uri.fromParts("tel", dialString, null), Bundle.EMPTY)
            true
        } catch (_: SecurityException) {
            Toast.makeText(this, "Phone call permission is required", Toast.LENGTH_SHORT).show()
            false
        } catch (_: RuntimeException) {
            Toast.makeText(this, "Call could not be started", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Tries a direct call first when CALL_PHONE is granted. Otherwise, or if that call fails, it
     * opens the dial screen with the number so the user can still dial. It returns false only for
     * an unusable number or when no dial activity exists.
     */
    fun placeEmergencyCall(rawNumber: String): Boolean {
        val dialString = PhoneNumberNormalizer.sanitizeDialString(rawNumber) ?: return false
        val permissionGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
        // Checking the grant here means placePhoneCall, with its permission toast, is skipped when
        // the grant is missing.
        if (permissionGranted && placePhoneCall(dialString)) return true

        val uri = Uri.fromParts("tel", dialString, null)
        val telecomManager = getSystemService(TelecomManager::class.java)
        // systemDialerPackage is read inside runCatching, so any exception yields null and the
        // intent stays unpinned.
        val defaultDialerPackage = runCatching { telecomManager.systemDialerPackage }.getOrNull()
        val intent = Intent(Intent.ACTION_DIAL, uri).apply {
            // Pins the intent to the system dialer only when that is a non-blank package other
            // than this app, so the dial intent is not routed back here.
            defaultDialerPackage
                ?.takeIf(String::isNotBlank)
                ?.takeIf { it != packageName }
                ?.let(::setPackage)
        }
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // If the pinned package cannot handle ACTION_DIAL, the intent is retried without a
            // package so any dialer may take it.
            try {
                startActivity(Intent(Intent.ACTION_DIAL, uri))
                true
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Emergency dialer is unavailable", Toast.LENGTH_LONG).show()
                false
            }
        }
    }

    /**
     * Returns true when either the TelephonyManager check or the deprecated PhoneNumberUtils check
     * reports the cleaned number as an emergency number. An exception from either check counts as
     * false for that check.
     */
    fun isEmergencyNumber(rawNumber: String): Boolean {
        val dialString = PhoneNumberNormalizer.sanitizeDialString(rawNumber) ?: return false
        return runCatching {
            getSystemService(TelephonyManager::class.java).isEmergencyNumber(dialString)
        }.getOrDefault(false) || runCatching {
            @Suppress("DEPRECATION")
            PhoneNumberUtils.isEmergencyNumber(dialString)
        }.getOrDefault(false)
    }

    /**
     * Trusts the caller's permission flag instead of checking the grant itself. If the flag is
     * false, it hands off to onNeedsPermission without calling; onCallPlaced runs only when
     * placePhoneCall returns true.
     */
    fun requestOrPlacePhoneCall(
        number: String,
        callPhonePermissionGranted: Boolean,
        onNeedsPermission: () -> Unit,
        onCallPlaced: () -> Unit = {},
    ) {
        if (!callPhonePermissionGranted) {
            onNeedsPermission()
            return
        }

        if (placePhoneCall(number)) {
            onCallPlaced()
        }
    }

    /**
     * Uses the normalized number, or the trimmed raw text when normalize returns null; blank input
     * opens nothing.
     */
    fun openSmsComposer(rawNumber: String) {
        val contactNumber = PhoneNumberNormalizer.normalize(rawNumber) ?: rawNumber.trim()
        if (contactNumber.isBlank()) return
        launchExternal(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", contactNumber, null)))
    }

    fun openWhatsApp(rawNumber: String) {
        val contactNumber = PhoneNumberNormalizer.normalize(rawNumber) ?: rawNumber
        val digits = contactNumber.filter(Char::isDigit)
        // Fewer than three digits is treated as no number, and nothing is opened.
        if (digits.length < 3) return
        val uri = Uri.parse("https://wa.me/$digits")
        // Targets the WhatsApp package first; if that fails, the same link is offered to any app
        // that can view it.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).setPackage(WHATSAPP_PACKAGE),
            )
        } catch (_: ActivityNotFoundException) {
            launchExternal(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Finds the contacts Data row with the video-call MIME type for this number and views it in
     * WhatsApp. If no row matches, READ_CONTACTS is missing or no handler exists, it shows a toast
     * and falls back to openWhatsApp with the original raw input.
     */
    fun openWhatsAppVideo(rawNumber: String) {
        val contactNumber = PhoneNumberNormalizer.normalize(rawNumber) ?: rawNumber
        val digits = contactNumber.filter(Char::isDigit)
        if (digits.length < 3) return

        val actionUri = findWhatsAppContactActionUri(digits, WHATSAPP_VIDEO_CALL_MIME_TYPE)
        if (actionUri == null) {
            Toast.makeText(this, "WhatsApp video contact not found. Opening WhatsApp.", Toast.LENGTH_SHORT).show()
            openWhatsApp(rawNumber)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(actionUri, WHATSAPP_VIDEO_CALL_MIME_TYPE)
            .setPackage(WHATSAPP_PACKAGE)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "WhatsApp video could not be opened", Toast.LENGTH_SHORT).show()
            openWhatsApp(rawNumber)
        }
    }

    /**
     * Scans each contacts Data row of the given MIME type and returns the content Uri of the first
     * row whose DATA1 or DATA3 digits likely match numberDigits. It returns null without
     * READ_CONTACTS, when nothing matches, when the query returns null, or on any exception,
     * because runCatching wraps the query.
     */
    private fun findWhatsAppContactActionUri(numberDigits: String, mimeType: String): Uri? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val projection = arrayOf(
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA3,
        )
        return runCatching {
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                "${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(mimeType),
                null,
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID)
                // DATA1 and DATA3 are optional, so a missing column (index -1) is skipped; a
                // missing _ID throws and leads to null.
                val data1Index = cursor.getColumnIndex(ContactsContract.Data.DATA1)
                val data3Index = cursor.getColumnIndex(ContactsContract.Data.DATA3)
                while (cursor.moveToNext()) {
                    val candidates = buildList {
                        // Null column values become empty strings, which numbersLikelyMatch
                        // rejects.
                        if (data1Index >= 0) add(cursor.getString(data1Index).orEmpty().filter(Char::isDigit))
                        if (data3Index >= 0) add(cursor.getString(data3Index).orEmpty().filter(Char::isDigit))
                    }
                    if (candidates.any { candidate -> numbersLikelyMatch(numberDigits, candidate) }) {
                        val dataId = cursor.getLong(idIndex)
                        // return@use leaves the use block with the Uri, so the cursor is closed at
                        // the first match.
                        return@use Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, dataId.toString())
                    }
                }
                null
            }
        }.getOrNull()
    }

    // Compares up to the last nine digits; fewer than seven comparable digits never match.
    private fun numbersLikelyMatch(left: String, right: String): Boolean {
        if (left.isBlank() || right.isBlank()) return false
        // For example, 40712345678 and 0712345678 give min(11, 10, 9) = 9; both end in 712345678,
        // so they match.
        val comparedLength = minOf(left.length, right.length, 9)
        if (comparedLength < 7) return false
        return left.takeLast(comparedLength) == right.takeLast(comparedLength)
    }

    /**
     * Copies the number to the clipboard before launching the app in NEXT_CHAT_PACKAGE, because
     * only its launcher activity is opened and the user pastes the number there. The copy happens
     * even when that app is not installed.
     */
    fun openNextChat(rawNumber: String) {
        val normalizedNumber = PhoneNumberNormalizer.normalize(rawNumber) ?: rawNumber.trim()
        if (normalizedNumber.isBlank()) return

        copyNumber(normalizedNumber)
        val launchIntent = packageManager.getLaunchIntentForPackage(NEXT_CHAT_PACKAGE)
        if (launchIntent == null) {
            Toast.makeText(this, "NextChat is not installed", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task.
            startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Toast.makeText(this, "Number copied. Open the contact in NextChat.", Toast.LENGTH_SHORT).show()
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "NextChat could not be opened", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces the primary clip with the number as plain text and confirms with a toast.
     */
    fun copyNumber(number: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("Phone number", number))
        Toast.makeText(this, "Number copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shared launch path for intents with no specific recovery: a missing handler becomes a
     * generic toast instead of a crash.
     */
    private fun launchExternal(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No compatible app found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the call channel's own settings page when app notifications are on but that channel is
     * blocked. Otherwise it opens the app-wide notification page, and if neither page resolves,
     * the app details screen.
     */
    fun openAppNotificationSettings() {
        val notificationManager = NotificationManagerCompat.from(this)
        val activeCallChannel = notificationManager.getNotificationChannel(CALL_NOTIFICATION_CHANNEL_ID)
        val activeCallChannelDisabled =
            notificationManager.areNotificationsEnabled() &&
                activeCallChannel?.importance == NotificationManager.IMPORTANCE_NONE
        val intent = if (activeCallChannelDisabled) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CALL_NOTIFICATION_CHANNEL_ID)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            launchExternal(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }
    }

    /**
     * True only when the device offers the call screening role and this app holds it.
     */
    fun isCallScreeningGranted(): Boolean {
        val roleManager = getSystemService(RoleManager::class.java)
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /**
     * Compares the current default dialer package with this app's package; a null default gives
     * false.
     */
    fun isDefaultDialer(): Boolean {
        val telecomManager = getSystemService(TelecomManager::class.java)
        return telecomManager.defaultDialerPackage == packageName
    }

    /**
     * An explicit start-destination extra wins. Otherwise dialer-style launches map to the dialer
     * destination, and any other intent gives null.
     */
    fun startDestinationFromIntent(intent: Intent): String? =
        intent.getStringExtra(CallGateIntents.EXTRA_START_DESTINATION)
            ?: if (intent.isDialerLaunch()) CallGateIntents.DESTINATION_DIALER else null

    /**
     * Takes the number from a dialer-style intent's tel: data, URI-decoding it so that %23 becomes
     * #, then trimming it. Non-tel data, missing data or a blank result give null.
     */
    fun dialNumberFromIntent(intent: Intent): String? {
        if (!intent.isDialerLaunch()) return null
        val data = intent.data
        return data?.takeIf { it.scheme == "tel" }
            ?.schemeSpecificPart
            ?.let(Uri::decode)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Only ACTION_CALL yields a number to call at once; DIAL and VIEW launches return null here
     * even when they carry a tel: number.
     */
    fun directCallNumberFromIntent(intent: Intent): String? =
        if (intent.action == Intent.ACTION_CALL) dialNumberFromIntent(intent) else null

    /**
     * DIAL and CALL count whatever their data, while VIEW counts only with a tel: Uri.
     */
    private fun Intent.isDialerLaunch(): Boolean =
        action == Intent.ACTION_DIAL ||
            action == Intent.ACTION_CALL ||
            (action == Intent.ACTION_VIEW && data?.scheme == "tel")

    /**
     * Hands the chosen intent to the caller's launch function, so the caller decides how it is
     * started and receives any result.
     */
    fun requestDialerRole(launch: (Intent) -> Unit) {
        val roleManager = getSystemService(RoleManager::class.java)
        if (
            roleManager.isRoleAvailable(RoleManager.ROLE_DIALER) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_DIALER)
        ) {
            launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER))
            return
        }
        // Falls back to the Telecom default-dialer selector when the dialer role
        // is unavailable through RoleManager or already held.
        launch(
            Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(
                    TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    packageName,
                ),
        )
    }

    /**
     * True only when the runtime grant is present (always below Android 13), app notifications are
     * enabled and the call channel is not blocked. A channel that does not exist yet does not
     * count as blocked.
     */
    fun hasNotificationPermission(): Boolean {
        val runtimePermissionGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        val notificationManager = NotificationManagerCompat.from(this)
        val activeCallChannel = notificationManager.getNotificationChannel(CALL_NOTIFICATION_CHANNEL_ID)
        val activeCallChannelHidden =
            activeCallChannel?.importance == NotificationManager.IMPORTANCE_NONE
        return runtimePermissionGranted &&
            notificationManager.areNotificationsEnabled() &&
            !activeCallChannelHidden
    }

    /**
     * Package names and the contacts MIME type used to target the messaging apps and to find
     * video-call rows.
     */
    private companion object {
        const val NEXT_CHAT_PACKAGE = "com.fenleren.genys.millochat"
        const val WHATSAPP_PACKAGE = "com.whatsapp"
        const val WHATSAPP_VIDEO_CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.video.call"
    }
}
