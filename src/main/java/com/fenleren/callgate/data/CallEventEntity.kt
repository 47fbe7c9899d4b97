/*
 * Records one screened call with its shown number, its normalized number (may be null), the action
 * taken, the matching rule (if any) and a note.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction

data class CallEventEntity(
    val id: Long = 0,
    val normalizedNumber: String?,
    val displayNumber: String,
    val action: ScreeningAction,
    val sourceRule: RuleType?,
    val note: String,
    val createdAt: Long = System.currentTimeMillis()
)
