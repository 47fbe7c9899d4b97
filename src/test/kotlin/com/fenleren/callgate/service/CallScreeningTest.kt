/*
 * Checks the screening path from an incoming call to the response the service sends and the event
 * it logs. TelecomScreeningStandIn.screen hands one call to the service and returns the
 * CallResponse it sent, or null when it sent none; response() builds the expected value. events()
 * reads the first emission of the repository's event flow as action and note pairs, newest first,
 * as the ordering in the quiet-caller test shows. The last test drives CallScreeningCoordinator
 * directly to show what happens when a decision is too slow.
 */
package com.fenleren.callgate.service

import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import androidx.test.core.app.ApplicationProvider
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.ScreeningDecision
import com.fenleren.callgate.stubs.TelecomScreeningStandIn
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private val app: CallGateApp = ApplicationProvider.getApplicationContext()

    /**
     * Every test starts with the default rows, so the NORMAL profile applies.
     */
    @Before
    fun seed() = runBlocking { app.repository.ensureDefaults() }

    private fun screen(number: String?, incoming: Boolean = true, properties: Int = 0) =
        TelecomScreeningStandIn.screen(app, number, incoming, properties)

    private fun events() = runBlocking { app.repository.events.first().map { it.action to it.note } }

    /**
     * reject sets both disallow and reject, and hide sets both skip-call-log and
     * skip-notification, matching the pairs the service sets together.
     */
    private fun response(reject: Boolean = false, silence: Boolean = false, hide: Boolean = false): CallResponse =
        CallResponse.Builder().setDisallowCall(reject).setRejectCall(reject).setSilenceCall(silence)
            .setSkipCallLog(hide).setSkipNotification(hide).build()

    private fun rule(number: String, type: RuleType) = runBlocking { app.repository.addRule(number, "", type) }

    @Test
    fun rejectedCallerIsRejectedHiddenAndLogged() {
        rule("+40711000001", RuleType.REJECTED)
        assertEquals(response(reject = true, hide = true), screen("+40711000001"))
        assertEquals(listOf(ScreeningAction.REJECT to "Normal · Matched Rejected"), events())
    }

    @Test
    fun quietCallerIsSilencedAllowedPassesAndOutgoingIsLeftAlone() {
        rule("+40711000002", RuleType.QUIET_ALLOWED)
        rule("+40711000003", RuleType.ALLOWED)
        rule("+40711000004", RuleType.REJECTED)
        assertEquals(response(silence = true), screen("+40711000002"))
        assertEquals(response(), screen("+40711000003"))
        // An outgoing call gets no response and no event, so four screenings produce only three
        // events.
        assertNull(screen("+40711000004", incoming = false))
        assertEquals(response(reject = true, hide = true), screen(null))
        assertEquals(
            listOf(
                ScreeningAction.REJECT to "Normal · Private: Rejected",
                ScreeningAction.ALLOW to "Normal · Allowed: Allowed",
                ScreeningAction.SILENCE to "Quiet allowed · +40711000002",
            ),
            events(),
        )
    }

    @Test
    fun emergencyAndCallbackCallsAlwaysPass() {
        rule("+40711000005", RuleType.REJECTED)
        // Either emergency property lets the call through, even for a caller with a REJECTED rule.
        assertEquals(response(), screen("+40711000005", properties = Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL))
        assertEquals(response(), screen("+40711000005", properties = Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE))
    }

    @Test
    fun failedDecisionAllowsTheCallAndIsReported() {
        rule("+40711000006", RuleType.REJECTED)
        // An activeProfile value that matches no ProfileId makes the decision throw; the call is
        // then allowed, a fallback event is logged, and the failure goes to the CallGateScreening
        // log tag.
        app.database.openHelper.writableDatabase.execSQL("UPDATE call_settings SET activeProfile = ?", arrayOf("RETIRED"))
        assertEquals(response(), screen("+40711000006"))
        assertEquals(listOf(ScreeningAction.ALLOW to "Safe fallback: local screening unavailable"), events())
        assertTrue(ShadowLog.getLogsForTag("CallGateScreening").any { it.msg == "Call screening decision failed" })
    }

    @Test
    fun decisionTimeoutFallsBackToAllow() = runBlocking {
        val failures = mutableListOf<Pair<CallScreeningStage, Throwable>>()
        var answered: ScreeningDecision? = null
        // A 50 ms limit against a 5 s delay forces the timeout. respond receives the fallback
        // ALLOW, and onFailure receives the DECISION stage with a TimeoutCancellationException;
        // persist does nothing here.
        CallScreeningCoordinator(decisionTimeoutMillis = 50, onFailure = { stage, error -> failures += stage to error })
            .execute(
                decide = { delay(5_000); ScreeningDecision(ScreeningAction.REJECT, null, "late") },
                persist = {},
                respond = { answered = it },
            )
        assertEquals(ScreeningAction.ALLOW to "Safe fallback: local screening unavailable", answered!!.action to answered!!.note)
        assertEquals(CallScreeningStage.DECISION, failures.single().first)
        assertTrue(failures.single().second is TimeoutCancellationException)
    }
}
