/*
 * Wraps a collector of non-null firewall settings so it accepts nullable values, never passing
 * null downstream.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.FirewallSettingsEntity

class FirewallSettingsOrDefaultCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<FirewallSettingsEntity>,
) : kotlinx.coroutines.flow.FlowCollector<FirewallSettingsEntity?> {
    override suspend fun emit(value: FirewallSettingsEntity?) {
        // A null becomes a new default-constructed entity on each emit, and other values pass
        // through unchanged.
        collector.emit(value ?: FirewallSettingsEntity())
    }
}
