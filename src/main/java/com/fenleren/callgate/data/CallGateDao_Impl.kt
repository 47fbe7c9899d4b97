/*
 * Stores and reads call-screening data in a Room database: number rules, the call event log,
 * single-row settings, profiles, auto-reply settings and jobs, firewall settings, temporary allow
 * and block entries, and prefix block rules. Inserts go through per-table adapters built once in
 * init, which bind entity fields to positional parameters, with booleans as 1/0 and domain types
 * as text from the shared DatabaseConverters. Reads run on a connection lent by performSuspending
 * for one-shot calls, or by createFlow for queries re-run when their table changes. Auto-reply
 * jobs change status only through conditional UPDATEs whose returned row count, 1 or 0, tells the
 * caller whether its transition took effect.
 */
package com.fenleren.callgate.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.SmsReplyStatus
import com.fenleren.callgate.domain.TemporaryBlockSource
import com.fenleren.callgate.domain.UnknownAction
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements CallGateDao over one RoomDatabase. Its only fields are the database, one converter
 * and ten insert adapters, all fixed at construction, so calls share nothing mutable and each
 * borrows a connection for its own duration. The suppressions silence warnings about the
 * temporary-variable and cast patterns used in the binding and reading code and change no
 * behavior.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
	"REDUNDANT_PROJECTION", "RemoveRedundantSpreadOperator", "UNUSED_ANONYMOUS_PARAMETER")
public class CallGateDao_Impl(
	__db: RoomDatabase,
) : CallGateDao {
	/**
	 * Source of every connection used here; each method hands it to performSuspending,
	 * performInTransactionSuspending or createFlow rather than keeping a connection open between
	 * calls.
	 */
	private val __db: RoomDatabase

	/**
	 * One converter instance shared by all adapters and reads. It maps RuleType, ScreeningAction,
	 * UnknownAction, ProfileId, ProfileAction, SmsReplyStatus and TemporaryBlockSource to stored
	 * text and back. On write a null result is bound as SQL NULL; on read a null result for a
	 * non-null entity field aborts the query with error(). It is initialized before init runs
	 * because Kotlin runs property initializers and init blocks in declaration order and this
	 * property is declared above init.
	 */
	private val __databaseConverters: DatabaseConverters = DatabaseConverters()

	/**
	 * Writes call_rules with INSERT OR REPLACE, so saving a rule that collides with an existing
	 * row's key or unique column replaces that row instead of failing.
	 */
	private val __insertAdapterOfCallRuleEntity: EntityInsertAdapter<CallRuleEntity>

	/**
	 * Writes call_events with INSERT OR ABORT, so a key collision makes insertEvent throw rather
	 * than overwrite an event that was already logged.
	 */
	private val __insertAdapterOfCallEventEntity: EntityInsertAdapter<CallEventEntity>

	/**
	 * Writes the call_settings row with its id bound as given; getSettings and observeSettings
	 * only ever read the row whose id is 1.
	 */
	private val __insertAdapterOfCallSettingsEntity: EntityInsertAdapter<CallSettingsEntity>

	/**
	 * Writes call_profiles keyed by the converted profileId text; saving the same profile again
	 * replaces the stored row on conflict.
	 */
	private val __insertAdapterOfCallProfileEntity: EntityInsertAdapter<CallProfileEntity>

	/**
	 * Writes auto_reply_settings with the id bound as given; the reads only look at id 1.
	 */
	private val __insertAdapterOfAutoReplySettingsEntity: EntityInsertAdapter<AutoReplySettingsEntity>

	/**
	 * Writes auto_reply_jobs with INSERT OR ABORT, so a colliding job row makes the insert throw
	 * instead of replacing a job whose status may already be in progress.
	 */
	private val __insertAdapterOfAutoReplyJobEntity: EntityInsertAdapter<AutoReplyJobEntity>

	/**
	 * Writes firewall_settings with the id bound as given; reads only look at id 1.
	 */
	private val __insertAdapterOfFirewallSettingsEntity:
			EntityInsertAdapter<FirewallSettingsEntity>

	/**
	 * Writes temporary_call_access with no id column, keyed by what the table declares among these
	 * columns; a conflicting save replaces the older entry, which is how a new expiry overwrites
	 * an old one.
	 */
	private val __insertAdapterOfTemporaryAccessEntity:
			EntityInsertAdapter<TemporaryAccessEntity>

	/**
	 * Writes temporary_call_blocks the same way as temporary access, adding the converted block
	 * source.
	 */
	private val __insertAdapterOfTemporaryBlockEntity:
			EntityInsertAdapter<TemporaryBlockEntity>

	/**
	 * Writes prefix_block_rules with INSERT OR REPLACE and the same id-0-means-new rule as
	 * call_rules.
	 */
	private val __insertAdapterOfPrefixBlockRuleEntity:
			EntityInsertAdapter<PrefixBlockRuleEntity>
	/**
	 * Builds one adapter per writable entity. Each pairs an SQL string with a bind function, and
	 * the parameter positions in bind must follow the column order in that SQL exactly; adding or
	 * reordering a column means editing both together.
	 */
	init {
		this.__db = __db
		this.__insertAdapterOfCallRuleEntity = object : EntityInsertAdapter<CallRuleEntity>() {
			// nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh key; any other id
			// is stored as given and, with OR REPLACE, overwrites the row already holding it. For
			// example, an entity built with id 0 gets the next rowid, while id 7 rewrites rule 7.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `call_rules` (`id`,`normalizedNumber`,`displayNumber`,`label`,`ruleType`,`enabled`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

			// Positions 1 to 7 follow the column list above: id, normalizedNumber, displayNumber,
			// label, ruleType, enabled, createdAt.
			protected override fun bind(statement: SQLiteStatement, entity: CallRuleEntity) {
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.normalizedNumber)
				statement.bindText(3, entity.displayNumber)
				statement.bindText(4, entity.label)
				// A null from the converter is bound as SQL NULL; since the rule reads throw on a
				// NULL or unconvertible ruleType, such a row would break observeRules for every
				// collector.
				val _tmp: String? = __databaseConverters.fromRuleType(entity.ruleType)
				if (_tmp == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmp)
				}
				// Booleans are stored as 1 or 0; every read in this class turns the stored integer
				// back with != 0, so any nonzero value reads as true.
				val _tmp_1: Int = if (entity.enabled) 1 else 0
				statement.bindLong(6, _tmp_1.toLong())
				statement.bindLong(7, entity.createdAt)
			}
		}
		this.__insertAdapterOfCallEventEntity = object : EntityInsertAdapter<CallEventEntity>() {
			// Same id-0-means-new rule as call_rules, but a nonzero id that already exists aborts
			// the statement and the exception reaches the caller of insertEvent.
			protected override fun createQuery(): String =
				"INSERT OR ABORT INTO `call_events` (`id`,`normalizedNumber`,`displayNumber`,`action`,`sourceRule`,`note`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: CallEventEntity) {
				statement.bindLong(1, entity.id)
				// An event may carry no normalized number and is then stored with NULL; such rows
				// never count in countRecentCalls, because normalizedNumber = ? is never true for
				// NULL.
				val _tmpNormalizedNumber: String? = entity.normalizedNumber
				if (_tmpNormalizedNumber == null) {
					statement.bindNull(2)
				} else {
					statement.bindText(2, _tmpNormalizedNumber)
				}
				statement.bindText(3, entity.displayNumber)
				// action is required on read: a NULL here, or text the converter cannot map, makes
				// observeEvents fail when that row is reached.
				val _tmp: String? = __databaseConverters.fromScreeningAction(entity.action)
				if (_tmp == null) {
					statement.bindNull(4)
				} else {
					statement.bindText(4, _tmp)
				}
				// sourceRule is optional end to end: null is stored as NULL and observeEvents
				// reads it back as null without raising an error.
				val _tmpSourceRule: RuleType? = entity.sourceRule
				val _tmp_1: String? = __databaseConverters.fromRuleType(_tmpSourceRule)
				if (_tmp_1 == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmp_1)
				}
				statement.bindText(6, entity.note)
				statement.bindLong(7, entity.createdAt)
			}
		}
		this.__insertAdapterOfCallSettingsEntity = object :
				EntityInsertAdapter<CallSettingsEntity>() {
			// The id has no nullif here, so it is stored exactly as given, and id 0 stays 0
			// instead of getting a fresh key.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `call_settings` (`id`,`unknownAction`,`hideBlockedFromSystemLog`,`enabled`,`activeProfile`,`automaticProfilesEnabled`) VALUES (?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: CallSettingsEntity) {
				statement.bindLong(1, entity.id.toLong())
				val _tmp: String? = __databaseConverters.fromUnknownAction(entity.unknownAction)
				if (_tmp == null) {
					statement.bindNull(2)
				} else {
					statement.bindText(2, _tmp)
				}
				val _tmp_1: Int = if (entity.hideBlockedFromSystemLog) 1 else 0
				statement.bindLong(3, _tmp_1.toLong())
				val _tmp_2: Int = if (entity.enabled) 1 else 0
				statement.bindLong(4, _tmp_2.toLong())
				// activeProfile goes through the same ProfileId converter as
				// call_profiles.profileId, so the two stored texts compare equal for the same
				// profile.
				val _tmp_3: String? = __databaseConverters.fromProfileId(entity.activeProfile)
				if (_tmp_3 == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmp_3)
				}
				val _tmp_4: Int = if (entity.automaticProfilesEnabled) 1 else 0
				statement.bindLong(6, _tmp_4.toLong())
			}
		}
		this.__insertAdapterOfCallProfileEntity = object :
				EntityInsertAdapter<CallProfileEntity>() {
			// All eleven columns are bound in order; the profile's key is its converted profileId,
			// so there is no generated id for this table.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `call_profiles` (`profileId`,`displayName`,`trustedAction`,`allowedAction`,`unknownAction`,`privateAction`,`scheduleEnabled`,`scheduleStartMinutes`,`scheduleEndMinutes`,`scheduleDaysMask`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: CallProfileEntity) {
				val _tmp: String? = __databaseConverters.fromProfileId(entity.profileId)
				if (_tmp == null) {
					statement.bindNull(1)
				} else {
					statement.bindText(1, _tmp)
				}
				statement.bindText(2, entity.displayName)
				// All four per-category actions use fromProfileAction; on read each one is
				// mandatory and a NULL aborts the profile query.
				val _tmp_1: String? = __databaseConverters.fromProfileAction(entity.trustedAction)
				if (_tmp_1 == null) {
					statement.bindNull(3)
				} else {
					statement.bindText(3, _tmp_1)
				}
				val _tmp_2: String? = __databaseConverters.fromProfileAction(entity.allowedAction)
				if (_tmp_2 == null) {
					statement.bindNull(4)
				} else {
					statement.bindText(4, _tmp_2)
				}
				val _tmp_3: String? = __databaseConverters.fromProfileAction(entity.unknownAction)
				if (_tmp_3 == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmp_3)
				}
				val _tmp_4: String? = __databaseConverters.fromProfileAction(entity.privateAction)
				if (_tmp_4 == null) {
					statement.bindNull(6)
				} else {
					statement.bindText(6, _tmp_4)
				}
				val _tmp_5: Int = if (entity.scheduleEnabled) 1 else 0
				statement.bindLong(7, _tmp_5.toLong())
				// The schedule start, end and day mask are stored as plain integers and read back
				// with toInt, so they keep whatever range and encoding the caller gives them.
				statement.bindLong(8, entity.scheduleStartMinutes.toLong())
				statement.bindLong(9, entity.scheduleEndMinutes.toLong())
				statement.bindLong(10, entity.scheduleDaysMask.toLong())
				statement.bindLong(11, entity.updatedAt)
			}
		}
		this.__insertAdapterOfAutoReplySettingsEntity = object :
				EntityInsertAdapter<AutoReplySettingsEntity>() {
			// Four columns bound in order; cooldownHours is stored as an integer with no
			// conversion.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `auto_reply_settings` (`id`,`softRejectSmsEnabled`,`message`,`cooldownHours`) VALUES (?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: AutoReplySettingsEntity) {
				statement.bindLong(1, entity.id.toLong())
				val _tmp: Int = if (entity.softRejectSmsEnabled) 1 else 0
				statement.bindLong(2, _tmp.toLong())
				statement.bindText(3, entity.message)
				statement.bindLong(4, entity.cooldownHours.toLong())
			}
		}
		this.__insertAdapterOfAutoReplyJobEntity = object :
				EntityInsertAdapter<AutoReplyJobEntity>() {
			// Thirteen columns, bound in the order written here. The id uses nullif so a job built
			// with id 0 gets a fresh key, which insertAutoReplyJob returns.
			protected override fun createQuery(): String =
				"INSERT OR ABORT INTO `auto_reply_jobs` (`id`,`callEventId`,`destination`,`message`,`status`,`totalParts`,`successfulParts`,`failedParts`,`failureDetail`,`dispatchStartedAt`,`cooldownProtected`,`processedPartsMask`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: AutoReplyJobEntity) {
				statement.bindLong(1, entity.id)
				statement.bindLong(2, entity.callEventId)
				statement.bindText(3, entity.destination)
				statement.bindText(4, entity.message)
				// status is stored as the converter's text; the UPDATE statements below compare it
				// with literals such as 'QUEUED', 'SENDING', 'SENT', 'FAILED' and
				// 'PERMISSION_REQUIRED', so the converter's text must match those spellings.
				val _tmp: String? = __databaseConverters.fromSmsReplyStatus(entity.status)
				if (_tmp == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmp)
				}
				statement.bindLong(6, entity.totalParts.toLong())
				statement.bindLong(7, entity.successfulParts.toLong())
				statement.bindLong(8, entity.failedParts.toLong())
				// A null failureDetail stays NULL; recordAutoReplyPartResultAtomically uses
				// COALESCE so the first recorded error is kept once one is set.
				val _tmpFailureDetail: String? = entity.failureDetail
				if (_tmpFailureDetail == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpFailureDetail)
				}
				// A null dispatchStartedAt is stored as NULL; countRecentReplyReservations then
				// falls back to createdAt, and the SENDING expiry updates treat a NULL as already
				// past the cutoff.
				val _tmpDispatchStartedAt: Long? = entity.dispatchStartedAt
				if (_tmpDispatchStartedAt == null) {
					statement.bindNull(10)
				} else {
					statement.bindLong(10, _tmpDispatchStartedAt)
				}
				val _tmp_1: Int = if (entity.cooldownProtected) 1 else 0
				statement.bindLong(11, _tmp_1.toLong())
				// processedPartsMask holds one bit per message part, bit i set once part i has
				// been recorded; tryMarkAutoReplySending resets it to 0.
				statement.bindLong(12, entity.processedPartsMask)
				statement.bindLong(13, entity.createdAt)
			}
		}
		this.__insertAdapterOfFirewallSettingsEntity = object :
				EntityInsertAdapter<FirewallSettingsEntity>() {
			// Eight columns; the two feature flags become 1/0 and the counts and minute windows
			// are stored as plain integers.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `firewall_settings` (`id`,`repeatBypassEnabled`,`repeatBypassCalls`,`repeatBypassWindowMinutes`,`floodShieldEnabled`,`floodThreshold`,`floodWindowMinutes`,`floodBlockMinutes`) VALUES (?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: FirewallSettingsEntity) {
				statement.bindLong(1, entity.id.toLong())
				val _tmp: Int = if (entity.repeatBypassEnabled) 1 else 0
				statement.bindLong(2, _tmp.toLong())
				statement.bindLong(3, entity.repeatBypassCalls.toLong())
				statement.bindLong(4, entity.repeatBypassWindowMinutes.toLong())
				val _tmp_1: Int = if (entity.floodShieldEnabled) 1 else 0
				statement.bindLong(5, _tmp_1.toLong())
				statement.bindLong(6, entity.floodThreshold.toLong())
				statement.bindLong(7, entity.floodWindowMinutes.toLong())
				statement.bindLong(8, entity.floodBlockMinutes.toLong())
			}
		}
		this.__insertAdapterOfTemporaryAccessEntity = object :
				EntityInsertAdapter<TemporaryAccessEntity>() {
			// Five columns bound in order: normalizedNumber, displayNumber, label, expiresAt,
			// createdAt.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `temporary_call_access` (`normalizedNumber`,`displayNumber`,`label`,`expiresAt`,`createdAt`) VALUES (?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: TemporaryAccessEntity) {
				statement.bindText(1, entity.normalizedNumber)
				statement.bindText(2, entity.displayNumber)
				statement.bindText(3, entity.label)
				statement.bindLong(4, entity.expiresAt)
				statement.bindLong(5, entity.createdAt)
			}
		}
		this.__insertAdapterOfTemporaryBlockEntity = object :
				EntityInsertAdapter<TemporaryBlockEntity>() {
			// The block source is converted to text and is mandatory on read; a NULL aborts
			// observeTemporaryBlocks and getActiveTemporaryBlock.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `temporary_call_blocks` (`normalizedNumber`,`displayNumber`,`label`,`source`,`expiresAt`,`createdAt`) VALUES (?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: TemporaryBlockEntity) {
				statement.bindText(1, entity.normalizedNumber)
				statement.bindText(2, entity.displayNumber)
				statement.bindText(3, entity.label)
				val _tmp: String? = __databaseConverters.fromTemporaryBlockSource(entity.source)
				if (_tmp == null) {
					statement.bindNull(4)
				} else {
					statement.bindText(4, _tmp)
				}
				statement.bindLong(5, entity.expiresAt)
				statement.bindLong(6, entity.createdAt)
			}
		}
		this.__insertAdapterOfPrefixBlockRuleEntity = object :
				EntityInsertAdapter<PrefixBlockRuleEntity>() {
			// Same id-0-means-new rule as call_rules; the prefix is stored as given and later
			// matched with LIKE.
			protected override fun createQuery(): String =
				"INSERT OR REPLACE INTO `prefix_block_rules` (`id`,`prefix`,`label`,`enabled`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: PrefixBlockRuleEntity) {
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.prefix)
				statement.bindText(3, entity.label)
				val _tmp: Int = if (entity.enabled) 1 else 0
				statement.bindLong(4, _tmp.toLong())
				statement.bindLong(5, entity.createdAt)
			}
		}
	}

	/**
	 * Returns the rowid of the inserted or replacing row, which is the new key when rule.id was 0
	 * and rule.id otherwise. The flags passed to performSuspending mark the call as a write run in
	 * a transaction.
	 */
	public override suspend fun upsertRule(rule: CallRuleEntity): Long = performSuspending(__db,
			false, true) { _connection ->
		val _result: Long = __insertAdapterOfCallRuleEntity.insertAndReturnId(_connection, rule)
		_result
	}

	/**
	 * Returns the new event's rowid; appendEventNote matches rows by this id.
	 */
	public override suspend fun insertEvent(event: CallEventEntity): Long = performSuspending(__db,
			false, true) { _connection ->
		val _result: Long = __insertAdapterOfCallEventEntity.insertAndReturnId(_connection, event)
		_result
	}

	/**
	 * Replaces or inserts the settings row under settings.id; only a row saved with id 1 is
	 * visible to getSettings and observeSettings.
	 */
	public override suspend fun saveSettings(settings: CallSettingsEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfCallSettingsEntity.insert(_connection, settings)
	}

	/**
	 * Replaces or inserts one profile; observers of call_profiles are re-run after the write.
	 */
	public override suspend fun saveProfile(profile: CallProfileEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfCallProfileEntity.insert(_connection, profile)
	}

	/**
	 * Only a row saved with id 1 is read back by getAutoReplySettings and
	 * observeAutoReplySettings.
	 */
	public override suspend fun saveAutoReplySettings(settings: AutoReplySettingsEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfAutoReplySettingsEntity.insert(_connection, settings)
	}

	/**
	 * Inserts a job without any recency check and returns its id; insertAutoReplyJobUnlessRecent
	 * is the variant that runs inside one transaction.
	 */
	public override suspend fun insertAutoReplyJob(job: AutoReplyJobEntity): Long =
			performSuspending(__db, false, true) { _connection ->
		val _result: Long = __insertAdapterOfAutoReplyJobEntity.insertAndReturnId(_connection, job)
		_result
	}

	/**
	 * Only a row saved with id 1 is read back by the firewall settings reads.
	 */
	public override suspend fun saveFirewallSettings(settings: FirewallSettingsEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfFirewallSettingsEntity.insert(_connection, settings)
	}

	/**
	 * Saving again for an entry that conflicts with an existing one replaces it, so the latest
	 * expiresAt wins.
	 */
	public override suspend fun saveTemporaryAccess(access: TemporaryAccessEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfTemporaryAccessEntity.insert(_connection, access)
	}

	/**
	 * Same replace-on-conflict behavior as saveTemporaryAccess, for blocks.
	 */
	public override suspend fun saveTemporaryBlock(block: TemporaryBlockEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfTemporaryBlockEntity.insert(_connection, block)
	}

	/**
	 * Returns the rowid of the stored rule, which is the new key when rule.id was 0.
	 */
	public override suspend fun savePrefixBlockRule(rule: PrefixBlockRuleEntity): Long =
			performSuspending(__db, false, true) { _connection ->
		val _result: Long = __insertAdapterOfPrefixBlockRuleEntity.insertAndReturnId(_connection,
				rule)
		_result
	}

	/**
	 * Runs the default body declared on CallGateDao inside one database transaction, so every read
	 * and write it makes through this DAO commits or rolls back together and no other writer can
	 * interleave between them.
	 */
	public override suspend fun insertAutoReplyJobUnlessRecent(
		job: AutoReplyJobEntity,
		afterMillis: Long,
		queuedAfterMillis: Long,
		staleQueueDetail: String,
	): Long? = performInTransactionSuspending(__db) {
		super@CallGateDao_Impl.insertAutoReplyJobUnlessRecent(job, afterMillis, queuedAfterMillis,
				staleQueueDetail)
	}

	/**
	 * Emits every rule, sorted by the stored ruleType text and then by label without regard to
	 * ASCII letter case, since NOCASE folds only A to Z.
	 */
	public override fun observeRules(): Flow<List<CallRuleEntity>> {
		val _sql: String =
				"SELECT * FROM call_rules ORDER BY ruleType ASC, label COLLATE NOCASE ASC"
		// The false flag means the query runs outside a transaction; the flow re-runs the query
		// and emits a new list whenever call_rules is written.
		return createFlow(__db, false, arrayOf("call_rules")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Column positions are looked up by name for each run of the query, so SELECT *
				// keeps working if the table's column order changes; a missing column throws here.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfRuleType: Int = getColumnIndexOrThrow(_stmt, "ruleType")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<CallRuleEntity> = mutableListOf()
				// Each step advances to the next row; the loop ends after the last row, and an
				// empty table yields an empty list rather than null.
				while (_stmt.step()) {
					val _item: CallRuleEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpRuleType: RuleType
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfRuleType)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfRuleType)
					}
					// A NULL ruleType, or text the converter maps to null, ends the whole query
					// with IllegalStateException, so one bad row stops the list from being emitted
					// at all.
					val _tmp_1: RuleType? = __databaseConverters.toRuleType(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.RuleType', but it was NULL.")
					} else {
						_tmpRuleType = _tmp_1
					}
					val _tmpEnabled: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp_2 != 0
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							CallRuleEntity(_tmpId, _tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpRuleType, _tmpEnabled, _tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				// The statement is closed even when a row fails to convert, so an error does not
				// leave it open on the borrowed connection.
				_stmt.close()
			}
		}
	}

	/**
	 * Looks up an exact normalizedNumber match among enabled rules only; returns null when none
	 * matches. The query has no ORDER BY, so if several enabled rows share one number, which one
	 * comes back is up to SQLite.
	 */
	public override suspend fun findEnabledRule(number: String): CallRuleEntity? {
		val _sql: String =
				"SELECT * FROM call_rules WHERE normalizedNumber = ? AND enabled = 1 LIMIT 1"
		// The true and false flags mark this as a read-only call with no transaction.
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// The number is compared with =, so it must already be in the same normalized form
				// that was stored; there is no partial or prefix matching here.
				_stmt.bindText(_argIndex, number)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfRuleType: Int = getColumnIndexOrThrow(_stmt, "ruleType")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: CallRuleEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpRuleType: RuleType
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfRuleType)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfRuleType)
					}
					val _tmp_1: RuleType? = __databaseConverters.toRuleType(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.RuleType', but it was NULL.")
					} else {
						_tmpRuleType = _tmp_1
					}
					val _tmpEnabled: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp_2 != 0
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_result =
							CallRuleEntity(_tmpId, _tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpRuleType, _tmpEnabled, _tmpCreatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits the newest events first, at most limit of them. SQLite treats a negative LIMIT as no
	 * upper bound, so passing -1 returns the whole log.
	 */
	public override fun observeEvents(limit: Int): Flow<List<CallEventEntity>> {
		val _sql: String = "SELECT * FROM call_events ORDER BY createdAt DESC LIMIT ?"
		return createFlow(__db, false, arrayOf("call_events")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, limit.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
				val _columnIndexOfSourceRule: Int = getColumnIndexOrThrow(_stmt, "sourceRule")
				val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<CallEventEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: CallEventEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					// normalizedNumber is the only nullable text column read here, matching what
					// the event adapter writes.
					val _tmpNormalizedNumber: String?
					if (_stmt.isNull(_columnIndexOfNormalizedNumber)) {
						_tmpNormalizedNumber = null
					} else {
						_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					}
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpAction: ScreeningAction
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfAction)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfAction)
					}
					val _tmp_1: ScreeningAction? = __databaseConverters.toScreeningAction(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ScreeningAction', but it was NULL.")
					} else {
						_tmpAction = _tmp_1
					}
					// Unlike action, a NULL or unknown sourceRule is not an error; the converter
					// result is kept as is.
					val _tmpSourceRule: RuleType?
					val _tmp_2: String?
					if (_stmt.isNull(_columnIndexOfSourceRule)) {
						_tmp_2 = null
					} else {
						_tmp_2 = _stmt.getText(_columnIndexOfSourceRule)
					}
					_tmpSourceRule = __databaseConverters.toRuleType(_tmp_2)
					val _tmpNote: String
					_tmpNote = _stmt.getText(_columnIndexOfNote)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							CallEventEntity(_tmpId, _tmpNormalizedNumber, _tmpDisplayNumber, _tmpAction,
									_tmpSourceRule, _tmpNote, _tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Counts events for one number whose createdAt is at or after afterMillis, the bound being
	 * inclusive. For example, with afterMillis 1000, events at 999, 1000 and 1500 count as 2.
	 */
	public override suspend fun countRecentCalls(number: String, afterMillis: Long): Int {
		val _sql: String =
				"SELECT COUNT(*) FROM call_events WHERE normalizedNumber = ? AND createdAt >= ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, number)
				_argIndex = 2
				_stmt.bindLong(_argIndex, afterMillis)
				val _result: Int
				// COUNT(*) returns one row even when nothing matches, so the 0 branch is only a
				// fallback for a query that yields no row.
				if (_stmt.step()) {
					val _tmp: Int
					_tmp = _stmt.getLong(0).toInt()
					_result = _tmp
				} else {
					_result = 0
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Reads only the settings row with id 1 and returns null before one has been saved; callers
	 * supply defaults in that case.
	 */
	public override suspend fun getSettings(): CallSettingsEntity? {
		val _sql: String = "SELECT * FROM call_settings WHERE id = 1 LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfUnknownAction: Int = getColumnIndexOrThrow(_stmt, "unknownAction")
				val _columnIndexOfHideBlockedFromSystemLog: Int =
						getColumnIndexOrThrow(_stmt, "hideBlockedFromSystemLog")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfActiveProfile: Int = getColumnIndexOrThrow(_stmt, "activeProfile")
				val _columnIndexOfAutomaticProfilesEnabled: Int =
						getColumnIndexOrThrow(_stmt, "automaticProfilesEnabled")
				val _result: CallSettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpUnknownAction: UnknownAction
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfUnknownAction)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfUnknownAction)
					}
					val _tmp_1: UnknownAction? = __databaseConverters.toUnknownAction(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.UnknownAction', but it was NULL.")
					} else {
						_tmpUnknownAction = _tmp_1
					}
					val _tmpHideBlockedFromSystemLog: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfHideBlockedFromSystemLog).toInt()
					_tmpHideBlockedFromSystemLog = _tmp_2 != 0
					val _tmpEnabled: Boolean
					val _tmp_3: Int
					_tmp_3 = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp_3 != 0
					val _tmpActiveProfile: ProfileId
					val _tmp_4: String?
					if (_stmt.isNull(_columnIndexOfActiveProfile)) {
						_tmp_4 = null
					} else {
						_tmp_4 = _stmt.getText(_columnIndexOfActiveProfile)
					}
					val _tmp_5: ProfileId? = __databaseConverters.toProfileId(_tmp_4)
					if (_tmp_5 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileId', but it was NULL.")
					} else {
						_tmpActiveProfile = _tmp_5
					}
					val _tmpAutomaticProfilesEnabled: Boolean
					val _tmp_6: Int
					_tmp_6 = _stmt.getLong(_columnIndexOfAutomaticProfilesEnabled).toInt()
					_tmpAutomaticProfilesEnabled = _tmp_6 != 0
					_result =
							CallSettingsEntity(_tmpId, _tmpUnknownAction, _tmpHideBlockedFromSystemLog,
									_tmpEnabled, _tmpActiveProfile, _tmpAutomaticProfilesEnabled)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits null until a row with id 1 exists, then the row. Any write to call_settings triggers a
	 * new query, including writes to rows with other ids, so the same value may be emitted again.
	 */
	public override fun observeSettings(): Flow<CallSettingsEntity?> {
		val _sql: String = "SELECT * FROM call_settings WHERE id = 1 LIMIT 1"
		return createFlow(__db, false, arrayOf("call_settings")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfUnknownAction: Int = getColumnIndexOrThrow(_stmt, "unknownAction")
				val _columnIndexOfHideBlockedFromSystemLog: Int =
						getColumnIndexOrThrow(_stmt, "hideBlockedFromSystemLog")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfActiveProfile: Int = getColumnIndexOrThrow(_stmt, "activeProfile")
				val _columnIndexOfAutomaticProfilesEnabled: Int =
						getColumnIndexOrThrow(_stmt, "automaticProfilesEnabled")
				val _result: CallSettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpUnknownAction: UnknownAction
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfUnknownAction)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfUnknownAction)
					}
					val _tmp_1: UnknownAction? = __databaseConverters.toUnknownAction(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.UnknownAction', but it was NULL.")
					} else {
						_tmpUnknownAction = _tmp_1
					}
					val _tmpHideBlockedFromSystemLog: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfHideBlockedFromSystemLog).toInt()
					_tmpHideBlockedFromSystemLog = _tmp_2 != 0
					val _tmpEnabled: Boolean
					val _tmp_3: Int
					_tmp_3 = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp_3 != 0
					val _tmpActiveProfile: ProfileId
					val _tmp_4: String?
					if (_stmt.isNull(_columnIndexOfActiveProfile)) {
						_tmp_4 = null
					} else {
						_tmp_4 = _stmt.getText(_columnIndexOfActiveProfile)
					}
					val _tmp_5: ProfileId? = __databaseConverters.toProfileId(_tmp_4)
					if (_tmp_5 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileId', but it was NULL.")
					} else {
						_tmpActiveProfile = _tmp_5
					}
					val _tmpAutomaticProfilesEnabled: Boolean
					val _tmp_6: Int
					_tmp_6 = _stmt.getLong(_columnIndexOfAutomaticProfilesEnabled).toInt()
					_tmpAutomaticProfilesEnabled = _tmp_6 != 0
					_result =
							CallSettingsEntity(_tmpId, _tmpUnknownAction, _tmpHideBlockedFromSystemLog,
									_tmpEnabled, _tmpActiveProfile, _tmpAutomaticProfilesEnabled)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits all profiles ordered by the stored profileId text, which is the converter's output and
	 * not any order defined on ProfileId.
	 */
	public override fun observeProfiles(): Flow<List<CallProfileEntity>> {
		val _sql: String = "SELECT * FROM call_profiles ORDER BY profileId ASC"
		return createFlow(__db, false, arrayOf("call_profiles")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
				val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
				val _columnIndexOfTrustedAction: Int = getColumnIndexOrThrow(_stmt, "trustedAction")
				val _columnIndexOfAllowedAction: Int = getColumnIndexOrThrow(_stmt, "allowedAction")
				val _columnIndexOfUnknownAction: Int = getColumnIndexOrThrow(_stmt, "unknownAction")
				val _columnIndexOfPrivateAction: Int = getColumnIndexOrThrow(_stmt, "privateAction")
				val _columnIndexOfScheduleEnabled: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEnabled")
				val _columnIndexOfScheduleStartMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleStartMinutes")
				val _columnIndexOfScheduleEndMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEndMinutes")
				val _columnIndexOfScheduleDaysMask: Int =
						getColumnIndexOrThrow(_stmt, "scheduleDaysMask")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: MutableList<CallProfileEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: CallProfileEntity
					val _tmpProfileId: ProfileId
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfProfileId)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfProfileId)
					}
					val _tmp_1: ProfileId? = __databaseConverters.toProfileId(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileId', but it was NULL.")
					} else {
						_tmpProfileId = _tmp_1
					}
					val _tmpDisplayName: String
					_tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
					val _tmpTrustedAction: ProfileAction
					val _tmp_2: String?
					if (_stmt.isNull(_columnIndexOfTrustedAction)) {
						_tmp_2 = null
					} else {
						_tmp_2 = _stmt.getText(_columnIndexOfTrustedAction)
					}
					val _tmp_3: ProfileAction? = __databaseConverters.toProfileAction(_tmp_2)
					if (_tmp_3 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpTrustedAction = _tmp_3
					}
					val _tmpAllowedAction: ProfileAction
					val _tmp_4: String?
					if (_stmt.isNull(_columnIndexOfAllowedAction)) {
						_tmp_4 = null
					} else {
						_tmp_4 = _stmt.getText(_columnIndexOfAllowedAction)
					}
					val _tmp_5: ProfileAction? = __databaseConverters.toProfileAction(_tmp_4)
					if (_tmp_5 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpAllowedAction = _tmp_5
					}
					val _tmpUnknownAction: ProfileAction
					val _tmp_6: String?
					if (_stmt.isNull(_columnIndexOfUnknownAction)) {
						_tmp_6 = null
					} else {
						_tmp_6 = _stmt.getText(_columnIndexOfUnknownAction)
					}
					val _tmp_7: ProfileAction? = __databaseConverters.toProfileAction(_tmp_6)
					if (_tmp_7 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpUnknownAction = _tmp_7
					}
					val _tmpPrivateAction: ProfileAction
					val _tmp_8: String?
					if (_stmt.isNull(_columnIndexOfPrivateAction)) {
						_tmp_8 = null
					} else {
						_tmp_8 = _stmt.getText(_columnIndexOfPrivateAction)
					}
					val _tmp_9: ProfileAction? = __databaseConverters.toProfileAction(_tmp_8)
					if (_tmp_9 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpPrivateAction = _tmp_9
					}
					val _tmpScheduleEnabled: Boolean
					val _tmp_10: Int
					// scheduleEnabled is read as any nonzero integer meaning true, like every
					// other flag in this class.
					_tmp_10 = _stmt.getLong(_columnIndexOfScheduleEnabled).toInt()
					_tmpScheduleEnabled = _tmp_10 != 0
					val _tmpScheduleStartMinutes: Int
					_tmpScheduleStartMinutes = _stmt.getLong(_columnIndexOfScheduleStartMinutes).toInt()
					val _tmpScheduleEndMinutes: Int
					_tmpScheduleEndMinutes = _stmt.getLong(_columnIndexOfScheduleEndMinutes).toInt()
					val _tmpScheduleDaysMask: Int
					_tmpScheduleDaysMask = _stmt.getLong(_columnIndexOfScheduleDaysMask).toInt()
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_item =
							CallProfileEntity(_tmpProfileId, _tmpDisplayName, _tmpTrustedAction,
									_tmpAllowedAction, _tmpUnknownAction, _tmpPrivateAction, _tmpScheduleEnabled,
									_tmpScheduleStartMinutes, _tmpScheduleEndMinutes, _tmpScheduleDaysMask,
									_tmpUpdatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns every profile with no ORDER BY, so the order of the list is whatever SQLite
	 * produces; sort it if order matters.
	 */
	public override suspend fun getProfiles(): List<CallProfileEntity> {
		val _sql: String = "SELECT * FROM call_profiles"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
				val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
				val _columnIndexOfTrustedAction: Int = getColumnIndexOrThrow(_stmt, "trustedAction")
				val _columnIndexOfAllowedAction: Int = getColumnIndexOrThrow(_stmt, "allowedAction")
				val _columnIndexOfUnknownAction: Int = getColumnIndexOrThrow(_stmt, "unknownAction")
				val _columnIndexOfPrivateAction: Int = getColumnIndexOrThrow(_stmt, "privateAction")
				val _columnIndexOfScheduleEnabled: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEnabled")
				val _columnIndexOfScheduleStartMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleStartMinutes")
				val _columnIndexOfScheduleEndMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEndMinutes")
				val _columnIndexOfScheduleDaysMask: Int =
						getColumnIndexOrThrow(_stmt, "scheduleDaysMask")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: MutableList<CallProfileEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: CallProfileEntity
					val _tmpProfileId: ProfileId
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfProfileId)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfProfileId)
					}
					val _tmp_1: ProfileId? = __databaseConverters.toProfileId(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileId', but it was NULL.")
					} else {
						_tmpProfileId = _tmp_1
					}
					val _tmpDisplayName: String
					_tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
					val _tmpTrustedAction: ProfileAction
					val _tmp_2: String?
					if (_stmt.isNull(_columnIndexOfTrustedAction)) {
						_tmp_2 = null
					} else {
						_tmp_2 = _stmt.getText(_columnIndexOfTrustedAction)
					}
					val _tmp_3: ProfileAction? = __databaseConverters.toProfileAction(_tmp_2)
					if (_tmp_3 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpTrustedAction = _tmp_3
					}
					val _tmpAllowedAction: ProfileAction
					val _tmp_4: String?
					if (_stmt.isNull(_columnIndexOfAllowedAction)) {
						_tmp_4 = null
					} else {
						_tmp_4 = _stmt.getText(_columnIndexOfAllowedAction)
					}
					val _tmp_5: ProfileAction? = __databaseConverters.toProfileAction(_tmp_4)
					if (_tmp_5 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpAllowedAction = _tmp_5
					}
					val _tmpUnknownAction: ProfileAction
					val _tmp_6: String?
					if (_stmt.isNull(_columnIndexOfUnknownAction)) {
						_tmp_6 = null
					} else {
						_tmp_6 = _stmt.getText(_columnIndexOfUnknownAction)
					}
					val _tmp_7: ProfileAction? = __databaseConverters.toProfileAction(_tmp_6)
					if (_tmp_7 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpUnknownAction = _tmp_7
					}
					val _tmpPrivateAction: ProfileAction
					val _tmp_8: String?
					if (_stmt.isNull(_columnIndexOfPrivateAction)) {
						_tmp_8 = null
					} else {
						_tmp_8 = _stmt.getText(_columnIndexOfPrivateAction)
					}
					val _tmp_9: ProfileAction? = __databaseConverters.toProfileAction(_tmp_8)
					if (_tmp_9 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpPrivateAction = _tmp_9
					}
					val _tmpScheduleEnabled: Boolean
					val _tmp_10: Int
					_tmp_10 = _stmt.getLong(_columnIndexOfScheduleEnabled).toInt()
					_tmpScheduleEnabled = _tmp_10 != 0
					val _tmpScheduleStartMinutes: Int
					_tmpScheduleStartMinutes = _stmt.getLong(_columnIndexOfScheduleStartMinutes).toInt()
					val _tmpScheduleEndMinutes: Int
					_tmpScheduleEndMinutes = _stmt.getLong(_columnIndexOfScheduleEndMinutes).toInt()
					val _tmpScheduleDaysMask: Int
					_tmpScheduleDaysMask = _stmt.getLong(_columnIndexOfScheduleDaysMask).toInt()
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_item =
							CallProfileEntity(_tmpProfileId, _tmpDisplayName, _tmpTrustedAction,
									_tmpAllowedAction, _tmpUnknownAction, _tmpPrivateAction, _tmpScheduleEnabled,
									_tmpScheduleStartMinutes, _tmpScheduleEndMinutes, _tmpScheduleDaysMask,
									_tmpUpdatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Fetches one profile by key and returns null if absent.
	 */
	public override suspend fun getProfile(profileId: ProfileId): CallProfileEntity? {
		val _sql: String = "SELECT * FROM call_profiles WHERE profileId = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// The key is converted with the same fromProfileId used on insert so the texts
				// compare equal; a null conversion binds NULL, and profileId = NULL never matches,
				// so the result is then null.
				val _tmp: String? = __databaseConverters.fromProfileId(profileId)
				if (_tmp == null) {
					_stmt.bindNull(_argIndex)
				} else {
					_stmt.bindText(_argIndex, _tmp)
				}
				val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
				val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
				val _columnIndexOfTrustedAction: Int = getColumnIndexOrThrow(_stmt, "trustedAction")
				val _columnIndexOfAllowedAction: Int = getColumnIndexOrThrow(_stmt, "allowedAction")
				val _columnIndexOfUnknownAction: Int = getColumnIndexOrThrow(_stmt, "unknownAction")
				val _columnIndexOfPrivateAction: Int = getColumnIndexOrThrow(_stmt, "privateAction")
				val _columnIndexOfScheduleEnabled: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEnabled")
				val _columnIndexOfScheduleStartMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleStartMinutes")
				val _columnIndexOfScheduleEndMinutes: Int =
						getColumnIndexOrThrow(_stmt, "scheduleEndMinutes")
				val _columnIndexOfScheduleDaysMask: Int =
						getColumnIndexOrThrow(_stmt, "scheduleDaysMask")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: CallProfileEntity?
				if (_stmt.step()) {
					val _tmpProfileId: ProfileId
					val _tmp_1: String?
					if (_stmt.isNull(_columnIndexOfProfileId)) {
						_tmp_1 = null
					} else {
						_tmp_1 = _stmt.getText(_columnIndexOfProfileId)
					}
					val _tmp_2: ProfileId? = __databaseConverters.toProfileId(_tmp_1)
					if (_tmp_2 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileId', but it was NULL.")
					} else {
						_tmpProfileId = _tmp_2
					}
					val _tmpDisplayName: String
					_tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
					val _tmpTrustedAction: ProfileAction
					val _tmp_3: String?
					if (_stmt.isNull(_columnIndexOfTrustedAction)) {
						_tmp_3 = null
					} else {
						_tmp_3 = _stmt.getText(_columnIndexOfTrustedAction)
					}
					val _tmp_4: ProfileAction? = __databaseConverters.toProfileAction(_tmp_3)
					if (_tmp_4 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpTrustedAction = _tmp_4
					}
					val _tmpAllowedAction: ProfileAction
					val _tmp_5: String?
					if (_stmt.isNull(_columnIndexOfAllowedAction)) {
						_tmp_5 = null
					} else {
						_tmp_5 = _stmt.getText(_columnIndexOfAllowedAction)
					}
					val _tmp_6: ProfileAction? = __databaseConverters.toProfileAction(_tmp_5)
					if (_tmp_6 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpAllowedAction = _tmp_6
					}
					val _tmpUnknownAction: ProfileAction
					val _tmp_7: String?
					if (_stmt.isNull(_columnIndexOfUnknownAction)) {
						_tmp_7 = null
					} else {
						_tmp_7 = _stmt.getText(_columnIndexOfUnknownAction)
					}
					val _tmp_8: ProfileAction? = __databaseConverters.toProfileAction(_tmp_7)
					if (_tmp_8 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpUnknownAction = _tmp_8
					}
					val _tmpPrivateAction: ProfileAction
					val _tmp_9: String?
					if (_stmt.isNull(_columnIndexOfPrivateAction)) {
						_tmp_9 = null
					} else {
						_tmp_9 = _stmt.getText(_columnIndexOfPrivateAction)
					}
					val _tmp_10: ProfileAction? = __databaseConverters.toProfileAction(_tmp_9)
					if (_tmp_10 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.ProfileAction', but it was NULL.")
					} else {
						_tmpPrivateAction = _tmp_10
					}
					val _tmpScheduleEnabled: Boolean
					val _tmp_11: Int
					_tmp_11 = _stmt.getLong(_columnIndexOfScheduleEnabled).toInt()
					_tmpScheduleEnabled = _tmp_11 != 0
					val _tmpScheduleStartMinutes: Int
					_tmpScheduleStartMinutes = _stmt.getLong(_columnIndexOfScheduleStartMinutes).toInt()
					val _tmpScheduleEndMinutes: Int
					_tmpScheduleEndMinutes = _stmt.getLong(_columnIndexOfScheduleEndMinutes).toInt()
					val _tmpScheduleDaysMask: Int
					_tmpScheduleDaysMask = _stmt.getLong(_columnIndexOfScheduleDaysMask).toInt()
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_result =
							CallProfileEntity(_tmpProfileId, _tmpDisplayName, _tmpTrustedAction,
									_tmpAllowedAction, _tmpUnknownAction, _tmpPrivateAction, _tmpScheduleEnabled,
									_tmpScheduleStartMinutes, _tmpScheduleEndMinutes, _tmpScheduleDaysMask,
									_tmpUpdatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns the auto-reply settings row with id 1, or null before one has been saved.
	 */
	public override suspend fun getAutoReplySettings(): AutoReplySettingsEntity? {
		val _sql: String = "SELECT * FROM auto_reply_settings WHERE id = 1 LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfSoftRejectSmsEnabled: Int =
						getColumnIndexOrThrow(_stmt, "softRejectSmsEnabled")
				val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
				val _columnIndexOfCooldownHours: Int = getColumnIndexOrThrow(_stmt, "cooldownHours")
				val _result: AutoReplySettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpSoftRejectSmsEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfSoftRejectSmsEnabled).toInt()
					_tmpSoftRejectSmsEnabled = _tmp != 0
					val _tmpMessage: String
					_tmpMessage = _stmt.getText(_columnIndexOfMessage)
					val _tmpCooldownHours: Int
					_tmpCooldownHours = _stmt.getLong(_columnIndexOfCooldownHours).toInt()
					_result =
							AutoReplySettingsEntity(_tmpId, _tmpSoftRejectSmsEnabled, _tmpMessage,
									_tmpCooldownHours)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits null until the row with id 1 exists, then re-emits after every write to
	 * auto_reply_settings.
	 */
	public override fun observeAutoReplySettings(): Flow<AutoReplySettingsEntity?> {
		val _sql: String = "SELECT * FROM auto_reply_settings WHERE id = 1 LIMIT 1"
		return createFlow(__db, false, arrayOf("auto_reply_settings")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfSoftRejectSmsEnabled: Int =
						getColumnIndexOrThrow(_stmt, "softRejectSmsEnabled")
				val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
				val _columnIndexOfCooldownHours: Int = getColumnIndexOrThrow(_stmt, "cooldownHours")
				val _result: AutoReplySettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpSoftRejectSmsEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfSoftRejectSmsEnabled).toInt()
					_tmpSoftRejectSmsEnabled = _tmp != 0
					val _tmpMessage: String
					_tmpMessage = _stmt.getText(_columnIndexOfMessage)
					val _tmpCooldownHours: Int
					_tmpCooldownHours = _stmt.getLong(_columnIndexOfCooldownHours).toInt()
					_result =
							AutoReplySettingsEntity(_tmpId, _tmpSoftRejectSmsEnabled, _tmpMessage,
									_tmpCooldownHours)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits the newest jobs first, at most limit; like observeEvents, a negative limit removes the
	 * bound.
	 */
	public override fun observeAutoReplyJobs(limit: Int): Flow<List<AutoReplyJobEntity>> {
		val _sql: String = "SELECT * FROM auto_reply_jobs ORDER BY createdAt DESC LIMIT ?"
		return createFlow(__db, false, arrayOf("auto_reply_jobs")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, limit.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfCallEventId: Int = getColumnIndexOrThrow(_stmt, "callEventId")
				val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
				val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
				val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
				val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
				val _columnIndexOfSuccessfulParts: Int = getColumnIndexOrThrow(_stmt,
						"successfulParts")
				val _columnIndexOfFailedParts: Int = getColumnIndexOrThrow(_stmt, "failedParts")
				val _columnIndexOfFailureDetail: Int = getColumnIndexOrThrow(_stmt, "failureDetail")
				val _columnIndexOfDispatchStartedAt: Int = getColumnIndexOrThrow(_stmt,
						"dispatchStartedAt")
				val _columnIndexOfCooldownProtected: Int = getColumnIndexOrThrow(_stmt,
						"cooldownProtected")
				val _columnIndexOfProcessedPartsMask: Int = getColumnIndexOrThrow(_stmt,
						"processedPartsMask")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<AutoReplyJobEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: AutoReplyJobEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpCallEventId: Long
					_tmpCallEventId = _stmt.getLong(_columnIndexOfCallEventId)
					val _tmpDestination: String
					_tmpDestination = _stmt.getText(_columnIndexOfDestination)
					val _tmpMessage: String
					_tmpMessage = _stmt.getText(_columnIndexOfMessage)
					val _tmpStatus: SmsReplyStatus
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfStatus)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfStatus)
					}
					// status is mandatory; a job row with NULL or unknown status text stops the
					// flow's emission.
					val _tmp_1: SmsReplyStatus? = __databaseConverters.toSmsReplyStatus(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.SmsReplyStatus', but it was NULL.")
					} else {
						_tmpStatus = _tmp_1
					}
					val _tmpTotalParts: Int
					_tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
					val _tmpSuccessfulParts: Int
					_tmpSuccessfulParts = _stmt.getLong(_columnIndexOfSuccessfulParts).toInt()
					val _tmpFailedParts: Int
					_tmpFailedParts = _stmt.getLong(_columnIndexOfFailedParts).toInt()
					val _tmpFailureDetail: String?
					if (_stmt.isNull(_columnIndexOfFailureDetail)) {
						_tmpFailureDetail = null
					} else {
						_tmpFailureDetail = _stmt.getText(_columnIndexOfFailureDetail)
					}
					// dispatchStartedAt stays null when the column is NULL, unlike the required
					// columns, which are read without a NULL check.
					val _tmpDispatchStartedAt: Long?
					if (_stmt.isNull(_columnIndexOfDispatchStartedAt)) {
						_tmpDispatchStartedAt = null
					} else {
						_tmpDispatchStartedAt = _stmt.getLong(_columnIndexOfDispatchStartedAt)
					}
					val _tmpCooldownProtected: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfCooldownProtected).toInt()
					_tmpCooldownProtected = _tmp_2 != 0
					val _tmpProcessedPartsMask: Long
					_tmpProcessedPartsMask = _stmt.getLong(_columnIndexOfProcessedPartsMask)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							AutoReplyJobEntity(_tmpId, _tmpCallEventId, _tmpDestination, _tmpMessage,
									_tmpStatus, _tmpTotalParts, _tmpSuccessfulParts, _tmpFailedParts,
									_tmpFailureDetail, _tmpDispatchStartedAt, _tmpCooldownProtected,
									_tmpProcessedPartsMask, _tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Fetches one job by id, or null if none exists.
	 */
	public override suspend fun getAutoReplyJob(id: Long): AutoReplyJobEntity? {
		val _sql: String = "SELECT * FROM auto_reply_jobs WHERE id = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, id)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfCallEventId: Int = getColumnIndexOrThrow(_stmt, "callEventId")
				val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
				val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
				val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
				val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
				val _columnIndexOfSuccessfulParts: Int = getColumnIndexOrThrow(_stmt,
						"successfulParts")
				val _columnIndexOfFailedParts: Int = getColumnIndexOrThrow(_stmt, "failedParts")
				val _columnIndexOfFailureDetail: Int = getColumnIndexOrThrow(_stmt, "failureDetail")
				val _columnIndexOfDispatchStartedAt: Int = getColumnIndexOrThrow(_stmt,
						"dispatchStartedAt")
				val _columnIndexOfCooldownProtected: Int = getColumnIndexOrThrow(_stmt,
						"cooldownProtected")
				val _columnIndexOfProcessedPartsMask: Int = getColumnIndexOrThrow(_stmt,
						"processedPartsMask")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: AutoReplyJobEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpCallEventId: Long
					_tmpCallEventId = _stmt.getLong(_columnIndexOfCallEventId)
					val _tmpDestination: String
					_tmpDestination = _stmt.getText(_columnIndexOfDestination)
					val _tmpMessage: String
					_tmpMessage = _stmt.getText(_columnIndexOfMessage)
					val _tmpStatus: SmsReplyStatus
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfStatus)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfStatus)
					}
					val _tmp_1: SmsReplyStatus? = __databaseConverters.toSmsReplyStatus(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.SmsReplyStatus', but it was NULL.")
					} else {
						_tmpStatus = _tmp_1
					}
					val _tmpTotalParts: Int
					_tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
					val _tmpSuccessfulParts: Int
					_tmpSuccessfulParts = _stmt.getLong(_columnIndexOfSuccessfulParts).toInt()
					val _tmpFailedParts: Int
					_tmpFailedParts = _stmt.getLong(_columnIndexOfFailedParts).toInt()
					val _tmpFailureDetail: String?
					if (_stmt.isNull(_columnIndexOfFailureDetail)) {
						_tmpFailureDetail = null
					} else {
						_tmpFailureDetail = _stmt.getText(_columnIndexOfFailureDetail)
					}
					val _tmpDispatchStartedAt: Long?
					if (_stmt.isNull(_columnIndexOfDispatchStartedAt)) {
						_tmpDispatchStartedAt = null
					} else {
						_tmpDispatchStartedAt = _stmt.getLong(_columnIndexOfDispatchStartedAt)
					}
					val _tmpCooldownProtected: Boolean
					val _tmp_2: Int
					_tmp_2 = _stmt.getLong(_columnIndexOfCooldownProtected).toInt()
					_tmpCooldownProtected = _tmp_2 != 0
					val _tmpProcessedPartsMask: Long
					_tmpProcessedPartsMask = _stmt.getLong(_columnIndexOfProcessedPartsMask)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_result =
							AutoReplyJobEntity(_tmpId, _tmpCallEventId, _tmpDestination, _tmpMessage,
									_tmpStatus, _tmpTotalParts, _tmpSuccessfulParts, _tmpFailedParts,
									_tmpFailureDetail, _tmpDispatchStartedAt, _tmpCooldownProtected,
									_tmpProcessedPartsMask, _tmpCreatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Counts jobs to destination that still reserve its reply cooldown: QUEUED jobs created
	 * strictly after queuedAfterMillis, plus SENDING or SENT jobs, and FAILED jobs flagged
	 * cooldownProtected, whose dispatch start, or creation time when none was recorded, is at or
	 * after afterMillis. FAILED jobs with cooldownProtected 0 and PERMISSION_REQUIRED jobs never
	 * count.
	 */
	public override suspend fun countRecentReplyReservations(
		destination: String,
		afterMillis: Long,
		queuedAfterMillis: Long,
	): Int {
		// Example with afterMillis 5000 and queuedAfterMillis 8000: a QUEUED job created at 9000
		// counts, one created at 8000 does not; a SENT job whose dispatch started at 6000 counts,
		// and a FAILED one with cooldownProtected 0 at 6000 does not.
		val _sql: String = """
        |
        |        SELECT COUNT(*) FROM auto_reply_jobs
        |        WHERE destination = ?
        |          AND (
        |              (status = 'QUEUED' AND createdAt > ?)
        |              OR (
        |                  COALESCE(dispatchStartedAt, createdAt) >= ?
        |                  AND (
        |                      status IN ('SENDING', 'SENT')
        |                      OR (status = 'FAILED' AND cooldownProtected = 1)
        |                  )
        |              )
        |          )
        |        
        """.trimMargin()
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// Parameters follow their order in the SQL, not in the signature:
				// queuedAfterMillis fills the second placeholder and afterMillis the third, so
				// reordering the SQL means reordering these binds.
				_stmt.bindText(_argIndex, destination)
				_argIndex = 2
				_stmt.bindLong(_argIndex, queuedAfterMillis)
				_argIndex = 3
				_stmt.bindLong(_argIndex, afterMillis)
				val _result: Int
				if (_stmt.step()) {
					val _tmp: Int
					_tmp = _stmt.getLong(0).toInt()
					_result = _tmp
				} else {
					_result = 0
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns ids of QUEUED jobs created strictly after queuedAfterMillis, oldest first. A job
	 * created exactly at the cutoff is excluded here and is the one failAllExpiredAutoReplyQueued
	 * with the same cutoff would fail, so the two split the queue with no overlap.
	 */
	public override suspend fun getQueuedAutoReplyJobIds(queuedAfterMillis: Long): List<Long> {
		val _sql: String = """
        |
        |        SELECT id FROM auto_reply_jobs
        |        WHERE status = 'QUEUED' AND createdAt > ?
        |        ORDER BY createdAt ASC
        |        
        """.trimMargin()
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, queuedAfterMillis)
				val _result: MutableList<Long> = mutableListOf()
				while (_stmt.step()) {
					val _item: Long
					_item = _stmt.getLong(0)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns the firewall settings row with id 1, or null before one has been saved.
	 */
	public override suspend fun getFirewallSettings(): FirewallSettingsEntity? {
		val _sql: String = "SELECT * FROM firewall_settings WHERE id = 1 LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRepeatBypassEnabled: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassEnabled")
				val _columnIndexOfRepeatBypassCalls: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassCalls")
				val _columnIndexOfRepeatBypassWindowMinutes: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassWindowMinutes")
				val _columnIndexOfFloodShieldEnabled: Int =
						getColumnIndexOrThrow(_stmt, "floodShieldEnabled")
				val _columnIndexOfFloodThreshold: Int = getColumnIndexOrThrow(_stmt, "floodThreshold")
				val _columnIndexOfFloodWindowMinutes: Int =
						getColumnIndexOrThrow(_stmt, "floodWindowMinutes")
				val _columnIndexOfFloodBlockMinutes: Int =
						getColumnIndexOrThrow(_stmt, "floodBlockMinutes")
				val _result: FirewallSettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpRepeatBypassEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfRepeatBypassEnabled).toInt()
					_tmpRepeatBypassEnabled = _tmp != 0
					val _tmpRepeatBypassCalls: Int
					_tmpRepeatBypassCalls = _stmt.getLong(_columnIndexOfRepeatBypassCalls).toInt()
					val _tmpRepeatBypassWindowMinutes: Int
					_tmpRepeatBypassWindowMinutes =
							_stmt.getLong(_columnIndexOfRepeatBypassWindowMinutes).toInt()
					val _tmpFloodShieldEnabled: Boolean
					val _tmp_1: Int
					_tmp_1 = _stmt.getLong(_columnIndexOfFloodShieldEnabled).toInt()
					_tmpFloodShieldEnabled = _tmp_1 != 0
					val _tmpFloodThreshold: Int
					_tmpFloodThreshold = _stmt.getLong(_columnIndexOfFloodThreshold).toInt()
					val _tmpFloodWindowMinutes: Int
					_tmpFloodWindowMinutes = _stmt.getLong(_columnIndexOfFloodWindowMinutes).toInt()
					val _tmpFloodBlockMinutes: Int
					_tmpFloodBlockMinutes = _stmt.getLong(_columnIndexOfFloodBlockMinutes).toInt()
					_result =
							FirewallSettingsEntity(_tmpId, _tmpRepeatBypassEnabled, _tmpRepeatBypassCalls,
									_tmpRepeatBypassWindowMinutes, _tmpFloodShieldEnabled, _tmpFloodThreshold,
									_tmpFloodWindowMinutes, _tmpFloodBlockMinutes)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits null until the row with id 1 exists, then re-emits after every write to
	 * firewall_settings.
	 */
	public override fun observeFirewallSettings(): Flow<FirewallSettingsEntity?> {
		val _sql: String = "SELECT * FROM firewall_settings WHERE id = 1 LIMIT 1"
		return createFlow(__db, false, arrayOf("firewall_settings")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRepeatBypassEnabled: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassEnabled")
				val _columnIndexOfRepeatBypassCalls: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassCalls")
				val _columnIndexOfRepeatBypassWindowMinutes: Int =
						getColumnIndexOrThrow(_stmt, "repeatBypassWindowMinutes")
				val _columnIndexOfFloodShieldEnabled: Int =
						getColumnIndexOrThrow(_stmt, "floodShieldEnabled")
				val _columnIndexOfFloodThreshold: Int = getColumnIndexOrThrow(_stmt, "floodThreshold")
				val _columnIndexOfFloodWindowMinutes: Int =
						getColumnIndexOrThrow(_stmt, "floodWindowMinutes")
				val _columnIndexOfFloodBlockMinutes: Int =
						getColumnIndexOrThrow(_stmt, "floodBlockMinutes")
				val _result: FirewallSettingsEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpRepeatBypassEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfRepeatBypassEnabled).toInt()
					_tmpRepeatBypassEnabled = _tmp != 0
					val _tmpRepeatBypassCalls: Int
					_tmpRepeatBypassCalls = _stmt.getLong(_columnIndexOfRepeatBypassCalls).toInt()
					val _tmpRepeatBypassWindowMinutes: Int
					_tmpRepeatBypassWindowMinutes =
							_stmt.getLong(_columnIndexOfRepeatBypassWindowMinutes).toInt()
					val _tmpFloodShieldEnabled: Boolean
					val _tmp_1: Int
					_tmp_1 = _stmt.getLong(_columnIndexOfFloodShieldEnabled).toInt()
					_tmpFloodShieldEnabled = _tmp_1 != 0
					val _tmpFloodThreshold: Int
					_tmpFloodThreshold = _stmt.getLong(_columnIndexOfFloodThreshold).toInt()
					val _tmpFloodWindowMinutes: Int
					_tmpFloodWindowMinutes = _stmt.getLong(_columnIndexOfFloodWindowMinutes).toInt()
					val _tmpFloodBlockMinutes: Int
					_tmpFloodBlockMinutes = _stmt.getLong(_columnIndexOfFloodBlockMinutes).toInt()
					_result =
							FirewallSettingsEntity(_tmpId, _tmpRepeatBypassEnabled, _tmpRepeatBypassCalls,
									_tmpRepeatBypassWindowMinutes, _tmpFloodShieldEnabled, _tmpFloodThreshold,
									_tmpFloodWindowMinutes, _tmpFloodBlockMinutes)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits all temporary access entries soonest-expiring first, including already expired ones
	 * until deleteExpiredTemporaryAccesses removes them.
	 */
	public override fun observeTemporaryAccesses(): Flow<List<TemporaryAccessEntity>> {
		val _sql: String = "SELECT * FROM temporary_call_access ORDER BY expiresAt ASC"
		return createFlow(__db, false, arrayOf("temporary_call_access")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<TemporaryAccessEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: TemporaryAccessEntity
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpExpiresAt: Long
					_tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							TemporaryAccessEntity(_tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpExpiresAt, _tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns an entry for the exact number only while expiresAt is strictly greater than
	 * nowMillis.
	 */
	public override suspend fun getActiveTemporaryAccess(
		number: String,
		nowMillis: Long,
	): TemporaryAccessEntity? {
		// At expiresAt equal to nowMillis the entry is already inactive, and
		// deleteExpiredTemporaryAccesses uses <= with the same value, so what this treats as
		// inactive is what that deletes. Example: expiresAt 2000 is active at 1999 and gone at
		// 2000.
		val _sql: String =
				"SELECT * FROM temporary_call_access WHERE normalizedNumber = ? AND expiresAt > ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, number)
				_argIndex = 2
				_stmt.bindLong(_argIndex, nowMillis)
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: TemporaryAccessEntity?
				if (_stmt.step()) {
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpExpiresAt: Long
					_tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_result =
							TemporaryAccessEntity(_tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpExpiresAt, _tmpCreatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Emits all temporary blocks soonest-expiring first, expired ones included until
	 * deleteExpiredTemporaryBlocks runs.
	 */
	public override fun observeTemporaryBlocks(): Flow<List<TemporaryBlockEntity>> {
		val _sql: String = "SELECT * FROM temporary_call_blocks ORDER BY expiresAt ASC"
		return createFlow(__db, false, arrayOf("temporary_call_blocks")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<TemporaryBlockEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: TemporaryBlockEntity
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpSource: TemporaryBlockSource
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfSource)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfSource)
					}
					val _tmp_1: TemporaryBlockSource? =
							__databaseConverters.toTemporaryBlockSource(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.TemporaryBlockSource', but it was NULL.")
					} else {
						_tmpSource = _tmp_1
					}
					val _tmpExpiresAt: Long
					_tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							TemporaryBlockEntity(_tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpSource, _tmpExpiresAt, _tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Same strict expiresAt > nowMillis rule as getActiveTemporaryAccess, matching
	 * deleteExpiredTemporaryBlocks' <= cutoff.
	 */
	public override suspend fun getActiveTemporaryBlock(
		number: String,
		nowMillis: Long,
	): TemporaryBlockEntity? {
		val _sql: String =
				"SELECT * FROM temporary_call_blocks WHERE normalizedNumber = ? AND expiresAt > ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, number)
				_argIndex = 2
				_stmt.bindLong(_argIndex, nowMillis)
				val _columnIndexOfNormalizedNumber: Int = getColumnIndexOrThrow(_stmt,
						"normalizedNumber")
				val _columnIndexOfDisplayNumber: Int = getColumnIndexOrThrow(_stmt,
						"displayNumber")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: TemporaryBlockEntity?
				if (_stmt.step()) {
					val _tmpNormalizedNumber: String
					_tmpNormalizedNumber = _stmt.getText(_columnIndexOfNormalizedNumber)
					val _tmpDisplayNumber: String
					_tmpDisplayNumber = _stmt.getText(_columnIndexOfDisplayNumber)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpSource: TemporaryBlockSource
					val _tmp: String?
					if (_stmt.isNull(_columnIndexOfSource)) {
						_tmp = null
					} else {
						_tmp = _stmt.getText(_columnIndexOfSource)
					}
					val _tmp_1: TemporaryBlockSource? =
							__databaseConverters.toTemporaryBlockSource(_tmp)
					if (_tmp_1 == null) {
						error("Expected NON-NULL 'com.fenleren.callgate.domain.TemporaryBlockSource', but it was NULL.")
					} else {
						_tmpSource = _tmp_1
					}
					val _tmpExpiresAt: Long
					_tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_result =
							TemporaryBlockEntity(_tmpNormalizedNumber, _tmpDisplayNumber, _tmpLabel,
									_tmpSource, _tmpExpiresAt, _tmpCreatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Orders longest prefix first, then by label ignoring ASCII case, the same precedence
	 * findMatchingPrefixBlock applies.
	 */
	public override fun observePrefixBlockRules(): Flow<List<PrefixBlockRuleEntity>> {
		val _sql: String =
				"SELECT * FROM prefix_block_rules ORDER BY LENGTH(prefix) DESC, label COLLATE NOCASE ASC"
		return createFlow(__db, false, arrayOf("prefix_block_rules")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfPrefix: Int = getColumnIndexOrThrow(_stmt, "prefix")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: MutableList<PrefixBlockRuleEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: PrefixBlockRuleEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpPrefix: String
					_tmpPrefix = _stmt.getText(_columnIndexOfPrefix)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp != 0
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_item =
							PrefixBlockRuleEntity(_tmpId, _tmpPrefix, _tmpLabel, _tmpEnabled,
									_tmpCreatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Finds the enabled rule with the longest prefix that the number starts with, or null.
	 */
	public override suspend fun findMatchingPrefixBlock(number: String): PrefixBlockRuleEntity? {
		// The number goes on the left of LIKE and prefix || '%' on the right, so a rule matches
		// when the number begins with its prefix. SQLite's LIKE ignores ASCII case, and any % or _
		// stored in a prefix acts as a wildcard. Example: with prefixes 123 and 12345, the number
		// 1234567 matches both and 12345 wins because LENGTH sorts it first.
		val _sql: String =
				"SELECT * FROM prefix_block_rules WHERE enabled = 1 AND ? LIKE prefix || '%' ORDER BY LENGTH(prefix) DESC LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, number)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfPrefix: Int = getColumnIndexOrThrow(_stmt, "prefix")
				val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
				val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _result: PrefixBlockRuleEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpPrefix: String
					_tmpPrefix = _stmt.getText(_columnIndexOfPrefix)
					val _tmpLabel: String
					_tmpLabel = _stmt.getText(_columnIndexOfLabel)
					val _tmpEnabled: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
					_tmpEnabled = _tmp != 0
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					_result =
							PrefixBlockRuleEntity(_tmpId, _tmpPrefix, _tmpLabel, _tmpEnabled,
									_tmpCreatedAt)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Deletes the rule with this id; an unknown id changes nothing and raises no error.
	 */
	public override suspend fun deleteRule(id: Long): Unit = performSuspending(__db, false, true) {
			_connection ->
		val _sql: String = "DELETE FROM call_rules WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Appends suffix to the event's existing note with SQL string concatenation, so repeated calls
	 * accumulate, for example note "a" then suffixes "b" and "c" give "abc". No separator is
	 * added; an unknown eventId updates nothing.
	 */
	public override suspend fun appendEventNote(eventId: Long, suffix: String): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE call_events SET note = note || ? WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, suffix)
			_argIndex = 2
			_stmt.bindLong(_argIndex, eventId)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes every event, which changes what countRecentCalls counts from then on.
	 */
	public override suspend fun clearEvents(): Unit = performSuspending(__db, false, true) {
			_connection ->
		val _sql: String = "DELETE FROM call_events"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Claims a QUEUED job for sending and returns 1, or 0 if the job is missing or no longer
	 * QUEUED. Because the status test is inside the UPDATE, only the first of two racing callers
	 * changes the row; the other gets 0 and must not send.
	 */
	public override suspend fun tryMarkAutoReplySending(
		id: Long,
		totalParts: Int,
		dispatchStartedAt: Long,
	): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'SENDING',
        |            totalParts = ?,
        |            successfulParts = 0,
        |            failedParts = 0,
        |            failureDetail = NULL,
        |            dispatchStartedAt = ?,
        |            cooldownProtected = 0,
        |            processedPartsMask = 0
        |        WHERE id = ? AND status = 'QUEUED'
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, totalParts.toLong())
			_argIndex = 2
			_stmt.bindLong(_argIndex, dispatchStartedAt)
			_argIndex = 3
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			// The returned value is the number of rows this UPDATE changed, read back on the same
			// connection before it is released.
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves a QUEUED or SENDING job to PERMISSION_REQUIRED and returns 1, or 0 if it had already
	 * reached another status. Such jobs no longer count in countRecentReplyReservations.
	 */
	public override suspend fun markAutoReplyPermissionRequired(id: Long, detail: String): Int =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'PERMISSION_REQUIRED',
        |            failureDetail = ?,
        |            cooldownProtected = 0
        |        WHERE id = ? AND status IN ('QUEUED', 'SENDING')
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves a QUEUED or SENDING job to FAILED with cooldownProtected 0, which takes it out of
	 * countRecentReplyReservations so the destination can be replied to again; returns 1 if
	 * changed, else 0.
	 */
	public override suspend fun markAutoReplyFailed(id: Long, detail: String): Int =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 0
        |        WHERE id = ? AND status IN ('QUEUED', 'SENDING')
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Fails one job only if it is still QUEUED and was created at or before queuedCutoff; returns
	 * 0 for a job that was claimed, finished or is still within the cutoff.
	 */
	public override suspend fun failExpiredAutoReplyQueued(
		id: Long,
		queuedCutoff: Long,
		detail: String,
	): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 0
        |        WHERE id = ?
        |          AND status = 'QUEUED'
        |          AND createdAt <= ?
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_argIndex = 3
			_stmt.bindLong(_argIndex, queuedCutoff)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Fails every QUEUED job created at or before queuedCutoff and returns how many changed. With
	 * cutoff 1000, jobs created at 900 and 1000 fail and one at 1001 stays queued.
	 */
	public override suspend fun failAllExpiredAutoReplyQueued(queuedCutoff: Long, detail: String):
			Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 0
        |        WHERE status = 'QUEUED'
        |          AND createdAt <= ?
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, queuedCutoff)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves a SENDING job to FAILED but keeps cooldownProtected 1, so it still counts in
	 * countRecentReplyReservations while its dispatch time is inside the window; returns 0 if the
	 * job is not SENDING.
	 */
	public override suspend fun markAutoReplyUncertain(id: Long, detail: String): Int =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 1
        |        WHERE id = ? AND status = 'SENDING'
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Fails one SENDING job whose dispatch began at or before leaseCutoff, or that has no dispatch
	 * time, and keeps it cooldown-protected; returns 0 for a job that is still inside its lease or
	 * not SENDING.
	 */
	public override suspend fun failExpiredAutoReplySending(
		id: Long,
		leaseCutoff: Long,
		detail: String,
	): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 1
        |        WHERE id = ?
        |          AND status = 'SENDING'
        |          AND (dispatchStartedAt IS NULL OR dispatchStartedAt <= ?)
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_argIndex = 3
			_stmt.bindLong(_argIndex, leaseCutoff)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Fails every SENDING job past leaseCutoff, or with no dispatch time, keeping each
	 * cooldown-protected, and returns how many rows changed.
	 */
	public override suspend fun failAllExpiredAutoReplySending(leaseCutoff: Long, detail: String):
			Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET status = 'FAILED',
        |            failureDetail = ?,
        |            cooldownProtected = 1
        |        WHERE status = 'SENDING'
        |          AND (dispatchStartedAt IS NULL OR dispatchStartedAt <= ?)
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, detail)
			_argIndex = 2
			_stmt.bindLong(_argIndex, leaseCutoff)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Records the outcome of one message part in a single UPDATE and returns 1, or 0 when the
	 * report is rejected: job not SENDING, index negative or not below the effective part count,
	 * part already recorded, or all parts already counted. The effective count is totalParts, or 1
	 * when totalParts is 0 or less.
	 */
	public override suspend fun recordAutoReplyPartResultAtomically(
		id: Long,
		partIndex: Int,
		successful: Boolean,
		errorDetail: String?,
	): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
        |
        |        UPDATE auto_reply_jobs
        |        SET successfulParts = successfulParts + CASE WHEN ? = 1 THEN 1 ELSE 0 END,
        |            failedParts = failedParts + CASE WHEN ? = 1 THEN 0 ELSE 1 END,
        |            processedPartsMask = processedPartsMask | (1 << ?),
        |            failureDetail = CASE
        |                WHEN ? = 1 THEN failureDetail
        |                ELSE COALESCE(failureDetail, ?)
        |            END,
        |            cooldownProtected = CASE
        |                WHEN successfulParts + failedParts + 1 <
        |                     CASE WHEN totalParts > 0 THEN totalParts ELSE 1 END
        |                    THEN cooldownProtected
        |                WHEN failedParts + CASE WHEN ? = 1 THEN 0 ELSE 1 END > 0
        |                     AND successfulParts + CASE WHEN ? = 1 THEN 1 ELSE 0 END > 0
        |                    THEN 1
        |                ELSE 0
        |            END,
        |            status = CASE
        |                WHEN successfulParts + failedParts + 1 <
        |                     CASE WHEN totalParts > 0 THEN totalParts ELSE 1 END
        |                    THEN 'SENDING'
        |                WHEN failedParts + CASE WHEN ? = 1 THEN 0 ELSE 1 END > 0
        |                    THEN 'FAILED'
        |                ELSE 'SENT'
        |            END
        |        WHERE id = ?
        |          AND status = 'SENDING'
        |          AND ? >= 0
        |          AND ? < CASE WHEN totalParts > 0 THEN totalParts ELSE 1 END
        |          AND (processedPartsMask & (1 << ?)) = 0
        |          AND successfulParts + failedParts <
        |              CASE WHEN totalParts > 0 THEN totalParts ELSE 1 END
        |        
        """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			// The successful flag fills placeholders 1, 2, 4, 6, 7 and 8, partIndex fills 3, 10,
			// 11 and 12, errorDetail fills 5 and id fills 9; this order must track the SQL text.
			var _argIndex: Int = 1
			val _tmp: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp.toLong())
			_argIndex = 2
			val _tmp_1: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_1.toLong())
			_argIndex = 3
			_stmt.bindLong(_argIndex, partIndex.toLong())
			_argIndex = 4
			val _tmp_2: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_2.toLong())
			_argIndex = 5
			// A null errorDetail binds NULL, which COALESCE then leaves as the existing
			// failureDetail, NULL included.
			if (errorDetail == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindText(_argIndex, errorDetail)
			}
			_argIndex = 6
			val _tmp_3: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_3.toLong())
			_argIndex = 7
			val _tmp_4: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_4.toLong())
			_argIndex = 8
			val _tmp_5: Int = if (successful) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_5.toLong())
			_argIndex = 9
			_stmt.bindLong(_argIndex, id)
			_argIndex = 10
			_stmt.bindLong(_argIndex, partIndex.toLong())
			_argIndex = 11
			_stmt.bindLong(_argIndex, partIndex.toLong())
			_argIndex = 12
			_stmt.bindLong(_argIndex, partIndex.toLong())
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes every auto-reply job, which also clears all cooldown reservations counted by
	 * countRecentReplyReservations.
	 */
	public override suspend fun clearAutoReplyJobs(): Unit = performSuspending(__db, false, true) {
			_connection ->
		val _sql: String = "DELETE FROM auto_reply_jobs"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes the temporary access entry for the exact normalized number, if any, whether or not
	 * it had expired.
	 */
	public override suspend fun deleteTemporaryAccess(number: String): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM temporary_call_access WHERE normalizedNumber = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, number)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes entries whose expiresAt is at or before nowMillis, the same entries
	 * getActiveTemporaryAccess already treats as inactive.
	 */
	public override suspend fun deleteExpiredTemporaryAccesses(nowMillis: Long): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM temporary_call_access WHERE expiresAt <= ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, nowMillis)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes the temporary block for the exact normalized number, if any.
	 */
	public override suspend fun deleteTemporaryBlock(number: String): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM temporary_call_blocks WHERE normalizedNumber = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, number)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes blocks whose expiresAt is at or before nowMillis, matching getActiveTemporaryBlock's
	 * strict greater-than test.
	 */
	public override suspend fun deleteExpiredTemporaryBlocks(nowMillis: Long): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM temporary_call_blocks WHERE expiresAt <= ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, nowMillis)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes the prefix rule with this id; an unknown id changes nothing.
	 */
	public override suspend fun deletePrefixBlockRule(id: Long): Unit =
			performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM prefix_block_rules WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Reports no converters that must be supplied from outside, since this class builds its own
	 * DatabaseConverters instance.
	 */
	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
