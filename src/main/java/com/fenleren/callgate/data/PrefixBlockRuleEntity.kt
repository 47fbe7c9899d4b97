/*
 * Describes one number-prefix rule; new rules start enabled, with id 0, timestamped at
 * construction.
 */
package com.fenleren.callgate.data

data class PrefixBlockRuleEntity(
    val id: Long = 0,
    val prefix: String,
    val label: String,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
