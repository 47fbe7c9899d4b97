/*
 * Keeps appearance settings in private shared preferences and publishes the current value as a
 * StateFlow. Stored values are read once at construction. Every setter goes through update, which
 * applies a transform under a lock, writes all fields when the result differs, and then emits the
 * new value. Only update assigns to the private flow after its initial load, so observers of
 * settings see each accepted change once.
 */
package com.fenleren.callgate.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppearanceStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val updateLock = Any()
    /**
     * preferences is declared above, so it is already initialized when this first read from disk
     * runs.
     */
    private val mutableSettings = MutableStateFlow(readAppearanceSettings(preferences))

    val settings: StateFlow<AppearanceSettings> = mutableSettings.asStateFlow()

    fun setThemePack(themePack: ThemePack) = update { it.copy(themePack = themePack) }

    fun setMotionEnabled(enabled: Boolean) = update { it.copy(motionEnabled = enabled) }

    fun setHighContrast(enabled: Boolean) = update { it.copy(highContrast = enabled) }

    fun setAppBackgroundUri(uriString: String?) = update {
        it.copy(appBackgroundUri = AppearanceSettingsCodec.normalizeBackgroundUri(uriString))
    }

    fun set(settings: AppearanceSettings) = update { settings }

    /**
     * Restores the data-class defaults through the same single write path.
     */
    fun reset() = set(AppearanceSettings())

    private fun update(transform: (AppearanceSettings) -> AppearanceSettings) {
        // The lock makes read, transform and write one step, so two concurrent setters cannot
        // start from the same value and lose one change.
        synchronized(updateLock) {
            val current = mutableSettings.value
            val next = transform(current)
            // An unchanged result skips both the disk write and the emission, for example
            // setHighContrast(false) when it is already false.
            if (next != current) {
                val editor = preferences.edit()
                    .putString(KEY_THEME_PACK, AppearanceSettingsCodec.encodeThemePack(next.themePack))
                    .putBoolean(KEY_MOTION_ENABLED, next.motionEnabled)
                    .putBoolean(KEY_HIGH_CONTRAST, next.highContrast)
                // let returns the editor when a URI exists, so the expression is null only when
                // there is none; the key is then removed rather than left with an old value.
                if (next.appBackgroundUri?.let { editor.putString(KEY_APP_BACKGROUND_URI, it) } == null) {
                    editor.remove(KEY_APP_BACKGROUND_URI)
                }
                // apply writes asynchronously, and the flow is updated right away without waiting
                // for the disk.
                editor.apply()
                mutableSettings.value = next
            }
        }
    }

    /**
     * Missing keys fall back to the same defaults that AppearanceSettings declares.
     */
    private fun readAppearanceSettings(preferences: SharedPreferences): AppearanceSettings {
        return AppearanceSettings(
            themePack = AppearanceSettingsCodec.decodeThemePack(preferences.getString(KEY_THEME_PACK, null)),
            motionEnabled = preferences.getBoolean(KEY_MOTION_ENABLED, true),
            highContrast = preferences.getBoolean(KEY_HIGH_CONTRAST, false),
            appBackgroundUri = AppearanceSettingsCodec.normalizeBackgroundUri(
                preferences.getString(KEY_APP_BACKGROUND_URI, null)
            )
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "callgate_appearance"
        const val KEY_THEME_PACK = "theme_pack"
        const val KEY_MOTION_ENABLED = "motion_enabled"
        const val KEY_HIGH_CONTRAST = "high_contrast"
        const val KEY_APP_BACKGROUND_URI = "app_background_uri"
    }
}
