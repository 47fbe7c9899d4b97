/*
 * Wraps a collector of non-null auto-reply settings so it accepts nullable values, never passing
 * null downstream.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.AutoReplySettingsEntity

class AutoReplySettingsOrDefaultCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<AutoReplySettingsEntity>,
) : kotlinx.coroutines.flow.FlowCollector<AutoReplySettingsEntity?> {
    override suspend fun emit(value: AutoReplySettingsEntity?) {
        // A null becomes a new default-constructed entity on each emit, and other values pass
        // through unchanged.
        collector.emit(value ?: AutoReplySettingsEntity())
    }
}
