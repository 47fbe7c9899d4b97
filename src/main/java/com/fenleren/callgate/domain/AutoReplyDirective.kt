/*
 * Immutable value holding an auto-reply's destination, message and cooldown hours.
 */
package com.fenleren.callgate.domain

data class AutoReplyDirective(
    val destination: String,
    val message: String,
    val cooldownHours: Int,
)
