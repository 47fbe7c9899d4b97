/*
 * Immutable firewall settings record whose defaults leave repeat-caller bypass off and flood
 * shielding on, with id fixed at 1.
 */
package com.fenleren.callgate.data

data class FirewallSettingsEntity(
    val id: Int = 1,
    val repeatBypassEnabled: Boolean = false,
    val repeatBypassCalls: Int = 2,
    val repeatBypassWindowMinutes: Int = 3,
    val floodShieldEnabled: Boolean = true,
    val floodThreshold: Int = 4,
    val floodWindowMinutes: Int = 15,
    val floodBlockMinutes: Int = 60
)
