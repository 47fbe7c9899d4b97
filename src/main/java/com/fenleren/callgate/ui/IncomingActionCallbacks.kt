/*
 * Exposes the session's reject and answer actions as plain no-argument callbacks for UI code.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.service.CallGateInCallSession

internal val rejectIncomingCall: () -> Unit = CallGateInCallSession::reject
internal val answerIncomingCall: () -> Unit = CallGateInCallSession::answer
