/*
 * Persists one SMS part's send result in the background. doWork reads the job id, part index,
 * success flag and optional detail from its input and rejects out-of-range ids. It passes the rest
 * to recordAutoReplyPartResult and turns the returned outcome, or any exception, into a
 * WorkManager result.
 */
package com.fenleren.callgate.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenleren.callgate.callGateRepository
import com.fenleren.callgate.data.AutoReplyPartResultPersistence
import com.fenleren.callgate.data.CallGateRepository
import java.util.concurrent.CancellationException

class SoftReplySmsResultWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val jobId = inputData.getLong(KEY_JOB_ID, -1L)
        val partIndex = inputData.getInt(KEY_PART_INDEX, -1)
        // The -1 defaults make a missing key fail here, and a part index at or above
        // MAX_TRACKED_SMS_PARTS also fails without retry.
        if (jobId <= 0L || partIndex !in 0 until CallGateRepository.MAX_TRACKED_SMS_PARTS) {
            return Result.failure()
        }
        return try {
            val repository = applicationContext.callGateRepository()
            when (
                repository.recordAutoReplyPartResult(
                    jobId = jobId,
                    partIndex = partIndex,
                    successful = inputData.getBoolean(KEY_SUCCESSFUL, false),
                    errorDetail = inputData.getString(KEY_DETAIL)
                )
            ) {
                // An already recorded or terminal result counts as success, so duplicate
                // deliveries end quietly.
                AutoReplyPartResultPersistence.RECORDED,
                AutoReplyPartResultPersistence.ALREADY_RECORDED_OR_TERMINAL -> Result.success()

                AutoReplyPartResultPersistence.RETRY_REQUIRED -> Result.retry()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e(
                TAG,
                "Could not persist Soft Reply carrier result: job=$jobId part=$partIndex",
                exception
            )
            // Persistence errors lead to retry, so WorkManager runs the worker again later with
            // the same input.
            Result.retry()
        }
    }

    companion object {
        /**
         * These keys must match the ones written by SoftReplySmsScheduler.enqueueResultAndAwait.
         */
        const val KEY_JOB_ID = "soft_reply_result_job_id"
        const val KEY_PART_INDEX = "soft_reply_result_part_index"
        const val KEY_SUCCESSFUL = "soft_reply_result_successful"
        const val KEY_DETAIL = "soft_reply_result_detail"
        private const val TAG = "CallGateSoftReply"
    }
}
