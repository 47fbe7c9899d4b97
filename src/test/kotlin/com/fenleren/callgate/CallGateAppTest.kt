package com.fenleren.callgate

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.CallGateRepository.Companion.STALE_QUEUE_FAILURE
import com.fenleren.callgate.data.CallGateRepository.Companion.UNCERTAIN_SEND_FAILURE
import com.fenleren.callgate.data.CallSettingsEntity
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.SmsReplyStatus.FAILED
import com.fenleren.callgate.domain.SmsReplyStatus.PERMISSION_REQUIRED
import com.fenleren.callgate.domain.SmsReplyStatus.QUEUED
import com.fenleren.callgate.domain.SmsReplyStatus.SENDING
import com.fenleren.callgate.service.awaitValue
import com.fenleren.callgate.service.initTestWorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallGateAppTest {
    private val app: CallGateApp = ApplicationProvider.getApplicationContext()
    private val dao get() = app.database.callGateDao()

    @Test
    fun startSeedsDefaultsSchedulesRecoveryAndARestartSettlesLeftoverJobs() {
        initTestWorkManager(app)
        awaitValue("the recovery schedule") {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("callgate_soft_reply_queue_recovery").get().singleOrNull()
        }
        runBlocking {
            assertEquals(CallSettingsEntity(), dao.getSettings())
            assertEquals(ProfileId.entries.size, dao.getProfiles().size)
        }
        val now = System.currentTimeMillis()
        val stale = now - 20 * 60_000L
        val ids = runBlocking {
            listOf(
                AutoReplyJobEntity(callEventId = 1, destination = "+40700000001", message = "m", createdAt = stale),
                AutoReplyJobEntity(
                    callEventId = 2, destination = "+40700000002", message = "m",
                    status = SENDING, dispatchStartedAt = stale, createdAt = stale,
                ),
                AutoReplyJobEntity(callEventId = 3, destination = "+40700000003", message = "m", createdAt = now),
            ).map { dao.insertAutoReplyJob(it) }
        }
        app.onCreate()
        val jobs = awaitValue("settled jobs") {
            runBlocking { ids.map { dao.getAutoReplyJob(it)!! } }.takeIf { jobs -> jobs.none { it.status == QUEUED || it.status == SENDING } }
        }
        assertEquals(
            listOf(FAILED to STALE_QUEUE_FAILURE, FAILED to UNCERTAIN_SEND_FAILURE, PERMISSION_REQUIRED to "SEND_SMS permission was not granted"),
            jobs.map { it.status to it.failureDetail },
        )
    }
}
