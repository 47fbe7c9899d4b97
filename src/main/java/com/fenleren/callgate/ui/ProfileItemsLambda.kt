package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.ProfileId

/**
 * Nine values go to profileItems in field order. The three Function1 fields are not distinguished
 * by type.
 */
class ProfileItemsLambda(
    @JvmField val profiles: List<*>,
    @JvmField val automaticProfilesEnabled: Boolean,
    @JvmField val activeSchedules: Int,
    @JvmField val onAutomaticProfilesChanged: Function1<*, *>,
    @JvmField val currentProfile: CallProfileEntity,
    @JvmField val effectiveProfile: EffectiveProfile,
    @JvmField val selectedProfileId: ProfileId,
    @JvmField val onSelectProfile: Function1<*, *>,
    @JvmField val onEditProfile: Function1<*, *>
) : Function1<Any?, Any?> {

    /**
     * Only a LazyListScope passes the cast.
     */
    override fun invoke(scope: Any?): Any? {
        return profileItems(profiles, automaticProfilesEnabled, activeSchedules, onAutomaticProfilesChanged, currentProfile, effectiveProfile, selectedProfileId, onSelectProfile, onEditProfile, scope as LazyListScope)
    }
}
