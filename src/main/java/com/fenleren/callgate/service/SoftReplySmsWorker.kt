/*
 * Runs one queued Soft Reply job as a coroutine worker. doWork reads the job ID from input data,
 * loads the job from the repository and asks SoftReplyWorkPolicy which action fits its status and
 * age, then dispatches, expires or waits. After acting, it reloads the job and maps the stored
 * state to success or retry, so the worker reruns until the job reaches a terminal status.
 * getForegroundInfo supplies a low-importance ongoing notification keyed by the same job ID.
 */
package com.fenleren.callgate.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.fenleren.callgate.R
import com.fenleren.callgate.callGateRepository
import com.fenleren.callgate.data.CallGateRepository
import java.util.concurrent.CancellationException

class SoftReplySmsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            applicationContext.getString(R.string.soft_reply_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = applicationContext.getString(R.string.soft_reply_notification_channel_description)
            setShowBadge(false)
        }
        // The channel is created on every call; creating a channel whose ID already exists does
        // not add a duplicate.
        manager.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_soft_reply_notification)
            .setContentTitle(applicationContext.getString(R.string.soft_reply_notification_title))
            .setContentText(applicationContext.getString(R.string.soft_reply_notification_text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        return ForegroundInfo(foregroundNotificationId(), notification)
    }

    override suspend fun doWork(): Result {
        // A missing or non-positive ID cannot name a job, so the work fails for good instead of
        // retrying.
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        if (jobId <= 0L) return Result.failure()
        return try {
            val repo = applicationContext.callGateRepository()
            // A job that no longer exists has nothing left to do, so the work ends as success.
            val job = repo.getAutoReplyJob(jobId) ?: return Result.success()
            when (SoftReplyWorkPolicy.nextAction(job, System.currentTimeMillis())) {
                SoftReplyWorkAction.COMPLETE -> return Result.success()
                // A send still within its lease returns retry at once and skips the stored-state
                // check, so the worker runs again later to see whether the send callbacks have
                // settled the job.
                SoftReplyWorkAction.WAIT_FOR_CALLBACKS -> return Result.retry()
                SoftReplyWorkAction.EXPIRE_UNCERTAIN_SEND -> {
                    repo.failExpiredAutoReplySending(jobId, System.currentTimeMillis())
                }
                SoftReplyWorkAction.EXPIRE_STALE_QUEUE -> {
                    repo.failExpiredAutoReplyQueued(jobId, System.currentTimeMillis())
                }
                SoftReplyWorkAction.DISPATCH -> {
                    Log.i(TAG, "Dispatching queued Soft Reply: job=$jobId")
                    SoftReplySmsDispatcher(applicationContext).dispatch(job, repo)
                }
            }
            // The result comes from the job as stored after the action, not from the action
            // itself: a dispatch that left the job SENDING yields retry, while one that left it
            // SENT yields success.
            resultForPersistedState(repo, jobId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(TAG, "Transient Soft Reply worker failure: job=$jobId", error)
            // Any other failure, from the repository or the dispatcher, is treated as temporary
            // and rescheduled.
            Result.retry()
        }
    }

    private suspend fun resultForPersistedState(repo: CallGateRepository, jobId: Long): Result {
        val latest = repo.getAutoReplyJob(jobId) ?: return Result.success()
        return when (SoftReplyWorkPolicy.nextAction(latest, System.currentTimeMillis())) {
            SoftReplyWorkAction.COMPLETE -> Result.success()
            // Every non-terminal state asks WorkManager to run the job again.
            SoftReplyWorkAction.WAIT_FOR_CALLBACKS,
            SoftReplyWorkAction.EXPIRE_UNCERTAIN_SEND,
            SoftReplyWorkAction.EXPIRE_STALE_QUEUE,
            SoftReplyWorkAction.DISPATCH,
            -> Result.retry()
        }
    }

    // One notification ID per job, offset from the base ID.
    private fun foregroundNotificationId(): Int {
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        if (jobId <= 0L) return NOTIFICATION_ID_BASE
        // Job 7 gives 20_007, and job 100_000_005 wraps to 20_005. The modulo keeps the sum below
        // 100_020_000, well within Int range.
        return NOTIFICATION_ID_BASE + (jobId % NOTIFICATION_ID_RANGE).toInt()
    }

    companion object {
        const val KEY_JOB_ID = "soft_reply_job_id"
        private const val TAG = "CallGateSoftReply"
        private const val NOTIFICATION_CHANNEL_ID = "callgate_soft_reply"
        private const val NOTIFICATION_ID_BASE = 20_000
        private const val NOTIFICATION_ID_RANGE = 100_000_000
    }
}
