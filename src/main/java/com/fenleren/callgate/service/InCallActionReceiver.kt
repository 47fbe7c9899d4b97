package com.fenleren.callgate.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the call notification's Answer, Reject and Hang up buttons and hands them to
 * [CallGateInCallSession]; it opens no screen.
 */
class InCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ANSWER_CALL -> CallGateInCallSession.answer()
            ACTION_REJECT_CALL -> CallGateInCallSession.reject()
            ACTION_HANG_UP_CALL -> CallGateInCallSession.hangUp()
        }
    }
}
