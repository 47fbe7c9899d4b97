/*
 * Names the available theme packs, each paired with a fixed lowercase string key.
 */
package com.fenleren.callgate.ui

enum class ThemePack(val storageKey: String) {
    AURORA("aurora"),
    SENTINEL("sentinel"),
    PULSE("pulse"),
    LIQUID_GLASS("liquid_glass"),
}
