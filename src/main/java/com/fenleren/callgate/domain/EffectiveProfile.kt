/*
 * Immutable profile snapshot: id, display name, schedule flag and source label.
 */
package com.fenleren.callgate.domain

data class EffectiveProfile(
    val profileId: ProfileId,
    val displayName: String,
    val isScheduled: Boolean,
    val sourceLabel: String,
)
