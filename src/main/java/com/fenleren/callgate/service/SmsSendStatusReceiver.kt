/*
 * Records the outcome of one sent SMS part of an auto-reply job, as reported by the send-status
 * broadcast. onReceive checks the action, job id and part index, reads the result code, then calls
 * goAsync and continues on an IO coroutine. It first hands the result to a worker through
 * SoftReplySmsScheduler, then writes it to the repository directly. As a last resort it passes the
 * result to CallGateApp.scheduleSoftReplyResult, and it always finishes the pending broadcast at
 * the end.
 */
package com.fenleren.callgate.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.callGateRepository
import com.fenleren.callgate.data.AutoReplyPartResultPersistence
import com.fenleren.callgate.data.CallGateRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SmsSendStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SMS_SENT) return
        val jobId = intent.getLongExtra(EXTRA_JOB_ID, -1L)
        // The extra takes precedence; otherwise the index is the last segment of the intent's data
        // URI, so a URI ending in "/3" gives 3. A missing or non-numeric segment gives -1, which
        // the check below rejects.
        val partIndex = intent.getIntExtra(
            EXTRA_PART_INDEX,
            intent.data?.toString()?.substringAfterLast('/')?.toIntOrNull() ?: -1
        )
        // A missing job id defaults to -1 and is dropped here, as is any part index outside 0
        // until MAX_TRACKED_SMS_PARTS.
        if (jobId <= 0L || partIndex !in 0 until CallGateRepository.MAX_TRACKED_SMS_PARTS) return

        // resultCode belongs to this broadcast and reads 0 once goAsync() has taken it over, so it
        // is read here, first.
        val success = resultCode == Activity.RESULT_OK
        val failureReason = if (success) null else errorDescription(resultCode)
        // The broadcast stays alive until pending.finish(), which the finally block calls even
        // when persistence throws or the coroutine is cancelled.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val workerEnqueued = try {
                    // Hand the result to a durable worker first; direct persistence below is the fallback.
                    SoftReplySmsScheduler.enqueueResultAndAwait(
                        context.applicationContext,
                        jobId,
                        partIndex,
                        success,
                        failureReason
                    )
                    true
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it stops the coroutine instead of being counted
                    // as a failed enqueue.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Could not enqueue carrier-result worker: job=$jobId part=$partIndex", e)
                    false
                }
                // With the worker enqueued, one direct write is enough; without it, the result
                // gets RESULT_PERSIST_ATTEMPTS tries.
                val persistAttempts = if (workerEnqueued) 1 else RESULT_PERSIST_ATTEMPTS
                var persisted = false
                for (attempt in 0 until persistAttempts) {
                    var persistenceError: Exception? = null
                    try {
                        val persistence = context.applicationContext.callGateRepository()
                            .recordAutoReplyPartResult(jobId, partIndex, success, failureReason)
                        // Only RETRY_REQUIRED counts as not persisted; any other outcome ends the
                        // loop.
                        persisted = persistence != AutoReplyPartResultPersistence.RETRY_REQUIRED
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        persistenceError = e
                    }
                    if (persisted) break
                    val finalAttempt = attempt == persistAttempts - 1
                    // Failures are logged only on the last attempt, so retries that later succeed
                    // leave no log entry.
                    if (persistenceError != null) {
                        if (finalAttempt) {
                            Log.e(TAG, "Could not persist SMS result for job=$jobId part=$partIndex", persistenceError)
                        }
                    } else if (finalAttempt) {
                        Log.w(TAG, "SMS result update changed no row: job=$jobId part=$partIndex")
                    }
                    if (!finalAttempt) {
                        // The back-off grows linearly: with four attempts the waits are 150, 300
                        // and 450 ms, and there is no wait after the last one.
                        delay(RESULT_PERSIST_RETRY_MILLIS * (attempt + 1L))
                    }
                }
                // This fallback runs only when the worker enqueue and every direct write failed;
                // if the application is not a CallGateApp, the safe cast makes this a no-op.
                if (!persisted && !workerEnqueued) {
                    (context.applicationContext as? CallGateApp)
                        ?.scheduleSoftReplyResult(jobId, partIndex, success, failureReason)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private fun errorDescription(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Carrier reported a generic SMS failure"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "No mobile service"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "Mobile radio is off"
        SmsManager.RESULT_ERROR_NULL_PDU -> "SMS payload was invalid"
        else -> "SMS send failed (code $code)"
    }

    companion object {
        const val ACTION_SMS_SENT = "com.fenleren.callgate.action.SMS_SENT"
        const val EXTRA_JOB_ID = "job_id"
        const val EXTRA_PART_INDEX = "part_index"
        private const val TAG = "CallGateSoftReply"
        private const val RESULT_PERSIST_ATTEMPTS = 4
        private const val RESULT_PERSIST_RETRY_MILLIS = 150L
    }
}
