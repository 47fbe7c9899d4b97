/*
 * Connects Telecom's in-call callbacks to the shared CallGateInCallSession. An added call is
 * either presented at once or, if it is incoming with no visible number, held back until the
 * repository returns a verdict. The service watches the session's UI state together with the
 * in-call UI foreground flag, and it rebuilds a single call notification on every change, choosing
 * the high- or low-importance channel. Audio state and endpoint changes are passed into the
 * session, and a proximity controller follows the same state. The service attaches itself to the
 * session in onCreate and detaches in onDestroy, after cancelling its coroutines.
 */
package com.fenleren.callgate.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.util.Log

import com.fenleren.callgate.R
import com.fenleren.callgate.callGateRepository
import com.fenleren.callgate.data.CallGateRepository
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.ScreeningDecision
import com.fenleren.callgate.ui.InCallActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * A single fixed ID, so each update replaces the same notification and one cancel removes it.
 */
private const val CALL_NOTIFICATION_ID = 41
/**
 * High-importance channel, used only while a call rings and the in-call UI is not in front.
 */
const val CALL_NOTIFICATION_CHANNEL_ID = "callgate_active_calls"
/**
 * Low-importance channel, used for every other live call state.
 */
private const val CALL_NOTIFICATION_IN_APP_CHANNEL_ID = "callgate_active_calls_in_app"
/**
 * Broadcast actions carried by the notification buttons, built in actionPendingIntent.
 */
internal const val ACTION_ANSWER_CALL = "com.fenleren.callgate.action.ANSWER_CALL"
internal const val ACTION_REJECT_CALL = "com.fenleren.callgate.action.REJECT_CALL"
internal const val ACTION_HANG_UP_CALL = "com.fenleren.callgate.action.HANG_UP_CALL"

/**
 * In-call service for the default dialer role. It tracks calls in
 * [CallGateInCallSession], opens the in-call UI, keeps the call notification
 * up to date and applies the private-caller fallback to incoming calls
 * without a visible number.
 */
class CallGateInCallService : InCallService() {
    /**
     * Main.immediate runs the collectors and the private-caller lookup on the main thread. With
     * SupervisorJob, one child's failure does not cancel its siblings.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds calls whose private-caller fallback has started. Because add reports duplicates, a
     * repeated onCallAdded cannot start a second lookup. onCallRemoved drops the entry, so a
     * verdict that arrives late is ignored.
     */
    private val privateFallbackCalls = mutableSetOf<Call>()
    /**
     * Becomes true only after startForeground succeeds on API 30 or lower, which tells
     * removeCallNotification to call stopForeground.
     */
    private var legacyForegroundNotificationActive = false
    /**
     * Channel and ringing flag of the last notification post attempt. shouldAlert compares against
     * these so a ringing call alerts once. Both reset when the notification is removed.
     */
    private var lastNotificationChannelId: String? = null
    private var lastNotificationWasRinging = false
    /**
     * Assigned in onCreate. onDestroy checks isInitialized before closing it.
     */
    private lateinit var proximityController: CallProximityController

    override fun onCreate() {
        super.onCreate()
        proximityController = CallProximityController(applicationContext)
        // The channels must exist before any notification is built for their IDs.
        createCallNotificationChannel()
        CallGateInCallSession.attachService(this)
        // combine emits whenever either the session state or the UI foreground flag changes, and
        // each emission rebuilds or removes the notification.
        serviceScope.launch {
            combine(
                CallGateInCallSession.uiState,
                InCallUiForegroundState.isForegroundOrLaunching,
            ) { state, inCallUiForeground ->
                state to inCallUiForeground
            }.collectLatest { (state, inCallUiForeground) ->
                updateCallNotification(state, inCallUiForeground)
            }
        }
        // The proximity controller receives every session state as it is published.
        serviceScope.launch {
            CallGateInCallSession.uiState.collectLatest(proximityController::update)
        }
    }

    override fun onDestroy() {
        removeCallNotification()
        // Guards against onDestroy running before proximityController was assigned.
        if (::proximityController.isInitialized) proximityController.close()
        serviceScope.cancel()
        // detachService clears the session's reference only if it still points at this instance.
        CallGateInCallSession.detachService(this)
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val details = call.details
        // Emergency and emergency-callback calls are always shown directly.
        when {
            details.isEmergencyOrCallbackCall() -> presentCall(call)
            // Incoming calls without a visible number go through the
            // private-caller fallback before they are shown.
            call.isPrivateIncomingCall() -> applyPrivateCallerFallback(call)
            else -> presentCall(call)
        }
    }

    override fun onCallRemoved(call: Call) {
        // Dropping the call here makes a private lookup that is still running skip it when the
        // lookup finishes.
        privateFallbackCalls.remove(call)
        CallGateInCallSession.removeCall(call)
        super.onCallRemoved(call)
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        super.onCallAudioStateChanged(audioState)
        // The session copies mute, route and supported routes, and marks the route as known.
        CallGateInCallSession.updateAudio(audioState)
    }

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        super.onCallEndpointChanged(callEndpoint)
        // Maps the endpoint type to the matching CallAudioState route. Any type not listed becomes
        // UNKNOWN_AUDIO_ROUTE.
        CallGateInCallSession.updateConfirmedAudioRoute(
            when (callEndpoint.endpointType) {
                CallEndpoint.TYPE_EARPIECE -> CallAudioState.ROUTE_EARPIECE
                CallEndpoint.TYPE_SPEAKER -> CallAudioState.ROUTE_SPEAKER
                CallEndpoint.TYPE_WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
                CallEndpoint.TYPE_BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
                CallEndpoint.TYPE_STREAMING -> CallAudioState.ROUTE_STREAMING
                else -> UNKNOWN_AUDIO_ROUTE
            }
        )
    }

    override fun onBringToForeground(showDialpad: Boolean) {
        super.onBringToForeground(showDialpad)
        // The launch is registered here, which is why openInCallUi is told not to register it
        // again.
        InCallUiForegroundState.onLaunchRequested()
        CallGateInCallSession.setKeypadVisible(showDialpad)
        openInCallUi(launchAlreadyRequested = true)
    }

    /**
     * Asks the repository for a verdict on a private caller, applies it to the
     * call and records it. Lookup failures and timeouts allow the call.
     */
    private fun applyPrivateCallerFallback(call: Call) {
        // add returns false for a call already in the set, so the lookup runs once per call.
        if (!privateFallbackCalls.add(call)) return
        serviceScope.launch {
            // Declared outside runCatching so the same repository can record the decision after
            // the call is handled.
            var repository: CallGateRepository? = null
            // runCatching covers both getting the repository and the lookup. The timeout applies
            // only to decide, and it yields null when the one second runs out.
            val requested = runCatching {
                repository = applicationContext.callGateRepository()
                // A failed or timed-out lookup falls back to allowing the call.
                withTimeoutOrNull(PRIVATE_LOOKUP_TIMEOUT_MILLIS) { repository?.decide(null) }
            }
            requested.exceptionOrNull()?.let {
                Log.w(TAG, "Private-caller lookup failed; allowing the call", it)
            }
            // A null result covers both an exception and a timeout. Either one becomes an ALLOW
            // decision with no source rule.
            val requestedDecision = requested.getOrNull() ?: ScreeningDecision(
                ScreeningAction.ALLOW,
                null,
                "Safe fallback: private profile lookup failed or timed out",
                false,
            )
            // Skip calls that were removed or are ending while the lookup ran.
            if (!privateFallbackCalls.contains(call) || call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING) {
                return@launch
            }
            // A call that is no longer ringing is only ever allowed.
            val decision = if (!isRingingCallState(call.state) && requestedDecision.action != ScreeningAction.ALLOW) {
                // Replaces a late REJECT or SILENCE, for example one that arrives after the user
                // has answered, with an ALLOW whose note says why.
                ScreeningDecision(
                    ScreeningAction.ALLOW,
                    null,
                    "Safe fallback: call left ringing state before private verdict",
                    false,
                )
            } else requestedDecision
            when (decision.action) {
                // reject(false, null) rejects the call without sending a text reply.
                ScreeningAction.REJECT -> runCatching { call.reject(false, null) }
                    .onFailure { error ->
                        // If the call cannot be rejected, show it instead.
                        Log.w(TAG, "Could not reject a private caller", error)
                        presentCall(call)
                    }
                ScreeningAction.SILENCE -> {
                    // The ringer is silenced first, and the call is still added and shown.
                    silencePrivateCallerRinger()
                    presentCall(call)
                }
                ScreeningAction.ALLOW -> presentCall(call)
            }
            // Recording happens after the call has been handled, so a slow write cannot delay the
            // verdict. It is skipped when the repository could not be obtained, and a timeout
            // there ends it quietly.
            repository?.let {
                runCatching {
                    withTimeoutOrNull(PRIVATE_RECORD_TIMEOUT_MILLIS) {
                        it.recordDecision(
                            normalizedNumber = null,
                            decision.action,
                            decision.sourceRule,
                            "In-call private fallback · ${decision.note}",
                        )
                    }
                }.onFailure { error ->
                    Log.w(TAG, "Could not record the private-caller decision", error)
                }
            }
        }
    }

    /**
     * An incoming call counts as private if its number is missing or blank, or if its presentation
     * is anything other than PRESENTATION_ALLOWED.
     */
    private fun Call.isPrivateIncomingCall(): Boolean {
        val details = details
        return details.callDirection == Call.Details.DIRECTION_INCOMING &&
            (details.handle?.schemeSpecificPart.isNullOrBlank() || details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED)
    }

    private fun silencePrivateCallerRinger() {
        runCatching {
            // A failure here is logged only, and the caller goes on to present the call.
            getSystemService(TelecomManager::class.java).silenceRinger()
        }.onFailure { Log.w(TAG, "Could not silence a private caller", it) }
    }

    private fun presentCall(call: Call) {
        // A call that has already ended is neither added to the session nor shown.
        if (call.state == Call.STATE_DISCONNECTED) return
        InCallUiForegroundState.onLaunchRequested()
        CallGateInCallSession.addCall(call)
        // onLaunchRequested was already called above, so openInCallUi must not call it again.
        openInCallUi(launchAlreadyRequested = true)
    }

    /**
     * Callers that have already called onLaunchRequested pass true; otherwise it is called here. A
     * failed startActivity is reported through onLaunchFailed.
     */
    private fun openInCallUi(launchAlreadyRequested: Boolean = false) {
        if (!launchAlreadyRequested) InCallUiForegroundState.onLaunchRequested()
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses an
        // InCallActivity already on top instead of stacking a new one.
        val intent = inCallActivityIntent().addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
        )
        runCatching {
            startActivity(intent)
        }.onFailure { error ->
            InCallUiForegroundState.onLaunchFailed()
            Log.w(TAG, "Could not open the in-call UI", error)
        }
    }

    private fun updateCallNotification(state: CallGateInCallUiState, inCallUiForeground: Boolean) {
        // If there is no call, or the foreground call has disconnected, the notification is
        // removed, which also resets the alert tracking.
        if (!state.hasCall || state.state == Call.STATE_DISCONNECTED) {
            removeCallNotification()
            return
        }

        // The four PendingIntents use request codes 100 to 103, so none of them replaces another.
        val activityIntent = PendingIntent.getActivity(
            this,
            100,
            inCallActivityIntent().addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answerIntent = actionPendingIntent(ACTION_ANSWER_CALL, 101)
        val rejectIntent = actionPendingIntent(ACTION_REJECT_CALL, 102)
        val hangUpIntent = actionPendingIntent(ACTION_HANG_UP_CALL, 103)
        // A blank display name falls back to the private-number string. A tel: URI is attached
        // only when the number is not blank.
        val caller = Person.Builder()
            .setName(state.displayName.ifBlank { getString(R.string.private_number) })
            .setImportant(true)
            .apply {
                state.number
                    .takeIf { it.isNotBlank() }
                    ?.let { setUri(Uri.fromParts("tel", it, null).toString()) }
            }
            .build()
        val status = notificationStatus(state)
        val ringing = isRingingCallState(state.state)
        // For example, a call ringing with the UI in the background uses the high channel. A
        // ringing call with the UI in front, and every non-ringing state, use the low channel.
        val useQuietChannel = !ringing || inCallUiForeground
        val notificationChannelId = if (useQuietChannel) {
            CALL_NOTIFICATION_IN_APP_CHANNEL_ID
        } else {
            CALL_NOTIFICATION_CHANNEL_ID
        }
        // Alert only when a ringing call newly enters the ringing channel.
        val shouldAlert = ringing &&
            !inCallUiForeground &&
            (lastNotificationChannelId != CALL_NOTIFICATION_CHANNEL_ID || !lastNotificationWasRinging)
        // Example of shouldAlert: the first update for a call ringing in the background alerts.
        // The next ringing update finds the same channel and ringing flag, so
        // setOnlyAlertOnce(true) keeps it quiet. If the UI was in front while the call rang and
        // then moves to the background, the call alerts, because the last channel was the quiet
        // one.
        val builder = Notification.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_notification_call)
            .setContentTitle(state.displayName.ifBlank { getString(R.string.private_number) })
            .setContentText("${state.number.takeIf(String::isNotBlank) ?: getString(R.string.private_number)} · $status")
            .setCategory(Notification.CATEGORY_CALL)
            .setColor(Color.rgb(138, 154, 91))
            .setContentIntent(activityIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(!shouldAlert)
            .setPriority(
                if (notificationChannelId == CALL_NOTIFICATION_CHANNEL_ID) {
                    Notification.PRIORITY_MAX
                } else {
                    Notification.PRIORITY_LOW
                },
            )
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        // The chronometer counts from the time the call first became active, and it appears only
        // while the foreground call is ACTIVE. A held call shows no timer.
        state.startedAt?.takeIf { state.state == Call.STATE_ACTIVE }?.let {
            builder.setWhen(it).setUsesChronometer(true)
        }

        // CallStyle needs API 31. Older versions get plain action buttons that fire the same
        // PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callStyle = if (ringing) {
                // forIncomingCall takes the decline intent before the answer intent.
                Notification.CallStyle.forIncomingCall(caller, rejectIntent, answerIntent)
            } else {
                Notification.CallStyle.forOngoingCall(caller, hangUpIntent)
            }
            builder.setStyle(callStyle)
        } else if (ringing) {
            builder
                .addAction(
                    Notification.Action.Builder(
                        R.drawable.ic_notification_call,
                        getString(R.string.reject_call),
                        rejectIntent,
                    ).build(),
                )
                .addAction(
                    Notification.Action.Builder(
                        R.drawable.ic_notification_call,
                        getString(R.string.answer_call),
                        answerIntent,
                    ).build(),
                )
        } else {
            builder.addAction(
                Notification.Action.Builder(
                    R.drawable.ic_notification_call,
                    getString(R.string.hang_up_call),
                    hangUpIntent,
                ).build(),
            )
        }

        // Full-screen only while ringing with the in-call UI in the background.
        builder.setFullScreenIntent(activityIntent, ringing && !inCallUiForeground)
        // The channel and ringing flag are stored after each post attempt, whether or not posting
        // succeeded.
        postCallNotification(builder.build())
        lastNotificationChannelId = notificationChannelId
        lastNotificationWasRinging = ringing
    }

    // Up to API 30 the notification is attached to the service as its
    // foreground notification; newer versions post it directly.
    private fun postCallNotification(notification: Notification) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            runCatching {
                startForeground(
                    CALL_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                )
                // Set only on success, so stopForeground is called later only if the service
                // actually went foreground.
                legacyForegroundNotificationActive = true
            }.onFailure { error ->
                Log.w(TAG, "Could not attach the in-call notification to the service", error)
                // Fall back to a plain notification so the call stays visible.
                runCatching {
                    notificationManager().notify(CALL_NOTIFICATION_ID, notification)
                }.onFailure { notifyError ->
                    Log.w(TAG, "Could not post the in-call notification", notifyError)
                }
            }
        } else {
            runCatching { notificationManager().notify(CALL_NOTIFICATION_ID, notification) }
                .onFailure { Log.w(TAG, "Could not post the in-call notification", it) }
        }
    }

    private fun removeCallNotification() {
        // STOP_FOREGROUND_REMOVE also takes down the foreground notification. The cancel below
        // covers a notification that was posted directly.
        if (legacyForegroundNotificationActive) {
            runCatching {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }.onFailure {
                Log.w(TAG, "Could not detach the in-call foreground notification", it)
            }
            legacyForegroundNotificationActive = false
        }
        notificationManager().cancel(CALL_NOTIFICATION_ID)
        // Clearing these makes the next ringing call alert again.
        lastNotificationChannelId = null
        lastNotificationWasRinging = false
    }

    private fun createCallNotificationChannel() {
        val manager = notificationManager()

        // High-importance channel for calls ringing in the background; sound
        // and vibration are left off.
        val ringingChannel = NotificationChannel(
            CALL_NOTIFICATION_CHANNEL_ID,
            getString(R.string.call_notification_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.call_notification_channel_description)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, null)
            enableVibration(false)
        }

        // Low-importance channel for established calls and calls shown in the app.
        val statusChannel = NotificationChannel(
            CALL_NOTIFICATION_IN_APP_CHANNEL_ID,
            getString(R.string.call_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.call_notification_channel_description)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, null)
            enableVibration(false)
            // No launcher badge for ongoing calls or calls shown in the app.
            setShowBadge(false)
        }

        // Channels whose IDs already exist are not duplicated, so this can run on every onCreate.
        manager.createNotificationChannels(
            listOf(
                ringingChannel,
                statusChannel,
            ),
        )
    }

    /**
     * One broadcast PendingIntent per action. FLAG_UPDATE_CURRENT reuses a matching one, and
     * IMMUTABLE keeps other apps from filling in the intent.
     */
    private fun actionPendingIntent(action: String, requestCode: Int): PendingIntent {
        // Notification buttons are delivered to InCallActionReceiver.
        return PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent(this, InCallActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun notificationManager(): NotificationManager {
        return getSystemService(NotificationManager::class.java)
    }

    private fun inCallActivityIntent(): Intent {
        return Intent(this, InCallActivity::class.java)
    }

    private companion object {
        /**
         * 0 matches none of the CallAudioState ROUTE_* values.
         */
        const val UNKNOWN_AUDIO_ROUTE = 0
        const val TAG = "CallGateInCall"
        /**
         * The lookup limit starts only after the repository has been obtained. Recording has its
         * own limit, which starts after the call has been handled.
         */
        const val PRIVATE_LOOKUP_TIMEOUT_MILLIS = 1_000L
        const val PRIVATE_RECORD_TIMEOUT_MILLIS = 1_000L
    }
}

/** The call's state in words, for the notification and the in-call screen. */
internal fun Context.notificationStatus(state: CallGateInCallUiState): String {
    // Dialing and connecting are checked first. Any state not listed, such as
    // SELECT_PHONE_ACCOUNT, falls through to the call-in-progress text.
    val baseStatus = when {
        state.state == Call.STATE_DIALING || state.state == Call.STATE_CONNECTING -> getString(R.string.calling)
        isRingingCallState(state.state) -> getString(R.string.incoming_call)
        state.state == Call.STATE_ACTIVE -> getString(R.string.call_in_progress)
        state.state == Call.STATE_HOLDING -> getString(R.string.call_on_hold)
        state.state == Call.STATE_DISCONNECTING -> getString(R.string.call_ending)
        else -> getString(R.string.call_in_progress)
    }
    // With three live calls, the multiple-calls format receives 3 and the base status, which is
    // the foreground call's text.
    return if (state.callCount > 1) {
        getString(R.string.multiple_calls_status, state.callCount, baseStatus)
    } else {
        baseStatus
    }
}
