/*
 * Wraps a collector of non-null call settings so it accepts nullable values.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.CallSettingsEntity

class CallSettingsOrDefaultCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<CallSettingsEntity>,
) : kotlinx.coroutines.flow.FlowCollector<CallSettingsEntity?> {
    override suspend fun emit(value: CallSettingsEntity?) {
        // A null becomes a new default-constructed entity on each emit, and other values pass
        // through unchanged.
        collector.emit(value ?: CallSettingsEntity())
    }
}
