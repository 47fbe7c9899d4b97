/*
 * Names what placed a temporary block, each with a display title.
 */
package com.fenleren.callgate.domain

enum class TemporaryBlockSource(val title: String) {
    MANUAL("Manual temporary block"),
    FLOOD_SHIELD("Flood shield")
}
