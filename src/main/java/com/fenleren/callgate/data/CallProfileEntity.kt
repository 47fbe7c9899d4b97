/*
 * Holds one profile's settings: an action for each caller category, plus schedule fields.
 * actionFor picks the action that applies to a given category. Because updatedAt's default is
 * evaluated only at construction, copy() keeps the old timestamp unless a new one is passed.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.CallerCategory
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId

data class CallProfileEntity(
    val profileId: ProfileId,
    val displayName: String,
    val trustedAction: ProfileAction,
    val allowedAction: ProfileAction,
    val unknownAction: ProfileAction,
    val privateAction: ProfileAction,
    val scheduleEnabled: Boolean = false,
    val scheduleStartMinutes: Int = 0,
    val scheduleEndMinutes: Int = 0,
    val scheduleDaysMask: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * The when covers every CallerCategory, so a new category will not compile until it gets an
     * action here. For example, PRIVATE returns privateAction.
     */
    fun actionFor(category: CallerCategory): ProfileAction =
        when (category) {
            CallerCategory.TRUSTED -> trustedAction
            CallerCategory.ALLOWED -> allowedAction
            CallerCategory.UNKNOWN -> unknownAction
            CallerCategory.PRIVATE -> privateAction
        }
}
