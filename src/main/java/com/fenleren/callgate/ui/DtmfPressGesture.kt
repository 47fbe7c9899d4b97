package com.fenleren.callgate.ui

import androidx.compose.foundation.gestures.PressGestureScope
import com.fenleren.callgate.service.CallGateInCallSession

/**
 * Keeps a dial tone audible only while the digit is physically held.
 */
internal suspend fun PressGestureScope.playDtmfWhilePressed(digit: Char) {
    CallGateInCallSession.startDtmf(digit)
    try {
        // The finally stops the tone even when the press is cancelled.
        tryAwaitRelease()
    } finally {
        CallGateInCallSession.stopDtmf()
    }
}
