/*
 * Wraps a current profile entity, its effective profile and the selected profile id so a lazy list
 * can draw them as one item, passing all three unchanged to ActiveProfileConsole.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.ProfileId

internal class ActiveProfileConsoleItem(
    private val currentProfile: CallProfileEntity,
    private val effectiveProfile: EffectiveProfile,
    private val selectedProfileId: ProfileId,
) {
    @Composable
    fun LazyItemScope.Content() {
        ActiveProfileConsole(
            profile = currentProfile,
            effectiveProfile = effectiveProfile,
            selectedProfileId = selectedProfileId,
        )
    }
}
