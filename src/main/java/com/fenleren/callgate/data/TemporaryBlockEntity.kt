/*
 * Records a temporary block on a number with its label and source; the source defaults to MANUAL
 * and createdAt to construction time.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.TemporaryBlockSource

data class TemporaryBlockEntity(
    val normalizedNumber: String,
    val displayNumber: String,
    val label: String,
    val source: TemporaryBlockSource = TemporaryBlockSource.MANUAL,
    val expiresAt: Long,
    val createdAt: Long = System.currentTimeMillis()
)
