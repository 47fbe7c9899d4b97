/*
 * Enqueues the Soft Reply background work with WorkManager: one send worker per job, one result
 * worker per job and part, and one periodic recovery worker. Each request has a unique name with
 * the KEEP policy, so a repeat call while matching work is still pending changes nothing. Each
 * method suspends until WorkManager reports the enqueue operation's result.
 */
package com.fenleren.callgate.service

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.fenleren.callgate.data.CallGateRepository
import java.util.concurrent.TimeUnit

object SoftReplySmsScheduler {
    private const val SOFT_REPLY_RESULT_TAG = "callgate_soft_reply_result"
    private const val SOFT_REPLY_RECOVERY_TAG = "callgate_soft_reply_recovery"
    private const val SOFT_REPLY_RECOVERY_NAME = "callgate_soft_reply_queue_recovery"
    /**
     * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
     */
    private const val QUEUE_RECOVERY_INTERVAL_MINUTES = 15L

    suspend fun enqueueAndAwait(context: Context, jobId: Long) {
        // Non-positive job ids are ignored without enqueuing anything.
        if (jobId <= 0L) return
        val input = Data.Builder()
            .putLong(SoftReplySmsWorker.KEY_JOB_ID, jobId)
            .build()
        val request = OneTimeWorkRequestBuilder<SoftReplySmsWorker>()
            .setInputData(input)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("callgate_soft_reply")
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                "callgate_soft_reply_$jobId",
                ExistingWorkPolicy.KEEP,
                request
            )
            .result
            .await()
    }

    suspend fun enqueueResultAndAwait(
        context: Context,
        jobId: Long,
        partIndex: Int,
        successful: Boolean,
        detail: String?
    ) {
        // These are the same bounds the result worker checks, so invalid input is dropped here
        // instead of queuing work that would fail.
        if (
            jobId <= 0L ||
            partIndex !in 0 until CallGateRepository.MAX_TRACKED_SMS_PARTS
        ) return
        val data = Data.Builder()
            .putLong(SoftReplySmsResultWorker.KEY_JOB_ID, jobId)
            .putInt(SoftReplySmsResultWorker.KEY_PART_INDEX, partIndex)
            .putBoolean(SoftReplySmsResultWorker.KEY_SUCCESSFUL, successful)
            .apply {
                detail?.let {
                    // The detail text is cut to its first 180 characters.
                    putString(SoftReplySmsResultWorker.KEY_DETAIL, it.take(180))
                }
            }
            .build()
        val request = OneTimeWorkRequestBuilder<SoftReplySmsResultWorker>()
            .setInputData(data)
            .addTag(SOFT_REPLY_RESULT_TAG)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                "${SOFT_REPLY_RESULT_TAG}_${jobId}_$partIndex",
                ExistingWorkPolicy.KEEP,
                request
            )
            .result
            .await()
    }

    /**
     * Schedules the periodic Soft Reply queue recovery work, keeping an
     * already scheduled request.
     */
    suspend fun enqueueRecoveryAndAwait(context: Context) {
        val request = PeriodicWorkRequestBuilder<SoftReplyQueueRecoveryWorker>(
            QUEUE_RECOVERY_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        ).addTag(SOFT_REPLY_RECOVERY_TAG).build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                SOFT_REPLY_RECOVERY_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            .result
            .await()
    }
}
