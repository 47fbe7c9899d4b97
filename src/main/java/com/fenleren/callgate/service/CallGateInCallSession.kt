/*
 * Tracks each call the service passes in, registers one shared callback on each, and after every
 * change picks a single foreground call whose details are published as CallGateInCallUiState. The
 * pick favours a ringing call, then a call passed as preferred, then active calls, using a manual
 * selection and a pending switch target that expires after five seconds. User actions such as
 * answer, hold, switch and DTMF act on the foreground call, and mute and route commands go through
 * the attached service. Public methods and callbacks lock the object, and a main-looper handler
 * runs the delayed tone stop and the switch timeout.
 */
package com.fenleren.callgate.service

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A simulated-ringing state counts as ringing only when running on API 30 or higher.
 */
fun isRingingCallState(state: Int): Boolean =
    state == Call.STATE_RINGING ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && state == Call.STATE_SIMULATED_RINGING)

/**
 * Keeps the current Telecom InCall service reference and the tracked [Call]
 * objects, and publishes the foreground call as [CallGateInCallUiState].
 * Call actions are dispatched through this session so routing, DTMF and
 * disconnect behavior stay consistent.
 */
object CallGateInCallSession {
    private val _uiState = MutableStateFlow(CallGateInCallUiState())
    val uiState: StateFlow<CallGateInCallUiState> = _uiState.asStateFlow()

    // Keeps insertion order, so "last" means most recently added. updateForegroundCall and
    // switchToOtherCall rely on that order.
    private val calls = linkedSetOf<Call>()
    // Wall-clock time each call was first seen ACTIVE. The entry survives hold, so the timer keeps
    // counting, and it is removed only with the call.
    private val activeStartedAt = mutableMapOf<Call, Long>()
    // Target of mute and route commands; null when no service is attached.
    private var currentService: CallGateInCallService? = null
    private var foregroundCall: Call? = null
    // A call the user chose, or one that went active while in front. It outranks other active
    // calls, but it is ignored while it rings.
    private var manuallySelectedCall: Call? = null
    // Target of a switch still in progress. It is cleared when the target goes active or
    // disconnects, or after SWITCH_CALL_TIMEOUT_MILLIS.
    private var pendingSelectedCall: Call? = null
    // One main-looper handler serves both the delayed DTMF stop and the pending-switch timeout.
    private val dtmfHandler = Handler(Looper.getMainLooper())
    private var dtmfCall: Call? = null
    // elapsedRealtime when the current tone started; 0 when no tone plays.
    private var dtmfStartedAt = 0L

    // Runs on the main looper, so it takes the object lock before touching state that the
    // synchronized methods share.
    private val clearPendingSwitch = Runnable {
        synchronized(this) {
            setPendingSelectedCall(null)
            updateForegroundCall()
        }
    }

    private val finishDtmf = Runnable {
        synchronized(this) { stopDtmfImmediately() }
    }

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            synchronized(this@CallGateInCallSession) {
                // Events for calls that are no longer tracked are ignored.
                if (call !in calls) return
                if (state == Call.STATE_ACTIVE && call !in activeStartedAt) {
                    activeStartedAt[call] = System.currentTimeMillis()
                }
                // A foreground call that goes active becomes the selected call, so it keeps
                // priority over other active calls.
                if (state == Call.STATE_ACTIVE && foregroundCall === call) {
                    manuallySelectedCall = call
                }
                // The switch has completed: the target becomes the selected call, and the timeout
                // is cancelled.
                if (state == Call.STATE_ACTIVE && pendingSelectedCall === call) {
                    manuallySelectedCall = call
                    setPendingSelectedCall(null)
                }
                if (state == Call.STATE_HOLDING && foregroundCall === call) {
                    // Second half of a hold-then-unhold switch: once the old call reaches HOLDING,
                    // the pending target is unheld if it is still held.
                    pendingSelectedCall?.takeIf { it in calls && it.state == Call.STATE_HOLDING }?.unhold()
                }
                if (state == Call.STATE_DISCONNECTED && manuallySelectedCall === call) {
                    manuallySelectedCall = null
                }
                if (state == Call.STATE_DISCONNECTED && pendingSelectedCall === call) {
                    setPendingSelectedCall(null)
                }
                updateForegroundCall()
            }
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) {
            synchronized(this@CallGateInCallSession) {
                // Detail changes, such as a new name or new capabilities, refresh the published
                // state.
                if (call in calls) updateForegroundCall()
            }
        }
    }

    @Synchronized
    fun attachService(service: CallGateInCallService) {
        currentService = service
        // With no audio state yet, the route is marked unknown rather than keeping the old value.
        service.callAudioState?.let(::updateAudio) ?: _uiState.update {
            it.copy(audioRouteKnown = false)
        }
    }

    @Synchronized
    fun detachService(service: CallGateInCallService) {
        // A service that is no longer attached cannot detach the newer one.
        if (currentService === service) {
            stopDtmfImmediately()
            currentService = null
            _uiState.update { it.copy(audioRouteKnown = false) }
        }
    }

    @Synchronized
    fun addCall(call: Call) {
        // Idle means there are no calls, or only disconnected ones that have not been removed yet.
        val terminalSessionWasIdle = calls.isEmpty() || calls.all { it.state == Call.STATE_DISCONNECTED }
        // A call added twice keeps a single callback and only triggers a refresh.
        if (!calls.add(call)) {
            updateForegroundCall()
            return
        }
        if (terminalSessionWasIdle) {
            // A new session must not treat the route of a call that ended
            // moments earlier as known.
            _uiState.value = _uiState.value.copy(audioRouteKnown = false)
        }
        // A new call clears any manual choice and is passed as preferred, so it takes the front
        // unless another call is ringing.
        manuallySelectedCall = null
        call.registerCallback(callback)
        if (call.state == Call.STATE_ACTIVE) activeStartedAt[call] = System.currentTimeMillis()
        updateForegroundCall(call)
    }

    @Synchronized
    fun removeCall(call: Call) {
        // Unknown calls are ignored. Otherwise every per-call reference is cleared before the
        // foreground is recomputed.
        if (!calls.remove(call)) return
        if (dtmfCall === call) stopDtmfImmediately()
        call.unregisterCallback(callback)
        activeStartedAt.remove(call)
        if (foregroundCall === call) foregroundCall = null
        if (manuallySelectedCall === call) manuallySelectedCall = null
        if (pendingSelectedCall === call) setPendingSelectedCall(null)
        updateForegroundCall()
    }

    @Synchronized fun contains(call: Call) = call in calls

    @Synchronized
    fun updateAudio(audioState: CallAudioState?) {
        // A null state keeps the previous audio fields.
        if (audioState == null) return
        _uiState.update {
            it.copy(
                isMuted = audioState.isMuted,
                audioRoute = audioState.route,
                audioRouteKnown = true,
                supportedAudioRouteMask = audioState.supportedRouteMask
            )
        }
    }

    @Synchronized
    fun updateConfirmedAudioRoute(route: Int) {
        // Only the route changes; mute and supported routes keep their values.
        _uiState.update { it.copy(audioRoute = route, audioRouteKnown = true) }
    }

    // Only a ringing foreground call is answered; in every other case nothing happens.
    @Synchronized fun answer() {
        foregroundCall?.takeIf { isRingingCallState(it.state) }?.let {
            manuallySelectedCall = it
            // An audio-only video state answers as a voice call. Selecting the call keeps it in front
            // once it leaves ringing.
            it.answer(VideoProfile.STATE_AUDIO_ONLY)
        }
    }

    @Synchronized fun reject() {
        foregroundCall?.takeIf { isRingingCallState(it.state) }?.reject(false, null)
    }

    @Synchronized fun hangUp() {
        val call = foregroundCall ?: return
        stopDtmfImmediately()
        // Any tone is stopped first. A ringing call is rejected; any other call is disconnected.
        if (isRingingCallState(call.state)) call.reject(false, null) else call.disconnect()
    }

    @Synchronized fun toggleMute() {
        // The flow changes at once, before Telecom reports anything. If no service is attached,
        // only the flow changes.
        val next = !_uiState.value.isMuted
        currentService?.setMuted(next)
        _uiState.update { it.copy(isMuted = next) }
    }

    @Synchronized fun toggleSpeaker() {
        // From speaker it goes to earpiece, and from any other route to speaker; Bluetooth, for
        // example, goes to speaker. audioRouteKnown stays false until updateAudio or
        // updateConfirmedAudioRoute confirms the route.
        val next = if (_uiState.value.audioRoute == CallAudioState.ROUTE_SPEAKER) {
            CallAudioState.ROUTE_EARPIECE
        } else {
            CallAudioState.ROUTE_SPEAKER
        }
        currentService?.setAudioRoute(next)
        _uiState.update { it.copy(audioRoute = next, audioRouteKnown = false) }
    }

    @Synchronized fun toggleBluetooth() {
        val state = _uiState.value
        // With the default mask 9 (earpiece 1 plus speaker 8), 9 and 2 is 0, so the method returns
        // without changing anything.
        if (state.supportedAudioRouteMask and CallAudioState.ROUTE_BLUETOOTH == 0) return
        val next = if (state.audioRoute == CallAudioState.ROUTE_BLUETOOTH) {
            CallAudioState.ROUTE_EARPIECE
        } else {
            CallAudioState.ROUTE_BLUETOOTH
        }
        currentService?.setAudioRoute(next)
        _uiState.update { it.copy(audioRoute = next, audioRouteKnown = false) }
    }

    @Synchronized
    fun toggleHold() {
        val call = foregroundCall ?: return
        stopDtmfImmediately()
        // A held call is always unheld. An active call is held only if canHold was published as
        // true.
        when (call.state) {
            Call.STATE_HOLDING -> call.unhold()
            Call.STATE_ACTIVE -> if (_uiState.value.canHold) call.hold()
        }
    }

    @Synchronized
    fun switchToOtherCall() {
        val current = foregroundCall ?: return
        // Searches from the most recently added call backwards and takes the first one that
        // canSwitchTo accepts.
        val candidate = calls.toList().asReversed().firstOrNull { canSwitchTo(current, it) } ?: return
        stopDtmfImmediately()
        when {
            // A target that is already active only needs to be brought to the front.
            candidate.state == Call.STATE_ACTIVE -> {
                manuallySelectedCall = candidate
                setPendingSelectedCall(null)
                updateForegroundCall(candidate)
            }
            current.state == Call.STATE_ACTIVE -> {
                // The current call is held first, and the callback unholds the target once the
                // current call reaches HOLDING.
                setPendingSelectedCall(candidate)
                if (canHold(current)) current.hold() else {
                    // Without hold capability, unhold the target directly when
                    // both calls share a phone account.
                    if (!canAtomicSwap(current, candidate)) {
                        setPendingSelectedCall(null)
                        return
                    }
                    candidate.unhold()
                }
                updateForegroundCall()
            }
            else -> {
                // The current call is already held, so the target is unheld directly.
                setPendingSelectedCall(candidate)
                candidate.unhold()
                updateForegroundCall()
            }
        }
    }

    @Synchronized fun toggleKeypad() = setKeypadVisible(!_uiState.value.showKeypad)

    @Synchronized
    fun setKeypadVisible(visible: Boolean) {
        _uiState.update { it.copy(showKeypad = visible) }
    }

    @Synchronized
    fun startDtmf(digit: Char) {
        val call = foregroundCall ?: return
        // Any previous tone is stopped before the new digit plays, so at most one tone runs.
        dtmfHandler.removeCallbacks(finishDtmf)
        stopDtmfImmediately()
        call.playDtmfTone(digit)
        dtmfCall = call
        dtmfStartedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun stopDtmf() {
        if (dtmfCall == null) return
        // For example, a release 50 ms after the start waits 70 ms more, while a release after 200
        // ms stops the tone at once.
        val remaining = (MIN_DTMF_DURATION_MILLIS - (SystemClock.elapsedRealtime() - dtmfStartedAt)).coerceAtLeast(0)
        if (remaining == 0L) stopDtmfImmediately() else {
            dtmfHandler.removeCallbacks(finishDtmf)
            dtmfHandler.postDelayed(finishDtmf, remaining)
        }
    }

    // A single tap plays the tone for at least MIN_DTMF_DURATION_MILLIS.
    @Synchronized fun sendDtmf(digit: Char) { startDtmf(digit); stopDtmf() }

    private fun updateForegroundCall(preferred: Call? = null) {
        // Disconnected calls stay in the set until removeCall, but they are skipped here.
        val liveCalls = calls.filter { it.state != Call.STATE_DISCONNECTED }
        if (liveCalls.isEmpty()) {
            stopDtmfImmediately()
            foregroundCall = null
            manuallySelectedCall = null
            setPendingSelectedCall(null)
            // Resets every call field to its default, including showKeypad, but keeps the mute and
            // audio fields.
            _uiState.value = CallGateInCallUiState(
                isMuted = _uiState.value.isMuted,
                audioRoute = _uiState.value.audioRoute,
                audioRouteKnown = _uiState.value.audioRouteKnown,
                supportedAudioRouteMask = _uiState.value.supportedAudioRouteMask
            )
            return
        }
        val ringing = liveCalls.lastOrNull { isRingingCallState(it.state) }
        val selected = manuallySelectedCall?.takeIf {
            it in liveCalls && !isRingingCallState(it.state)
        }
        val previous = foregroundCall?.takeIf { it in liveCalls }
        // Order: the newest ringing call, the preferred call, the selected active call, the
        // previous active call, the newest active call, the selected call, the previous call, and
        // finally the highest statePriority. The !! holds because liveCalls is not empty here.
        val foreground = ringing
            ?: preferred?.takeIf { it in liveCalls }
            ?: selected?.takeIf { it.state == Call.STATE_ACTIVE }
            ?: previous?.takeIf { it.state == Call.STATE_ACTIVE }
            ?: liveCalls.lastOrNull { it.state == Call.STATE_ACTIVE }
            ?: selected
            ?: previous
            ?: liveCalls.maxByOrNull(::statePriority)!!
        foregroundCall = foreground
        // A tone belongs to the old front call, so it ends when the front call changes.
        if (previous !== foreground && dtmfCall != null) {
            stopDtmfImmediately()
        }
        if (foreground.state == Call.STATE_ACTIVE && foreground !in activeStartedAt) {
            activeStartedAt[foreground] = System.currentTimeMillis()
        }
        val details = foreground.details
        val handle = details.handle
        // copy keeps the audio fields and showKeypad.
        _uiState.value = _uiState.value.copy(
            hasCall = true,
            displayName = displayName(details, handle),
            number = handle?.schemeSpecificPart.orEmpty(),
            state = foreground.state,
            hasProximityEligibleCall = liveCalls.any { isProximityEligibleCallState(it.state) },
            canHold = canHold(foreground),
            startedAt = activeStartedAt[foreground],
            callCount = liveCalls.size,
            canSwitchCalls = liveCalls.any { canSwitchTo(foreground, it) }
        )
    }

    // A held call counts as holdable, so it can still be unheld.
    private fun canHold(call: Call): Boolean =
        (call.details.callCapabilities and Call.Details.CAPABILITY_HOLD) != 0 || call.state == Call.STATE_HOLDING
    private fun canSwitchTo(current: Call, target: Call): Boolean {
        if (target === current) return false
        // Switching starts only from an active or held call. An active target is always accepted.
        // A held target is accepted when both calls are held, when the current call can hold, or
        // when an atomic swap works.
        if (current.state != Call.STATE_ACTIVE && current.state != Call.STATE_HOLDING) return false
        return if (target.state == Call.STATE_HOLDING) {
            current.state == Call.STATE_HOLDING ||
                canHold(current) ||
                canAtomicSwap(current, target)
        } else {
            target.state == Call.STATE_ACTIVE
        }
    }

    private fun canAtomicSwap(current: Call, target: Call): Boolean {
        // Needs CAPABILITY_SUPPORT_HOLD on the current call and the same non-null phone account on
        // both calls.
        val supportsHold = (current.details.callCapabilities and Call.Details.CAPABILITY_SUPPORT_HOLD) != 0
        val currentAccount = current.details.accountHandle ?: return false
        return supportsHold && currentAccount == target.details.accountHandle
    }
    private fun statePriority(call: Call) = when {
        // Used only as the final fallback in updateForegroundCall.
        isRingingCallState(call.state) -> 60
        call.state == Call.STATE_ACTIVE -> 50
        call.state == Call.STATE_DIALING || call.state == Call.STATE_CONNECTING || call.state == Call.STATE_SELECT_PHONE_ACCOUNT -> 40
        call.state == Call.STATE_HOLDING -> 30
        call.state == Call.STATE_DISCONNECTING -> 10
        call.state == Call.STATE_DISCONNECTED -> 0
        else -> 20
    }

    private fun displayName(details: Call.Details, handle: Uri?): String {
        // The contact name is read only on API 30 or higher. Blank values are skipped, falling
        // through to the caller name and then the number.
        val contact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            details.contactDisplayName
        } else null
        return contact?.takeIf { it.isNotBlank() }
            ?: details.callerDisplayName?.takeIf { it.isNotBlank() }
            ?: handle?.schemeSpecificPart?.takeIf { it.isNotBlank() }
            ?: "Private number"
    }

    private fun stopDtmfImmediately() {
        // A scheduled stop is cancelled first, so a finishDtmf still in the queue cannot cut off a
        // later tone.
        dtmfHandler.removeCallbacks(finishDtmf)
        dtmfCall?.stopDtmfTone()
        dtmfCall = null
        dtmfStartedAt = 0L
    }

    private fun setPendingSelectedCall(call: Call?) {
        // Each call replaces the previous timeout, so only the latest switch is timed.
        dtmfHandler.removeCallbacks(clearPendingSwitch)
        pendingSelectedCall = call
        if (call != null) {
            // Drop the pending switch if it has not completed in time.
            dtmfHandler.postDelayed(clearPendingSwitch, SWITCH_CALL_TIMEOUT_MILLIS)
        }
    }

    /** Shortest time a DTMF tone plays before it is stopped. */
    private const val MIN_DTMF_DURATION_MILLIS = 120L
    // If the target has not gone active within five seconds, clearPendingSwitch drops the pending
    // switch.
    private const val SWITCH_CALL_TIMEOUT_MILLIS = 5_000L
}
