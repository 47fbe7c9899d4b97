package com.fenleren.callgate.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Emits the current time once a minute, forever.
internal suspend fun FlowCollector<Long>.emitProfileClock() {
    // Emits immediately, then every minute. The loop ends only when the collector cancels.
    while (true) {
        emit(System.currentTimeMillis())
        delay(60_000L)
    }
}
