/*
 * Lists the states an SMS reply can be in, each with a display title.
 */
package com.fenleren.callgate.domain

enum class SmsReplyStatus(val title: String) {
    QUEUED("Queued"),
    SENDING("Sending"),
    SENT("Sent"),
    FAILED("Failed"),
    PERMISSION_REQUIRED("Permission needed")
}
