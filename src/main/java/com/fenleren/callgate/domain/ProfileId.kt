/*
 * Selectable profiles with titles and a priority score; declaration order differs from priority
 * (NIGHT 40 before DRIVING 30), so ordinal does not rank them.
 */
package com.fenleren.callgate.domain

enum class ProfileId(val title: String, val subtitle: String, val priority: Int) {
    NORMAL("Normal", "Your everyday call rules.", 0),
    FOCUS("Focus", "Only priority callers ring normally.", 20),
    NIGHT("Night", "Keep nights quiet and protect sleep.", 40),
    DRIVING("Driving", "Reduce distractions while on the road.", 30),
    PANIC("Panic", "Only Trusted callers can reach you.", 100),
    CUSTOM("Custom", "A fully local profile you configure.", 10),
}
