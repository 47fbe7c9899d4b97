/*
 * Room row for call_settings holding the app-wide call handling switches and active profile; a row
 * built with defaults uses id 1.
 */
package com.fenleren.callgate.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.UnknownAction

@Entity(tableName = "call_settings")
data class CallSettingsEntity(
    @PrimaryKey val id: Int = 1,
    val unknownAction: UnknownAction = UnknownAction.ALLOW,
    val hideBlockedFromSystemLog: Boolean = true,
    val enabled: Boolean = true,
    val activeProfile: ProfileId = ProfileId.NORMAL,
    val automaticProfilesEnabled: Boolean = false,
)
