/*
 * Passes each upstream list of temporary blocks on, dropping rows already expired at emission
 * time. A block expiring later stays until the table next changes.
 */
package com.fenleren.callgate.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnexpiredTemporaryBlockFlow(
    private val upstream: Flow<List<TemporaryBlockEntity>>,
) : Flow<List<TemporaryBlockEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TemporaryBlockEntity>>) {
        upstream.collect { entities ->
            collector.emit(entities.filter { it.expiresAt > System.currentTimeMillis() })
        }
    }
}
