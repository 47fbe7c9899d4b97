/*
 * Decides whether a part result must be retried after an update stored nothing.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.SmsReplyStatus

internal object AutoReplyPartResultPolicy {
    fun classifyAfterNoUpdate(
        job: AutoReplyJobEntity?,
        partIndex: Int
    ): AutoReplyPartResultPersistence {
        // Only indices 0..62 fit the Long mask below its sign bit. A missing job or an
        // out-of-range index counts as settled and is never retried.
        if (job == null || partIndex !in 0..62) return AutoReplyPartResultPersistence.ALREADY_RECORDED_OR_TERMINAL
        if (
            job.status == SmsReplyStatus.SENT ||
            job.status == SmsReplyStatus.FAILED ||
            job.status == SmsReplyStatus.PERMISSION_REQUIRED
        ) {
            return AutoReplyPartResultPersistence.ALREADY_RECORDED_OR_TERMINAL
        }
        // Bit partIndex of processedPartsMask is set once that part's result has been stored.
        return if (job.processedPartsMask and (1L shl partIndex) != 0L) {
            AutoReplyPartResultPersistence.ALREADY_RECORDED_OR_TERMINAL
        } else {
            // Example: mask 5 (bits 0 and 2) with partIndex 3 gives 5 and 8 = 0, so that part is
            // still unrecorded.
            AutoReplyPartResultPersistence.RETRY_REQUIRED
        }
    }
}
