/*
 * Outcomes of trying to store one part's send result.
 */
package com.fenleren.callgate.data

enum class AutoReplyPartResultPersistence {
    RECORDED,
    ALREADY_RECORDED_OR_TERMINAL,
    RETRY_REQUIRED
}
