/*
 * Turns a flow of nullable firewall settings into one that never emits null, by routing upstream
 * values through FirewallSettingsOrDefaultCollector.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.FirewallSettingsEntity

class FirewallSettingsOrDefaultFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<FirewallSettingsEntity?>,
) : kotlinx.coroutines.flow.Flow<FirewallSettingsEntity> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<FirewallSettingsEntity>) {
        // Each collect call runs its own upstream collection and keeps the upstream order.
        upstream.collect(
            FirewallSettingsOrDefaultCollector(
                collector,
            ),
        )
    }
}
