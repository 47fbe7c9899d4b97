/*
 * Holds one screening verdict: its action, the rule behind it, a note, and optional extras.
 */
package com.fenleren.callgate.domain

data class ScreeningDecision(
    val action: ScreeningAction,
    val sourceRule: RuleType?,
    val note: String,
    val hideFromSystemLog: Boolean = false,
    val autoReply: AutoReplyDirective? = null
)
