/*
 * Holds one rule for a number, kept in normalized and display forms, with a RuleType and an
 * enabled flag.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.RuleType

data class CallRuleEntity(
    val id: Long = 0,
    val normalizedNumber: String,
    val displayNumber: String,
    val label: String,
    val ruleType: RuleType,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
