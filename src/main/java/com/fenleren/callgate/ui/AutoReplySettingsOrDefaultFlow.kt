/*
 * Turns a flow of nullable auto-reply settings into one that never emits null, by routing upstream
 * values through AutoReplySettingsOrDefaultCollector.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.AutoReplySettingsEntity

class AutoReplySettingsOrDefaultFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<AutoReplySettingsEntity?>,
) : kotlinx.coroutines.flow.Flow<AutoReplySettingsEntity> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<AutoReplySettingsEntity>) {
        // Each collect call runs its own upstream collection and keeps the upstream order.
        upstream.collect(
            AutoReplySettingsOrDefaultCollector(
                collector,
            ),
        )
    }
}
