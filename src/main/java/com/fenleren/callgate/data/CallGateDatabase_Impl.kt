/*
 * Defines the schema for ten SQLite tables at version 6 and checks existing databases against it,
 * covering call rules, call events, profiles, settings, auto-reply jobs, temporary access and
 * blocks, and prefix rules. Room asks the class for an open delegate, which either creates every
 * table or, after migrations, reads each table back and compares it column by column with the
 * expected shape. The same ten table names are repeated in the drop, invalidation-tracking and
 * clear paths, so adding or renaming a table means editing every one of those lists. The single
 * data access object is built lazily and shared by all callers.
 */
package com.fenleren.callgate.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The suppression covers the underscore-prefixed locals and the class name used throughout, which
 * the lint rules would otherwise flag.
 */
@Suppress("ClassName", "LocalVariableName")
public class CallGateDatabase_Impl : CallGateDatabase() {
  /**
   * Built on the first callGateDao() call and then reused, so every caller gets the same DAO bound
   * to this database instance. Kotlin's default lazy mode is synchronized, so concurrent first
   * calls still create only one instance.
   */
  private val _callGateDao: Lazy<CallGateDao> = lazy {
    CallGateDao_Impl(this)
  }

  /**
   * Room calls this while opening the database to get the callbacks that create, validate and drop
   * the schema.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The number 6 is the schema version compared with the file's stored version to decide whether
    // migrations run. The first hash must equal the value written into room_master_table in
    // createAllTables, because Room compares the stored identity hash with these strings on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "2856d2bea29a10a4f886bbd85b45373e", "915c248bf9ce9aae6fe21e9fd271b1e3") {
      // Runs only for a brand-new database. IF NOT EXISTS on every statement makes a repeated run
      // leave existing tables and indexes untouched.
      override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `normalizedNumber` TEXT NOT NULL, `displayNumber` TEXT NOT NULL, `label` TEXT NOT NULL, `ruleType` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_call_rules_normalizedNumber` ON `call_rules` (`normalizedNumber`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `normalizedNumber` TEXT, `displayNumber` TEXT NOT NULL, `action` TEXT NOT NULL, `sourceRule` TEXT, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_events_createdAt` ON `call_events` (`createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_events_normalizedNumber_createdAt` ON `call_events` (`normalizedNumber`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_settings` (`id` INTEGER NOT NULL, `unknownAction` TEXT NOT NULL, `hideBlockedFromSystemLog` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `activeProfile` TEXT NOT NULL DEFAULT 'NORMAL', `automaticProfilesEnabled` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Profiles are keyed by the text profileId, so writing the same id again targets the same
        // row rather than adding one. Schedule start, end and day mask are stored as plain
        // integers with no range check in the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_profiles` (`profileId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `trustedAction` TEXT NOT NULL, `allowedAction` TEXT NOT NULL, `unknownAction` TEXT NOT NULL, `privateAction` TEXT NOT NULL, `scheduleEnabled` INTEGER NOT NULL, `scheduleStartMinutes` INTEGER NOT NULL, `scheduleEndMinutes` INTEGER NOT NULL, `scheduleDaysMask` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`profileId`))")
        // Keyed by a caller-chosen integer id like call_settings. cooldownHours is stored as a
        // plain integer with no range check here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `auto_reply_settings` (`id` INTEGER NOT NULL, `softRejectSmsEnabled` INTEGER NOT NULL, `message` TEXT NOT NULL, `cooldownHours` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `auto_reply_jobs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callEventId` INTEGER NOT NULL, `destination` TEXT NOT NULL, `message` TEXT NOT NULL, `status` TEXT NOT NULL, `totalParts` INTEGER NOT NULL, `successfulParts` INTEGER NOT NULL, `failedParts` INTEGER NOT NULL, `failureDetail` TEXT, `dispatchStartedAt` INTEGER, `cooldownProtected` INTEGER NOT NULL DEFAULT 0, `processedPartsMask` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL)")
        // This index and the two that follow each cover one column, so a query filtering on
        // destination, createdAt or callEventId can use its own index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_destination` ON `auto_reply_jobs` (`destination`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_createdAt` ON `auto_reply_jobs` (`createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_callEventId` ON `auto_reply_jobs` (`callEventId`)")
        // Every tuning value is NOT NULL with no default, so any insert must supply all eight
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `firewall_settings` (`id` INTEGER NOT NULL, `repeatBypassEnabled` INTEGER NOT NULL, `repeatBypassCalls` INTEGER NOT NULL, `repeatBypassWindowMinutes` INTEGER NOT NULL, `floodShieldEnabled` INTEGER NOT NULL, `floodThreshold` INTEGER NOT NULL, `floodWindowMinutes` INTEGER NOT NULL, `floodBlockMinutes` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by normalizedNumber, so a number holds at most one temporary access row, and
        // writing it again replaces or conflicts depending on the DAO's insert strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `temporary_call_access` (`normalizedNumber` TEXT NOT NULL, `displayNumber` TEXT NOT NULL, `label` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`normalizedNumber`))")
        // Indexing expiresAt lets range queries such as finding rows past a given time avoid a
        // full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_temporary_call_access_expiresAt` ON `temporary_call_access` (`expiresAt`)")
        // Same shape as temporary_call_access plus a NOT NULL source column, again at most one row
        // per normalizedNumber.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `temporary_call_blocks` (`normalizedNumber` TEXT NOT NULL, `displayNumber` TEXT NOT NULL, `label` TEXT NOT NULL, `source` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`normalizedNumber`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_temporary_call_blocks_expiresAt` ON `temporary_call_blocks` (`expiresAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prefix_block_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `prefix` TEXT NOT NULL, `label` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_prefix_block_rules_prefix` ON `prefix_block_rules` (`prefix`)")
        // Room's bookkeeping table that stores the schema identity hash for later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2856d2bea29a10a4f886bbd85b45373e')")
      }

      // Drops the ten data tables, and their indexes go with them. room_master_table is not
      // dropped here. Room calls this on destructive resets before createAllTables rebuilds the
      // schema.
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `call_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `call_events`")
        connection.execSQL("DROP TABLE IF EXISTS `call_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `call_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `auto_reply_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `auto_reply_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `firewall_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `temporary_call_access`")
        connection.execSQL("DROP TABLE IF EXISTS `temporary_call_blocks`")
        connection.execSQL("DROP TABLE IF EXISTS `prefix_block_rules`")
      }

      // Prepares the invalidation tracker on each opened connection, so queries observing these
      // tables are notified after writes.
      override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. None of these tables are full-text tables, so no triggers
      // of that kind are created by this schema.
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table in the same order as createAllTables, reads
      // the real table from the connection, and returns a failing result with both descriptions at
      // the first mismatch. Only when all ten tables match does it reach the success result at the
      // end. Room calls this after migrations to check that they produced exactly this schema.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column map keyed by column name. TableInfo compares these maps, so extra or missing
        // columns in the live table make the check fail.
        val _columnsCallRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, primary-key position, default
        // SQL text and origin. Here id has position 1, the only primary-key column, while every
        // other column uses 0 to mean it is not part of the key.
        _columnsCallRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("normalizedNumber", TableInfo.Column("normalizedNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("displayNumber", TableInfo.Column("displayNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("ruleType", TableInfo.Column("ruleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallRules.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No table in this schema declares a foreign key, so each foreign-key set stays empty and
        // the live table must have none.
        val _foreignKeysCallRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallRules: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallRules.add(TableInfo.Index("index_call_rules_normalizedNumber", true, listOf("normalizedNumber"), listOf("ASC")))
        val _infoCallRules: TableInfo = TableInfo("call_rules", _columnsCallRules, _foreignKeysCallRules, _indicesCallRules)
        // Reads the table's columns, foreign keys and indexes from the live database through the
        // given connection.
        val _existingCallRules: TableInfo = read(connection, "call_rules")
        // A mismatch in any column type, nullability, key position, default or index makes the two
        // TableInfo values unequal.
        if (!_infoCallRules.equals(_existingCallRules)) {
          // trimMargin strips everything up to each leading bar, so the message reads as the table
          // and entity name, then "Expected:" with the built info, then a blank line, "Found:" and
          // the info read from disk.
          return ValidationResult(false, """
              |call_rules(com.fenleren.callgate.data.CallRuleEntity).
              | Expected:
              |""".trimMargin() + _infoCallRules + """
              |
              | Found:
              |""".trimMargin() + _existingCallRules)
        }
        val _columnsCallEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("normalizedNumber", TableInfo.Column("normalizedNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("displayNumber", TableInfo.Column("displayNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("sourceRule", TableInfo.Column("sourceRule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallEvents.add(TableInfo.Index("index_call_events_createdAt", false, listOf("createdAt"), listOf("ASC")))
        _indicesCallEvents.add(TableInfo.Index("index_call_events_normalizedNumber_createdAt", false, listOf("normalizedNumber", "createdAt"), listOf("ASC", "ASC")))
        val _infoCallEvents: TableInfo = TableInfo("call_events", _columnsCallEvents, _foreignKeysCallEvents, _indicesCallEvents)
        val _existingCallEvents: TableInfo = read(connection, "call_events")
        if (!_infoCallEvents.equals(_existingCallEvents)) {
          return ValidationResult(false, """
              |call_events(com.fenleren.callgate.data.CallEventEntity).
              | Expected:
              |""".trimMargin() + _infoCallEvents + """
              |
              | Found:
              |""".trimMargin() + _existingCallEvents)
        }
        val _columnsCallSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSettings.put("unknownAction", TableInfo.Column("unknownAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSettings.put("hideBlockedFromSystemLog", TableInfo.Column("hideBlockedFromSystemLog", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSettings.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSettings.put("activeProfile", TableInfo.Column("activeProfile", "TEXT", true, 0, "'NORMAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSettings.put("automaticProfilesEnabled", TableInfo.Column("automaticProfilesEnabled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both index and foreign-key sets are empty, so the live call_settings table must have
        // neither.
        val _infoCallSettings: TableInfo = TableInfo("call_settings", _columnsCallSettings, _foreignKeysCallSettings, _indicesCallSettings)
        val _existingCallSettings: TableInfo = read(connection, "call_settings")
        if (!_infoCallSettings.equals(_existingCallSettings)) {
          return ValidationResult(false, """
              |call_settings(com.fenleren.callgate.data.CallSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoCallSettings + """
              |
              | Found:
              |""".trimMargin() + _existingCallSettings)
        }
        val _columnsCallProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallProfiles.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("trustedAction", TableInfo.Column("trustedAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("allowedAction", TableInfo.Column("allowedAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("unknownAction", TableInfo.Column("unknownAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("privateAction", TableInfo.Column("privateAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("scheduleEnabled", TableInfo.Column("scheduleEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The schedule minute columns are validated only as non-null INTEGER, and no range is
        // checked here.
        _columnsCallProfiles.put("scheduleStartMinutes", TableInfo.Column("scheduleStartMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("scheduleEndMinutes", TableInfo.Column("scheduleEndMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("scheduleDaysMask", TableInfo.Column("scheduleDaysMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallProfiles: TableInfo = TableInfo("call_profiles", _columnsCallProfiles, _foreignKeysCallProfiles, _indicesCallProfiles)
        val _existingCallProfiles: TableInfo = read(connection, "call_profiles")
        if (!_infoCallProfiles.equals(_existingCallProfiles)) {
          return ValidationResult(false, """
              |call_profiles(com.fenleren.callgate.data.CallProfileEntity).
              | Expected:
              |""".trimMargin() + _infoCallProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingCallProfiles)
        }
        val _columnsAutoReplySettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Like call_settings, this id is a non-autoincrement INTEGER primary key.
        _columnsAutoReplySettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplySettings.put("softRejectSmsEnabled", TableInfo.Column("softRejectSmsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplySettings.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplySettings.put("cooldownHours", TableInfo.Column("cooldownHours", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAutoReplySettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAutoReplySettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAutoReplySettings: TableInfo = TableInfo("auto_reply_settings", _columnsAutoReplySettings, _foreignKeysAutoReplySettings, _indicesAutoReplySettings)
        val _existingAutoReplySettings: TableInfo = read(connection, "auto_reply_settings")
        if (!_infoAutoReplySettings.equals(_existingAutoReplySettings)) {
          return ValidationResult(false, """
              |auto_reply_settings(com.fenleren.callgate.data.AutoReplySettingsEntity).
              | Expected:
              |""".trimMargin() + _infoAutoReplySettings + """
              |
              | Found:
              |""".trimMargin() + _existingAutoReplySettings)
        }
        val _columnsAutoReplyJobs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAutoReplyJobs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("callEventId", TableInfo.Column("callEventId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("destination", TableInfo.Column("destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("totalParts", TableInfo.Column("totalParts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("successfulParts", TableInfo.Column("successfulParts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("failedParts", TableInfo.Column("failedParts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("failureDetail", TableInfo.Column("failureDetail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("dispatchStartedAt", TableInfo.Column("dispatchStartedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("cooldownProtected", TableInfo.Column("cooldownProtected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("processedPartsMask", TableInfo.Column("processedPartsMask", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAutoReplyJobs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAutoReplyJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAutoReplyJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        // All three indexes are non-unique, so several jobs may share a destination, createdAt or
        // callEventId.
        _indicesAutoReplyJobs.add(TableInfo.Index("index_auto_reply_jobs_destination", false, listOf("destination"), listOf("ASC")))
        _indicesAutoReplyJobs.add(TableInfo.Index("index_auto_reply_jobs_createdAt", false, listOf("createdAt"), listOf("ASC")))
        _indicesAutoReplyJobs.add(TableInfo.Index("index_auto_reply_jobs_callEventId", false, listOf("callEventId"), listOf("ASC")))
        val _infoAutoReplyJobs: TableInfo = TableInfo("auto_reply_jobs", _columnsAutoReplyJobs, _foreignKeysAutoReplyJobs, _indicesAutoReplyJobs)
        val _existingAutoReplyJobs: TableInfo = read(connection, "auto_reply_jobs")
        if (!_infoAutoReplyJobs.equals(_existingAutoReplyJobs)) {
          return ValidationResult(false, """
              |auto_reply_jobs(com.fenleren.callgate.data.AutoReplyJobEntity).
              | Expected:
              |""".trimMargin() + _infoAutoReplyJobs + """
              |
              | Found:
              |""".trimMargin() + _existingAutoReplyJobs)
        }
        val _columnsFirewallSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // firewall_settings uses the same caller-chosen integer id shape as the other settings
        // tables.
        _columnsFirewallSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("repeatBypassEnabled", TableInfo.Column("repeatBypassEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("repeatBypassCalls", TableInfo.Column("repeatBypassCalls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("repeatBypassWindowMinutes", TableInfo.Column("repeatBypassWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("floodShieldEnabled", TableInfo.Column("floodShieldEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Threshold and window values are checked only as non-null INTEGER, with no default and no
        // range.
        _columnsFirewallSettings.put("floodThreshold", TableInfo.Column("floodThreshold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("floodWindowMinutes", TableInfo.Column("floodWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFirewallSettings.put("floodBlockMinutes", TableInfo.Column("floodBlockMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFirewallSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFirewallSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFirewallSettings: TableInfo = TableInfo("firewall_settings", _columnsFirewallSettings, _foreignKeysFirewallSettings, _indicesFirewallSettings)
        val _existingFirewallSettings: TableInfo = read(connection, "firewall_settings")
        if (!_infoFirewallSettings.equals(_existingFirewallSettings)) {
          return ValidationResult(false, """
              |firewall_settings(com.fenleren.callgate.data.FirewallSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoFirewallSettings + """
              |
              | Found:
              |""".trimMargin() + _existingFirewallSettings)
        }
        val _columnsTemporaryCallAccess: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTemporaryCallAccess.put("normalizedNumber", TableInfo.Column("normalizedNumber", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallAccess.put("displayNumber", TableInfo.Column("displayNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallAccess.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallAccess.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallAccess.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTemporaryCallAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTemporaryCallAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTemporaryCallAccess.add(TableInfo.Index("index_temporary_call_access_expiresAt", false, listOf("expiresAt"), listOf("ASC")))
        val _infoTemporaryCallAccess: TableInfo = TableInfo("temporary_call_access", _columnsTemporaryCallAccess, _foreignKeysTemporaryCallAccess, _indicesTemporaryCallAccess)
        val _existingTemporaryCallAccess: TableInfo = read(connection, "temporary_call_access")
        if (!_infoTemporaryCallAccess.equals(_existingTemporaryCallAccess)) {
          return ValidationResult(false, """
              |temporary_call_access(com.fenleren.callgate.data.TemporaryAccessEntity).
              | Expected:
              |""".trimMargin() + _infoTemporaryCallAccess + """
              |
              | Found:
              |""".trimMargin() + _existingTemporaryCallAccess)
        }
        val _columnsTemporaryCallBlocks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Same keying as temporary_call_access: the number itself is the primary key.
        _columnsTemporaryCallBlocks.put("normalizedNumber", TableInfo.Column("normalizedNumber", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallBlocks.put("displayNumber", TableInfo.Column("displayNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallBlocks.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // source is required text, the one column this table has that temporary_call_access lacks.
        _columnsTemporaryCallBlocks.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallBlocks.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemporaryCallBlocks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTemporaryCallBlocks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTemporaryCallBlocks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTemporaryCallBlocks.add(TableInfo.Index("index_temporary_call_blocks_expiresAt", false, listOf("expiresAt"), listOf("ASC")))
        val _infoTemporaryCallBlocks: TableInfo = TableInfo("temporary_call_blocks", _columnsTemporaryCallBlocks, _foreignKeysTemporaryCallBlocks, _indicesTemporaryCallBlocks)
        val _existingTemporaryCallBlocks: TableInfo = read(connection, "temporary_call_blocks")
        if (!_infoTemporaryCallBlocks.equals(_existingTemporaryCallBlocks)) {
          return ValidationResult(false, """
              |temporary_call_blocks(com.fenleren.callgate.data.TemporaryBlockEntity).
              | Expected:
              |""".trimMargin() + _infoTemporaryCallBlocks + """
              |
              | Found:
              |""".trimMargin() + _existingTemporaryCallBlocks)
        }
        val _columnsPrefixBlockRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrefixBlockRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrefixBlockRules.put("prefix", TableInfo.Column("prefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrefixBlockRules.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrefixBlockRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrefixBlockRules.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrefixBlockRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrefixBlockRules: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrefixBlockRules.add(TableInfo.Index("index_prefix_block_rules_prefix", true, listOf("prefix"), listOf("ASC")))
        val _infoPrefixBlockRules: TableInfo = TableInfo("prefix_block_rules", _columnsPrefixBlockRules, _foreignKeysPrefixBlockRules, _indicesPrefixBlockRules)
        val _existingPrefixBlockRules: TableInfo = read(connection, "prefix_block_rules")
        if (!_infoPrefixBlockRules.equals(_existingPrefixBlockRules)) {
          return ValidationResult(false, """
              |prefix_block_rules(com.fenleren.callgate.data.PrefixBlockRuleEntity).
              | Expected:
              |""".trimMargin() + _infoPrefixBlockRules + """
              |
              | Found:
              |""".trimMargin() + _existingPrefixBlockRules)
        }
        // Reached only after all ten tables matched their expected definitions.
        return ValidationResult(true, null)
      }

      // Inserts no rows, so a newly created database starts with every table empty, including the
      // settings tables.
      override fun onCreate(connection: SQLiteConnection) {
      }

      // No extra work runs after migrations, and validation through onValidateSchema is the only
      // post-migration check in this delegate.
      override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * No full-text shadow tables or views exist, so both maps are empty and only the ten real tables
   * are tracked. A table missing from this list would never trigger invalidation for observers.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must match the CREATE TABLE names exactly, since the tracker watches writes by
    // table name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_rules", "call_events", "call_settings", "call_profiles", "auto_reply_settings", "auto_reply_jobs", "firewall_settings", "temporary_call_access", "temporary_call_blocks", "prefix_block_rules")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the ten tables but keeps the schema. The false argument says no table
    // has foreign keys, which matches every empty foreign-key set in onValidateSchema.
    super.performClear(false, "call_rules", "call_events", "call_settings", "call_profiles", "auto_reply_settings", "auto_reply_jobs", "firewall_settings", "temporary_call_access", "temporary_call_blocks", "prefix_block_rules")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation needs, so Room can check
   * that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CallGateDao::class, CallGateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are required, so an empty set is returned.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Supplies no automatic migrations, so the autoMigrationSpecs argument is not read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun callGateDao(): CallGateDao = _callGateDao.value
}
