/*
 * Records a temporary access grant for a number; expiresAt is required, while createdAt defaults
 * to construction time.
 */
package com.fenleren.callgate.data

data class TemporaryAccessEntity(
    val normalizedNumber: String,
    val displayNumber: String,
    val label: String,
    val expiresAt: Long,
    val createdAt: Long = System.currentTimeMillis()
)
