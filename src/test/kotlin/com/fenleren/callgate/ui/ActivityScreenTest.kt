/*
 * Robolectric Compose tests for the Activity screen of MainActivity. Before each test, seed stores
 * one call event per screening action and adds two auto-reply SMS jobs to the rejected one. It
 * then opens Activity through the Mai mult menu. One test checks that each filter chip shows only
 * its own action's number. The other checks the SMS job status lines, then checks that Cancel
 * keeps the data and that a confirmed Clear activity empties both events and jobs.
 */
package com.fenleren.callgate.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.MainActivity
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.SmsReplyStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ActivityScreenTest {
    // AndroidViewModelFactory keeps the first test's Application in a static: drop it so the view model uses this one.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dao = ApplicationProvider.getApplicationContext<CallGateApp>().database.callGateDao()
    /**
     * One distinct number per action lets each filter be checked by which numbers stay visible.
     */
    private val numbers = mapOf(ScreeningAction.REJECT to "+40700000001", ScreeningAction.SILENCE to "+40700000002", ScreeningAction.ALLOW to "+40700000003")

    @Before
    fun seed() {
        runBlocking {
            numbers.forEach { (action, number) ->
                val id = dao.insertEvent(CallEventEntity(normalizedNumber = number, displayNumber = number, action = action, sourceRule = RuleType.REJECTED.takeIf { action == ScreeningAction.REJECT }, note = "Decided · SMS queued"))
                if (action == ScreeningAction.REJECT) {
                    // Two jobs, one sent in two parts to the caller and one failed to another
                    // number, so both kinds of status line are rendered.
                    dao.insertAutoReplyJob(AutoReplyJobEntity(callEventId = id, destination = number, message = "Busy", status = SmsReplyStatus.SENT, totalParts = 2, successfulParts = 2))
                    dao.insertAutoReplyJob(AutoReplyJobEntity(callEventId = id, destination = "+40799999999", message = "Busy", status = SmsReplyStatus.FAILED, totalParts = 1, failedParts = 1, failureDetail = "Radio off"))
                }
            }
        }
        rule.onNodeWithText("Mai mult").performClick()
        rule.onNodeWithText("Activitate").performClick()
    }

    // waitForIdle runs the main looper, where the view model's coroutines resume between database calls.
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { check() } }

    /**
     * True when at least one node carries the text; unlike onNodeWithText it does not fail when
     * there are none or several.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun filtersByAction() {
        // The list loads asynchronously, so wait until all three numbers appear before clicking
        // filters.
        waitFor { numbers.values.all { shows(it) } }
        rule.onNodeWithText("Rejected · rule: Rejected").assertExists()
        listOf(ActivityFilter.BLOCKED to ScreeningAction.REJECT, ActivityFilter.SILENCED to ScreeningAction.SILENCE, ActivityFilter.ALLOWED to ScreeningAction.ALLOW).forEach { (filter, action) ->
            rule.onNodeWithText(filter.label).performClick()
            rule.waitForIdle()
            // Under each filter, a number must be shown exactly when its action matches the
            // filter; the message names the filter and number on failure.
            numbers.forEach { (other, number) -> assertEquals("$filter $number", other == action, shows(number)) }
        }
    }

    @Test
    fun showsSmsJobsAndClearsBoth() {
        waitFor { shows("Radio off") }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Sent · 2/2 parts sent · 0 failed"))
        rule.onNodeWithText("Failed · 0/1 parts sent · 1 failed").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Clear activity"))
        rule.onNodeWithText("Clear activity").performClick()
        // Cancel must leave the database untouched, so all three events remain.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(3, runBlocking { dao.observeEvents().first() }.size)
        rule.onNodeWithText("Clear activity").performClick()
        rule.onNodeWithText("Clear").performClick()
        // Polls both tables and the empty-state text until the confirmed clear has run.
        waitFor { dao.observeEvents().first().isEmpty() && dao.observeAutoReplyJobs().first().isEmpty() && shows("No screened calls") }
    }
}
