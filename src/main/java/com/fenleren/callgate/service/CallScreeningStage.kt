/*
 * Identifies which call-screening step failed when a failure is reported.
 */
package com.fenleren.callgate.service

enum class CallScreeningStage {
    DECISION,
    PERSISTENCE,
    RESPONSE,
}
