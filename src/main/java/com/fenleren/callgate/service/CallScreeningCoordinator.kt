package com.fenleren.callgate.service

import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.ScreeningDecision
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * 결정 단계와 기록 단계에 각각 독립된 시간 제한을 둡니다.
 * 결정에 실패하면 허용으로 대체하며, 기록/응답 실패는 결정을 뒤집지 않고 실패만 보고합니다.
 */
class CallScreeningCoordinator(
    private val decisionTimeoutMillis: Long = 1_500L,
    private val persistenceTimeoutMillis: Long = 1_750L,
    private val onFailure: (CallScreeningStage, Throwable) -> Unit = { _, _ -> },
) {
    // Non-positive timeouts throw IllegalArgumentException at construction.
    init {
        require(decisionTimeoutMillis > 0L)
        require(persistenceTimeoutMillis > 0L)
    }

    suspend fun execute(
        decide: suspend () -> ScreeningDecision,
        persist: suspend (ScreeningDecision) -> Unit,
        respond: (ScreeningDecision) -> Unit,
    ) {
        // Catches Throwable, so withTimeout's TimeoutCancellationException and outer cancellation
        // also fall back to ALLOW.
        val decision = try {
            withTimeout(decisionTimeoutMillis) { decide() }
        } catch (throwable: Throwable) {
            report(CallScreeningStage.DECISION, throwable)
            SAFE_FALLBACK
        }

        // A persistence failure is only reported; the decision is kept and respond still runs.
        try {
            withTimeout(persistenceTimeoutMillis) { persist(decision) }
        } catch (throwable: Throwable) {
            report(CallScreeningStage.PERSISTENCE, throwable)
        }

        try {
            // respond runs without a time limit.
            respond(decision)
        } catch (throwable: Throwable) {
            report(CallScreeningStage.RESPONSE, throwable)
        }

        // The catches above swallow cancellation, so this rethrows it only after the response was
        // sent.
        currentCoroutineContext().ensureActive()
    }

    private fun report(stage: CallScreeningStage, throwable: Throwable) {
        try {
            onFailure(stage, throwable)
        } catch (_: Throwable) {
            // Failure reporting must never turn a completed safety step into a call-response failure.
        }
    }

    private companion object {
        /**
         * ALLOW, so a failed decision never blocks a call; hideFromSystemLog is false.
         */
        val SAFE_FALLBACK = ScreeningDecision(
            action = ScreeningAction.ALLOW,
            sourceRule = null,
            note = "Safe fallback: local screening unavailable",
            hideFromSystemLog = false,
        )
    }
}
