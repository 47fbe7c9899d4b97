/*
 * Actions a profile can assign, each with a user-facing title.
 */
package com.fenleren.callgate.domain

enum class ProfileAction(val title: String) {
    ALLOW("Allow normally"),
    SILENCE("Allow silently"),
    REJECT("Reject automatically"),
}
