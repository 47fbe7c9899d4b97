/*
 * Lists the ways an unknown caller can be handled, each with a display title.
 */
package com.fenleren.callgate.domain

enum class UnknownAction(val title: String) {
    ALLOW("Allow normally"),
    SILENCE("Allow silently"),
    REJECT("Reject automatically")
}
