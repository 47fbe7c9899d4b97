/*
 * Converts theme packs to and from stored strings and tidies background URIs, falling back to
 * defaults on bad input.
 */
package com.fenleren.callgate.ui

internal object AppearanceSettingsCodec {
    fun encodeThemePack(themePack: ThemePack): String = themePack.storageKey

    /**
     * Input is trimmed and lowercased before it is compared with each storageKey, so null or
     * unmatched text gives AURORA.
     */
    fun decodeThemePack(value: String?): ThemePack {
        val normalized = value?.trim()?.lowercase()
        return ThemePack.entries.firstOrNull { theme -> theme.storageKey == normalized } ?: ThemePack.AURORA
    }

    /**
     * Null, empty and whitespace-only URIs all become null, so "no background" has one form.
     */
    fun normalizeBackgroundUri(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)
}
