/*
 * Screens incoming calls: emergency or callback calls get an immediate allow response, and every
 * other incoming call is handled on a background coroutine. That coroutine hands three lambdas
 * (decide, persist, respond) to a CallScreeningCoordinator, which logs a failed stage under the
 * stage's lowercased name. All three lambdas share one lazily obtained repository through a
 * captured variable. A decision is turned into a CallResponse in which a rejection can also be
 * hidden from the call log and notifications.
 */
package com.fenleren.callgate.service

import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import android.util.Log
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.callGateRepository
import com.fenleren.callgate.data.AutoReplyPreparation
import com.fenleren.callgate.data.CallGateRepository
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.ScreeningDecision
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LocalCallScreeningService : CallScreeningService() {
    /**
     * SupervisorJob keeps one failed screening coroutine from cancelling the others, and the IO
     * dispatcher carries the repository work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val coordinator = CallScreeningCoordinator(
        onFailure = { stage, failure ->
            Log.w(
                TAG,
                "Call screening ${stage.name.lowercase(Locale.ROOT)} failed",
                failure
            )
        }
    )

    override fun onScreenCall(callDetails: Call.Details) {
        // Outgoing calls return here before respondToCall is reached.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return
        // Emergency and callback calls are always let through without consulting the rules.
        if (callDetails.isEmergencyOrCallbackCall()) {
            val allow = ScreeningDecision(
                action = ScreeningAction.ALLOW,
                sourceRule = null,
                note = "Emergency call bypass",
                hideFromSystemLog = false
            )
            // A failure while responding is only logged, so onScreenCall still returns normally.
            try {
                respondToCall(callDetails, allow.toCallResponse())
            } catch (throwable: Throwable) {
                Log.w(TAG, "Could not return emergency fail-open response", throwable)
            }
            return
        }

        scope.launch {
            // The number comes from the handle's scheme-specific part, and a null handle passes
            // null into the normalizer.
            val incomingNumber = PhoneNumberNormalizer.normalize(
                callDetails.handle?.schemeSpecificPart
            )
            // A failed lookup is tolerated here. decide and persist retry it, and the
            // first instance obtained is reused for the rest of this call.
            var repository: CallGateRepository? = runCatching {
                applicationContext.callGateRepository()
            }.getOrNull()
            // Each of decide and persist reuses the repository that is already held, or fetches
            // one and stores it for the later stages.
            coordinator.execute(
                decide = {
                    (repository ?: applicationContext.callGateRepository().also { repository = it })
                        .decide(incomingNumber)
                },
                persist = { decision ->
                    val activeRepository = repository
                        ?: applicationContext.callGateRepository().also { repository = it }
                    val callEventId = activeRepository.recordDecision(
                        normalizedNumber = incomingNumber,
                        action = decision.action,
                        sourceRule = decision.sourceRule,
                        note = decision.note
                    )
                    decision.autoReply?.let { autoReply ->
                        when (val preparation = activeRepository.prepareAutoReply(callEventId, autoReply)) {
                            is AutoReplyPreparation.Ready -> {
                                (applicationContext as CallGateApp).scheduleSoftReply(
                                    preparation.job.id
                                )
                                // The note is appended only after scheduleSoftReply returns, so it
                                // follows the job id having been handed to the app.
                                activeRepository.appendDecisionNote(callEventId, " · SMS queued")
                            Log.i(
                                TAG,
                                "Soft reply queued: job=${preparation.job.id}, number=$incomingNumber"
                            )
                            }
                            // During a cooldown nothing is scheduled, and the event's note records
                            // the skip instead.
                            AutoReplyPreparation.CooldownActive -> {
                                activeRepository.appendDecisionNote(
                                    callEventId,
                                    " · SMS skipped: cooldown active"
                                )
                                Log.i(TAG, "Soft reply skipped by cooldown: number=$incomingNumber")
                            }
                        }
                    }
                },
                respond = { decision -> respondToCall(callDetails, decision.toCallResponse()) }
            )
        }
    }

    override fun onDestroy() {
        // Cancelling the scope ends any screening coroutines still running when the service is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "CallGateScreening"
    }
}

/**
 * REJECT sets both disallow and reject, SILENCE sets only silence, and ALLOW leaves every flag
 * false.
 */
private fun ScreeningDecision.toCallResponse(): CallResponse {
    val reject = action == ScreeningAction.REJECT
    // Skipping the call log and notification needs both a rejection and hideFromSystemLog. For
    // example, REJECT with hideFromSystemLog true skips both, while SILENCE with it true skips
    // neither.
    val hideRejected = reject && hideFromSystemLog
    return CallResponse.Builder()
        .setDisallowCall(reject)
        .setRejectCall(reject)
        .setSilenceCall(action == ScreeningAction.SILENCE)
        .setSkipCallLog(hideRejected)
        .setSkipNotification(hideRejected)
        .build()
}
