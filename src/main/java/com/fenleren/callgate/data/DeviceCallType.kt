/*
 * Call-log categories, each with a display title used for showing an entry's call type.
 */
package com.fenleren.callgate.data

enum class DeviceCallType(val title: String) {
    INCOMING("Incoming"),
    OUTGOING("Outgoing"),
    MISSED("Missed"),
    REJECTED("Rejected"),
    BLOCKED("Blocked"),
    VOICEMAIL("Voicemail"),
    UNKNOWN("Unknown"),
}
