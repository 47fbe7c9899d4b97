/*
 * Follows a soft-rejected call from screening, through the queued SMS reply, to the job status
 * that the radio's sent results produce. setUp grants SEND_SMS, enables soft-reject SMS and adds a
 * SOFT_REJECTED rule for one caller, so every screening of that caller queues a reply. The
 * SmsManager shadow records what was sent, and radio() fires the sent PendingIntent with a result
 * code, which moves the job out of its sending state. settled waits through awaitValue until the
 * single job leaves QUEUED and SENDING.
 */
package com.fenleren.callgate.service

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.AutoReplySettingsEntity.Companion.DEFAULT_SOFT_REJECT_MESSAGE
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.SmsReplyStatus
import com.fenleren.callgate.stubs.SmsServiceStandIn
import com.fenleren.callgate.stubs.TelecomScreeningStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoftReplySmsTest {
    private val app: CallGateApp = ApplicationProvider.getApplicationContext()
    /**
     * The shadow keeps the parameters of the last single-part and the last multipart send,
     * including their sent intents.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val caller = "+40722123456"

    @Before
    fun setUp() {
        SmsServiceStandIn.install()
        initTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        runBlocking {
            app.repository.ensureDefaults()
            app.repository.updateSoftRejectSmsEnabled(true)
            app.repository.addRule(caller, "", RuleType.SOFT_REJECTED)
        }
    }

    private fun notes() = runBlocking { app.repository.events.first().map { it.note } }

    private fun jobs() = runBlocking { app.repository.autoReplyJobs.first() }

    /**
     * single() also fails if more than one job exists, so each test expects exactly one reply job.
     */
    private fun settled(): AutoReplyJobEntity =
        awaitValue("a settled job") { jobs().single().takeIf { it.status != SmsReplyStatus.QUEUED && it.status != SmsReplyStatus.SENDING } }

    /** Sends a sent-status PendingIntent as the radio does, with its result code. */
    private fun radio(sentIntent: PendingIntent, resultCode: Int) = sentIntent.send(app, resultCode, null)

    @Test
    fun softRejectedCallSendsTheReplyAndTheRadioResultSettlesIt() {
        TelecomScreeningStandIn.screen(app, caller)
        // The note chains the rule match, the SMS setting and the queueing result.
        assertEquals(listOf("Normal · Matched Soft rejected · SMS enabled · SMS queued"), notes())
        val sent = awaitValue("the SMS") { sms.lastSentTextMessageParams }
        assertEquals(caller to DEFAULT_SOFT_REJECT_MESSAGE, sent.destinationAddress to sent.text)
        radio(sent.sentIntent, Activity.RESULT_OK)
        // A single part with RESULT_OK ends SENT with one successful part.
        assertEquals(SmsReplyStatus.SENT to 1, settled().let { it.status to it.successfulParts })
    }

    @Test
    fun twoPartsWithOneFailedEndFailedWithTheRadioErrorAndKeepTheCooldown() {
        // "Revin. " repeated 30 times is 210 characters, which the send splits into the two parts
        // asserted below.
        runBlocking { app.repository.updateSoftRejectMessage("Revin. ".repeat(30)) }
        TelecomScreeningStandIn.screen(app, caller)
        val intents = awaitValue("the SMS parts") { sms.lastSentMultipartTextMessageParams }.sentIntents
        assertEquals(2, intents.size)
        radio(intents[0], Activity.RESULT_OK)
        // One part succeeding and one failing still end FAILED, naming the radio error, and the
        // cooldown stays in force.
        radio(intents[1], SmsManager.RESULT_ERROR_RADIO_OFF)
        val job = settled()
        assertEquals(SmsReplyStatus.FAILED to "Mobile radio is off", job.status to job.failureDetail)
        assertEquals(listOf(1, 1, true), listOf(job.successfulParts, job.failedParts, job.cooldownProtected))
    }

    @Test
    fun withoutSendSmsTheJobEndsPermissionRequired() {
        // Without SEND_SMS the job ends PERMISSION_REQUIRED, and nothing reaches the SmsManager.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        TelecomScreeningStandIn.screen(app, caller)
        assertEquals(SmsReplyStatus.PERMISSION_REQUIRED, settled().status)
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun secondCallInsideTheCooldownQueuesNothing() {
        TelecomScreeningStandIn.screen(app, caller)
        TelecomScreeningStandIn.screen(app, caller)
        // Events come newest first, so first() is the second call's note, which skips the SMS; the
        // job count stays at one.
        assertEquals(" · SMS skipped: cooldown active", notes().first().substringAfter("SMS enabled"))
        assertEquals(1, jobs().size)
    }
}
