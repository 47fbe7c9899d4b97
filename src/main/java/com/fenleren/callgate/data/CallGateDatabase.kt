/*
 * Room database holding the ten entity tables listed, at schema version 6, with the schema
 * exported for migration checks. callGateDao gives the single DAO used for all of them.
 */
package com.fenleren.callgate.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        CallRuleEntity::class,
        CallEventEntity::class,
        CallProfileEntity::class,
        CallSettingsEntity::class,
        TemporaryBlockEntity::class,
        TemporaryAccessEntity::class,
        FirewallSettingsEntity::class,
        PrefixBlockRuleEntity::class,
        AutoReplySettingsEntity::class,
        AutoReplyJobEntity::class,
    ],
    version = 6,
    exportSchema = true,
)
abstract class CallGateDatabase : RoomDatabase() {
    abstract fun callGateDao(): CallGateDao
}
