/*
 * Sends an auto-reply job's message as SMS and asks for one send-status broadcast per part.
 * dispatch checks SEND_SMS, picks the platform SmsManager and splits the text. It then builds a
 * PendingIntent for each part aimed at SmsSendStatusReceiver, and only after that claims the job
 * with tryMarkAutoReplySending before sending. Every early stop and every send error is reported
 * to the repository through a mark call with the job id.
 */
package com.fenleren.callgate.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.CallGateRepository
import java.util.concurrent.CancellationException

internal class SoftReplySmsDispatcher(private val context: Context) {
    suspend fun dispatch(job: AutoReplyJobEntity, repository: CallGateRepository) {
        // Without the permission nothing is split or sent, and the job goes to
        // markAutoReplyPermissionRequired.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            repository.markAutoReplyPermissionRequired(job.id)
            return
        }
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
                ?: throw IllegalStateException("SMS service is unavailable on this device")
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // divideMessage splits the text into carrier-sized segments, so an empty list means there
        // is nothing to send.
        val parts = smsManager.divideMessage(job.message)
        if (parts.isEmpty()) {
            repository.markAutoReplyFailed(job.id, "SMS message was empty")
            return
        }
        // The result worker accepts part indexes only below this same limit, so results for a job
        // with more parts could not all be recorded.
        if (parts.size > CallGateRepository.MAX_TRACKED_SMS_PARTS) {
            repository.markAutoReplyFailed(job.id, "SMS message had too many parts")
            return
        }
        val sentIntents = parts.indices.map { partIndex ->
            val intent = Intent(context, SmsSendStatusReceiver::class.java).apply {
                action = SmsSendStatusReceiver.ACTION_SMS_SENT
                // The per-job, per-part data URI keeps each Intent distinct under
                // Intent.filterEquals, so FLAG_UPDATE_CURRENT on one part does not overwrite
                // another part's extras.
                data = Uri.parse("callgate://sms/${job.id}/$partIndex")
                putExtra(SmsSendStatusReceiver.EXTRA_JOB_ID, job.id)
                putExtra(SmsSendStatusReceiver.EXTRA_PART_INDEX, partIndex)
            }
            // The request code is (jobId mod 50000) × 10 + partIndex; for job 123456 part 2 that
            // is 23456 × 10 + 2 = 234562.
            PendingIntent.getBroadcast(
                context,
                requestCode(jobId = job.id, partIndex = partIndex),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val sendingAt = System.currentTimeMillis()
        // All intents are built before this claim, and nothing is sent when the claim returns
        // false.
        if (!repository.tryMarkAutoReplySending(job.id, parts.size, sendingAt)) return
        try {
            Log.i(
                TAG,
                "Sending Soft Reply: job=${job.id}, parts=${parts.size}, destination=${job.destination}"
            )
            // A single part goes through sendTextMessage with the first intent, while several
            // parts go together with one sent intent per part in matching order.
            if (parts.size == 1) {
                @Suppress("DEPRECATION")
                smsManager.sendTextMessage(
                    job.destination,
                    null,
                    parts.first(),
                    sentIntents.first(),
                    null
                )
            } else {
                smsManager.sendMultipartTextMessage(
                    job.destination,
                    null,
                    ArrayList(parts),
                    ArrayList(sentIntents),
                    null
                )
            }
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not recorded as a send outcome.
            throw exception
        } catch (exception: SecurityException) {
            Log.w(TAG, "SEND_SMS permission missing for Soft Reply job=${job.id}", exception)
            repository.markAutoReplyPermissionRequired(job.id)
        } catch (exception: Exception) {
            Log.e(TAG, "Could not send Soft Reply job=${job.id}", exception)
            repository.markAutoReplyUncertain(job.id)
        }
    }

    // Request code derived from the job id and the part index.
    private fun requestCode(jobId: Long, partIndex: Int): Int =
        (((jobId % 50_000L) * 10L) + partIndex).toInt()

    private companion object {
        const val TAG = "CallGateSoftReply"
    }
}
