/*
 * Runs as a WorkManager job that sets repository defaults and then re-enqueues send work for each
 * auto-reply job still queued. It awaits each enqueue in turn. Any failure other than cancellation
 * returns retry, so the next run walks the whole list again.
 */
package com.fenleren.callgate.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.fenleren.callgate.callGateRepository
import java.util.concurrent.CancellationException

/**
 * Re-enqueues the sender for every auto-reply job the repository still
 * reports as queued.
 */
internal class SoftReplyQueueRecoveryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            // ensureDefaults runs before the query on every run.
            applicationContext.callGateRepository().also { it.ensureDefaults() }
                .getQueuedAutoReplyJobIds()
                .forEach { jobId ->
                    SoftReplySmsScheduler.enqueueAndAwait(applicationContext, jobId)
                }
            ListenableWorker.Result.success()
        } catch (e: CancellationException) {
            // Rethrown so WorkManager sees the cancellation instead of a retry.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Could not reconcile queued Soft Reply jobs", e)
            ListenableWorker.Result.retry()
        }
    }

    private companion object {
        const val TAG = "CallGateSoftReply"
    }
}
