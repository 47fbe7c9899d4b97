/*
 * Stores one auto-reply SMS job for a call event. It holds the destination, the text and the
 * status, counts of sent and failed parts, and a bitmask of the parts whose results are stored.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.SmsReplyStatus

data class AutoReplyJobEntity(
    val id: Long = 0,
    val callEventId: Long,
    val destination: String,
    val message: String,
    val status: SmsReplyStatus = SmsReplyStatus.QUEUED,
    val totalParts: Int = 0,
    val successfulParts: Int = 0,
    val failedParts: Int = 0,
    val failureDetail: String? = null,
    val dispatchStartedAt: Long? = null,
    val cooldownProtected: Boolean = false,
    val processedPartsMask: Long = 0,
    val createdAt: Long = System.currentTimeMillis()
)
