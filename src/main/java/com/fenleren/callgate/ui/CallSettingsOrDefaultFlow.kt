/*
 * Turns a flow of nullable call settings into one that never emits null, using
 * CallSettingsOrDefaultCollector.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.CallSettingsEntity

class CallSettingsOrDefaultFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<CallSettingsEntity?>,
) : kotlinx.coroutines.flow.Flow<CallSettingsEntity> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<CallSettingsEntity>) {
        // Each collect call runs its own upstream collection and keeps the upstream order.
        upstream.collect(
            CallSettingsOrDefaultCollector(
                collector,
            ),
        )
    }
}
