// Stand-in for Android Telecom's part in call screening, which Robolectric lacks: it finds the
// app's CallScreeningService from the manifest, binds it, hands it one call through the
// framework's hidden ICallScreeningService interface and returns what the service answered
// through ICallScreeningAdapter, as Telecom does on a phone.
package com.fenleren.callgate.stubs

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import android.telecom.ParcelableCall
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TelecomScreeningStandIn {
    private var callCount = 0

    /**
     * Screens one call with [number] (null: a private caller) and returns the service's response,
     * or null when the service left the call alone. [properties] are Call.Details properties.
     */
    fun screen(
        context: Context,
        number: String?,
        incoming: Boolean = true,
        properties: Int = 0,
        timeoutMillis: Long = 10_000,
    ): CallResponse? {
        val intent = Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(context.packageName)
        val info = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        check(info.permission == Manifest.permission.BIND_SCREENING_SERVICE) { "${info.name} is not protected" }
        val service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service::class.java), intent).create()
        val answer = CompletableFuture<CallResponse?>()
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(
                callId: String?,
                component: ComponentName?,
                response: CallScreeningService.ParcelableCallResponse?,
            ) {
                answer.complete(response?.toCallResponse())
            }
        }
        val call = ParcelableCall.ParcelableCallBuilder()
            .setId("TC@${++callCount}")
            .setState(if (incoming) Call.STATE_RINGING else Call.STATE_DIALING)
            .setHandle(number?.let { Uri.fromParts(PhoneAccount.SCHEME_TEL, it, null) })
            .setHandlePresentation(if (number == null) TelecomManager.PRESENTATION_RESTRICTED else TelecomManager.PRESENTATION_ALLOWED)
            .setCallDirection(if (incoming) Call.Details.DIRECTION_INCOMING else Call.Details.DIRECTION_OUTGOING)
            .setProperties(properties)
            .setCreationTimeMillis(System.currentTimeMillis())
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .setExtras(Bundle())
            .setIntentExtras(Bundle())
            .createParcelableCall()
        ICallScreeningService.Stub.asInterface(service.get().onBind(intent)).screenCall(adapter, call)
        // The service gets the call on the main looper and may answer from another thread.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!answer.isDone) {
            check(System.currentTimeMillis() < deadline) { "No screening response within ${timeoutMillis}ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Telecom unbinds; the service is not destroyed here, as Robolectric's CallScreeningService
        // shadow can't run Service.onDestroy.
        service.unbind()
        return answer.get()
    }
}
