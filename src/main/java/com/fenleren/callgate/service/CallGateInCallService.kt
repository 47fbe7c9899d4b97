package com.fenleren.callgate.service

/**
 * The fixed ID makes each new post replace the same active-call notification.
 */
private const val CALL_NOTIFICATION_ID = 41
const val CALL_NOTIFICATION_CHANNEL_ID = "callgate_active_calls"
private const val CALL_NOTIFICATION_IN_APP_CHANNEL_ID = "callgate_active_calls_in_app"
private const val ACTION_ANSWER_CALL = "com.fenleren.callgate.action.ANSWER_CALL"
private const val ACTION_REJECT_CALL = "com.fenleren.callgate.action.REJECT_CALL"
private const val ACTION_HANG_UP_CALL = "com.fenleren.callgate.action.HANG_UP_CALL"
