// Stand-in for the phone's Telecom as the in-call service sees it (Robolectric has no Telecom): it
// creates and binds CallGateInCallService, hands it an in-call adapter, and adds, changes and removes
// calls as Telecom would, through Robolectric's ShadowInCallService.addCall(ParcelableCall) and the
// service's own binder (the framework's hidden ParcelableCall builder describes each call). What the
// app asks of Telecom (answer, reject, hold, mute, audio route, DTMF…) is recorded in `requests` and
// answered the way Telecom answers it. A call with no number comes with a restricted presentation.
package com.fenleren.callgate.stubs

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.fenleren.callgate.service.CallGateInCallService
import com.fenleren.callgate.ui.InCallActivity
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

class InCallTelecom private constructor(private val controller: ServiceController<CallGateInCallService>) {
    private class TelecomCall(val id: String, val number: String?, val direction: Int, var state: Int, val capabilities: Int)

    private val service: CallGateInCallService = controller.get()
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    private val calls = linkedMapOf<String, TelecomCall>()
    private val account = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), "sim1")

    /** What the app asked Telecom, e.g. "answerCall call1 0", "mute true", "playDtmfTone call1 5". */
    val requests = mutableListOf<String>()
    var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        private set

    private val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
        val a = args.orEmpty()
        requests += (listOf(method.name) + a.map { "$it" }).joinToString(" ")
        when (method.name) {
            "answerCall", "unholdCall" -> { holdOthers(a[0] as String); change(a[0] as String, Call.STATE_ACTIVE) }
            "rejectCall", "rejectCallWithReason", "disconnectCall" -> remove(a[0] as String)
            "holdCall" -> change(a[0] as String, Call.STATE_HOLDING)
            "mute" -> setAudio(CallAudioState(a[0] as Boolean, audio.route, audio.supportedRouteMask))
            "setAudioRoute" -> setAudio(CallAudioState(audio.isMuted, a[0] as Int, audio.supportedRouteMask))
        }
        null
    } as IInCallAdapter

    init {
        // Robolectric's shadow gives the service a Phone without an adapter; Telecom's adapter replaces it.
        ReflectionHelpers.setField(service, "mPhone", null)
        binder.setInCallAdapter(adapter)
        idle()
    }

    /** A ringing incoming call; [number] null is a caller who hides the number. Returns the call id. */
    fun incomingCall(number: String?): String = add(number, Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING)

    /** An active outgoing call that can be held. */
    fun activeCall(number: String): String = add(number, Call.Details.DIRECTION_OUTGOING, Call.STATE_ACTIVE)

    /** A second call already on hold. */
    fun heldCall(number: String): String = add(number, Call.Details.DIRECTION_INCOMING, Call.STATE_HOLDING)

    fun change(id: String, state: Int) {
        val call = calls[id] ?: return
        call.state = state
        binder.updateCall(parcel(call))
    }

    /** The call ends (the other side hung up, or the app asked): Telecom reports it disconnected. */
    fun remove(id: String) {
        change(id, Call.STATE_DISCONNECTED)
        calls.remove(id)
    }

    /** The audio route (and mute, and the routes available) as Telecom reports them. */
    fun setAudio(state: CallAudioState) {
        audio = state
        binder.onCallAudioStateChanged(state)
    }

    /** The intent the service started InCallActivity with, as a phone would then open it. */
    fun startedInCallIntent(): Intent? {
        val app = shadowOf(service.application)
        return generateSequence { app.nextStartedActivity }.lastOrNull { it.component?.className == InCallActivity::class.java.name }
    }

    /** Ends every call and unbinds and destroys the service, as Telecom does after the last call. */
    fun unbind() {
        calls.keys.toList().forEach(::remove)
        idle()
        service.onUnbind(Intent(InCallService.SERVICE_INTERFACE))
        controller.destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun add(number: String?, direction: Int, state: Int): String {
        val call = TelecomCall("call${calls.size + 1}", number, direction, state, Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD)
        calls[call.id] = call
        shadowOf(service).addCall(parcel(call))
        // As Telecom does after adding a call; the framework passes on only a changed state.
        setAudio(audio)
        return call.id
    }

    private fun holdOthers(id: String) = calls.values.filter { it.id != id && it.state == Call.STATE_ACTIVE }.forEach { change(it.id, Call.STATE_HOLDING) }

    private fun parcel(call: TelecomCall): ParcelableCall = ParcelableCall.ParcelableCallBuilder()
        .setId(call.id)
        .setState(call.state)
        .setDisconnectCause(DisconnectCause(if (call.state == Call.STATE_DISCONNECTED) DisconnectCause.LOCAL else DisconnectCause.UNKNOWN))
        .setCannedSmsResponses(emptyList())
        .setCapabilities(call.capabilities)
        .setSupportedAudioRoutes(CallAudioState.ROUTE_ALL)
        .setHandle(call.number?.let { Uri.fromParts("tel", it, null) })
        .setHandlePresentation(if (call.number == null) TelecomManager.PRESENTATION_RESTRICTED else TelecomManager.PRESENTATION_ALLOWED)
        .setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
        .setAccountHandle(account)
        .setChildCallIds(emptyList())
        .setConferenceableCallIds(emptyList())
        .setIntentExtras(Bundle())
        .setExtras(Bundle())
        .setCallDirection(call.direction)
        .createParcelableCall()

    companion object {
        /** Creates CallGateInCallService and binds it as Telecom does when a call starts. */
        fun bind(): InCallTelecom =
            InCallTelecom(Robolectric.buildService(CallGateInCallService::class.java, Intent(InCallService.SERVICE_INTERFACE)).create())
    }
}
