/*
 * Maps a stored auto-reply job and the current time to the worker's next step. Terminal jobs are
 * decided by status alone; queued and sending jobs are decided by their timestamps.
 */
package com.fenleren.callgate.service

import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.CallGateRepository
import com.fenleren.callgate.domain.SmsReplyStatus

object SoftReplyWorkPolicy {
    /**
     * Queued jobs expire after a fixed AUTO_REPLY_QUEUE_LEASE_MILLIS (15 minutes); leaseMillis
     * applies only to SENDING.
     */
    fun nextAction(job: AutoReplyJobEntity, nowMillis: Long, leaseMillis: Long = CallGateRepository.AUTO_REPLY_SEND_LEASE_MILLIS): SoftReplyWorkAction = when (job.status) {
        // A job exactly as old as the queue lease already expires; only a younger job is
        // dispatched.
        SmsReplyStatus.QUEUED -> if (job.createdAt <= nowMillis - CallGateRepository.AUTO_REPLY_QUEUE_LEASE_MILLIS) {
            SoftReplyWorkAction.EXPIRE_STALE_QUEUE
        } else {
            SoftReplyWorkAction.DISPATCH
        }
        // A send is awaited only while it has a recorded start newer than leaseMillis. A missing
        // start time, or one at or past the lease, expires as uncertain.
        SmsReplyStatus.SENDING -> if (job.dispatchStartedAt.let { it != null && it > nowMillis - leaseMillis }) {
            SoftReplyWorkAction.WAIT_FOR_CALLBACKS
        } else {
            SoftReplyWorkAction.EXPIRE_UNCERTAIN_SEND
        }
        // Terminal statuses need no further work.
        SmsReplyStatus.SENT, SmsReplyStatus.FAILED, SmsReplyStatus.PERMISSION_REQUIRED -> SoftReplyWorkAction.COMPLETE
    }
}
