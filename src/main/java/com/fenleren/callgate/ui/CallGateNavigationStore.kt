/*
 * Saves the last visited Destination by enum name in a private SharedPreferences file and restores
 * it, falling back to HOME when the stored or supplied name matches no entry. A second key records
 * only destinations in phoneDestinations, so the phone view can resume its own last screen.
 */
package com.fenleren.callgate.ui

import android.content.Context
import android.content.SharedPreferences

internal class CallGateNavigationStore(context: Context) {
    private val preferences = context.getSharedPreferences("callgate_navigation", Context.MODE_PRIVATE)

    fun restoreDestination(preferredDestinationName: String? = null): Destination {
        // A supplied name takes priority over the stored one. An unknown name makes valueOf throw,
        // and runCatching then returns HOME.
        val name = preferredDestinationName ?: preferences.getString(KEY_LAST_DESTINATION, Destination.HOME.name)
        return runCatching {
            Destination.valueOf(name ?: "")
        }.getOrDefault(Destination.HOME)
    }

    fun restorePhoneDestination(): Destination {
        // Uses the general key when no phone-specific value was ever saved, then replaces any
        // result outside phoneDestinations with HOME.
        val name = preferences.getString(KEY_LAST_PHONE_DESTINATION, null)
            ?: preferences.getString(KEY_LAST_DESTINATION, Destination.HOME.name)
        return runCatching {
            Destination.valueOf(name ?: "")
        }.getOrDefault(Destination.HOME)
            .takeIf { it in phoneDestinations }
            ?: Destination.HOME
    }

    fun saveDestination(destination: Destination) {
        val editor = preferences.edit().putString(KEY_LAST_DESTINATION, destination.name)
        if (destination in phoneDestinations) editor.putString(KEY_LAST_PHONE_DESTINATION, destination.name)
        editor.apply()
    }

    private companion object {
        const val KEY_LAST_DESTINATION = "last_destination"
        const val KEY_LAST_PHONE_DESTINATION = "last_phone_destination"
    }
}
