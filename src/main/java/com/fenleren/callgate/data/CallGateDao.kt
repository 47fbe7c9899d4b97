/*
 * Room data-access interface over the app's SQLite tables: call rules, prefix blocks, call events,
 * profiles, single-row settings tables, temporary block and allow lists, and a queue of auto-reply
 * jobs. Observe methods return Flows that Room re-queries and re-emits whenever the table changes,
 * while suspend methods are one-shot reads and writes. Auto-reply jobs move between the status
 * strings 'queued', 'sending', 'uncertain' and 'failed_retryable' only through conditional
 * UPDATEs. Each of those returns the number of rows changed, so a caller can tell whether its
 * transition actually happened.
 */
package com.fenleren.callgate.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.fenleren.callgate.domain.ProfileId
import kotlinx.coroutines.flow.Flow

@Dao
interface CallGateDao {
    @Query("SELECT * FROM rules ORDER BY updated_at DESC")
    fun observeRules(): Flow<List<CallRuleEntity>>

    @Query("SELECT * FROM firewall_prefix_rules ORDER BY updated_at DESC")
    fun observePrefixBlockRules(): Flow<List<PrefixBlockRuleEntity>>

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one; the returned Long
     * is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePrefixBlockRule(rule: PrefixBlockRuleEntity): Long

    /**
     * A rule matches when the number starts with its prefix, e.g. prefix "+4470" matches
     * "+447012345". A '%' or '_' inside a stored prefix acts as a LIKE wildcard. When several
     * rules match, the most recently updated one wins, not the longest prefix.
     */
    @Query("SELECT * FROM firewall_prefix_rules WHERE enabled = 1 AND :number LIKE prefix || '%' ORDER BY updated_at DESC LIMIT 1")
    suspend fun findMatchingPrefixBlock(number: String): PrefixBlockRuleEntity?

    @Query("DELETE FROM firewall_prefix_rules WHERE id = :id")
    suspend fun deletePrefixBlockRule(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRule(rule: CallRuleEntity): Long

    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteRule(id: Long)

    /**
     * Uses the default ABORT strategy, so a primary-key conflict throws instead of replacing the
     * row.
     */
    @Insert
    suspend fun insertEvent(event: CallEventEntity): Long

    /**
     * The lower bound is inclusive: an event decided exactly at afterMillis is counted.
     */
    @Query("SELECT COUNT(*) FROM call_events WHERE normalized_number = :number AND decided_at >= :afterMillis")
    suspend fun countRecentCalls(number: String, afterMillis: Long): Int

    @Query("SELECT * FROM call_events ORDER BY decided_at DESC LIMIT :limit")
    fun observeEvents(limit: Int = 100): Flow<List<CallEventEntity>>

    /**
     * SQLite concatenation with NULL gives NULL, so a null summary stays null. An unknown eventId
     * updates nothing.
     */
    @Query("UPDATE call_events SET rule_match_summary = rule_match_summary || :suffix WHERE id = :eventId")
    suspend fun appendEventNote(
        eventId: Long,
        suffix: String,
    )

    /**
     * There is no ORDER BY, so if several enabled rules share a number, which one is returned is
     * unspecified.
     */
    @Query("SELECT * FROM rules WHERE enabled = 1 AND normalized_number = :number LIMIT 1")
    suspend fun findEnabledRule(number: String): CallRuleEntity?

    @Query("SELECT * FROM profile_table ORDER BY priority DESC")
    fun observeProfiles(): Flow<List<CallProfileEntity>>

    /**
     * Unlike observeProfiles, rows come back in no defined order.
     */
    @Query("SELECT * FROM profile_table")
    suspend fun getProfiles(): List<CallProfileEntity>

    @Query("SELECT * FROM profile_table WHERE profile_id = :profileId LIMIT 1")
    suspend fun getProfile(profileId: ProfileId): CallProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProfile(profile: CallProfileEntity)

    /**
     * Emits null until a row with id 0 has been saved.
     */
    @Query("SELECT * FROM settings WHERE id = 0 LIMIT 1")
    fun observeSettings(): Flow<CallSettingsEntity?>

    @Query("SELECT * FROM settings WHERE id = 0 LIMIT 1")
    suspend fun getSettings(): CallSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(settings: CallSettingsEntity)

    @Query("SELECT * FROM firewall_settings WHERE id = 0 LIMIT 1")
    fun observeFirewallSettings(): Flow<FirewallSettingsEntity?>

    @Query("SELECT * FROM firewall_settings WHERE id = 0 LIMIT 1")
    suspend fun getFirewallSettings(): FirewallSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFirewallSettings(settings: FirewallSettingsEntity)

    /**
     * Uses <= while getActiveTemporaryBlock uses >, so a block expiring exactly at nowMillis
     * counts as expired in both. The temporary_allow queries below follow the same split.
     */
    @Query("DELETE FROM temporary_blocks WHERE expires_at <= :nowMillis")
    suspend fun deleteExpiredTemporaryBlocks(nowMillis: Long)

    @Query("DELETE FROM temporary_blocks WHERE normalized_number = :number")
    suspend fun deleteTemporaryBlock(number: String)

    @Query("SELECT * FROM temporary_blocks ORDER BY expires_at ASC")
    fun observeTemporaryBlocks(): Flow<List<TemporaryBlockEntity>>

    /**
     * Returns null once expires_at is at or before nowMillis, even if the row has not yet been
     * deleted.
     */
    @Query("SELECT * FROM temporary_blocks WHERE normalized_number = :number AND expires_at > :nowMillis LIMIT 1")
    suspend fun getActiveTemporaryBlock(number: String, nowMillis: Long): TemporaryBlockEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTemporaryBlock(block: TemporaryBlockEntity)

    @Query("DELETE FROM temporary_allow WHERE expires_at <= :nowMillis")
    suspend fun deleteExpiredTemporaryAccesses(nowMillis: Long)

    @Query("DELETE FROM temporary_allow WHERE normalized_number = :number")
    suspend fun deleteTemporaryAccess(number: String)

    @Query("SELECT * FROM temporary_allow ORDER BY expires_at ASC")
    fun observeTemporaryAccesses(): Flow<List<TemporaryAccessEntity>>

    @Query("SELECT * FROM temporary_allow WHERE normalized_number = :number AND expires_at > :nowMillis LIMIT 1")
    suspend fun getActiveTemporaryAccess(number: String, nowMillis: Long): TemporaryAccessEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTemporaryAccess(access: TemporaryAccessEntity)

    /**
     * Newest first, 100 rows unless a limit is given.
     */
    @Query("SELECT * FROM auto_reply_jobs ORDER BY created_at DESC LIMIT :limit")
    fun observeAutoReplyJobs(limit: Int = 100): Flow<List<AutoReplyJobEntity>>

    @Query("SELECT * FROM auto_reply_jobs WHERE id = :id LIMIT 1")
    suspend fun getAutoReplyJob(id: Long): AutoReplyJobEntity?

    @Insert
    suspend fun insertAutoReplyJob(job: AutoReplyJobEntity): Long

    // Expires stale queued jobs first, then inserts only if no recent reservation exists; null when skipped.
    @Transaction
    suspend fun insertAutoReplyJobUnlessRecent(
        job: AutoReplyJobEntity,
        afterMillis: Long,
        queuedAfterMillis: Long,
        staleQueueDetail: String,
    ): Long? {
        // Stale queued jobs, those created before queuedAfterMillis, become failed_retryable
        // first. Running this, the count and the insert in one Room transaction keeps another
        // writer from inserting between the check and the insert.
        failAllExpiredAutoReplyQueued(queuedAfterMillis, staleQueueDetail)
        // Example: with a 'sending' job for the same destination created after afterMillis, the
        // count is 1, so nothing is inserted and null is returned.
        if (countRecentReplyReservations(job.destination, afterMillis, queuedAfterMillis) > 0) return null
        return insertAutoReplyJob(job)
    }

    /**
     * Acts as the claim step. It returns 1 only if the job was 'queued' or 'failed_retryable', so
     * two concurrent dispatchers cannot both get 1 for the same id. lease_expires_at holds the
     * dispatch start time that the expired-sending sweeps compare against. totalParts is not used
     * by the query.
     */
    @Query("UPDATE auto_reply_jobs SET status = 'sending', lease_expires_at = :dispatchStartedAt WHERE id = :id AND status IN ('queued', 'failed_retryable')")
    suspend fun tryMarkAutoReplySending(id: Long, @Suppress("UNUSED_PARAMETER") totalParts: Int, dispatchStartedAt: Long): Int

    @Query(
        """
        SELECT id FROM auto_reply_jobs
        WHERE status = 'queued' AND created_at >= :queuedAfterMillis
        """,
    )
    /**
     * Uses the same cutoff as the stale-queue sweep: jobs created at or after queuedAfterMillis
     * are listed, and older ones are the ones failed.
     */
    suspend fun getQueuedAutoReplyJobIds(queuedAfterMillis: Long): List<Long>

    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE id = :id AND status IN ('queued', 'failed_retryable')")
    suspend fun markAutoReplyPermissionRequired(id: Long, detail: String): Int

    /**
     * Counts jobs that still reserve a reply slot. Example: with afterMillis 1000 and
     * queuedAfterMillis 5000, a 'sending' job created at 3000 counts, while a 'queued' job created
     * at 3000 does not. A 'failed_retryable' job never counts.
     */
    @Query("SELECT COUNT(*) FROM auto_reply_jobs WHERE destination = :destination AND created_at >= :afterMillis AND status IN ('queued', 'sending', 'uncertain') AND (status != 'queued' OR created_at >= :queuedAfterMillis)")
    suspend fun countRecentReplyReservations(destination: String, afterMillis: Long, queuedAfterMillis: Long): Int

    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE status = 'queued' AND created_at < :queuedCutoff")
    suspend fun failAllExpiredAutoReplyQueued(queuedCutoff: Long, detail: String): Int

    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE status = 'queued' AND id = :id AND created_at < :queuedCutoff")
    suspend fun failExpiredAutoReplyQueued(id: Long, queuedCutoff: Long, detail: String): Int

    /**
     * Applies only to a job that is still 'sending'. It keeps lease_expires_at, so the
     * expired-sending sweeps no longer see the job once it is 'uncertain'.
     */
    @Query("UPDATE auto_reply_jobs SET status = 'uncertain', error_detail = :detail WHERE id = :id AND status = 'sending'")
    suspend fun markAutoReplyUncertain(id: Long, detail: String): Int

    /**
     * Any 'sending' job whose dispatch start is older than leaseCutoff is returned to
     * 'failed_retryable' with its lease cleared.
     */
    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE status = 'sending' AND lease_expires_at < :leaseCutoff")
    suspend fun failAllExpiredAutoReplySending(leaseCutoff: Long, detail: String): Int

    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE status = 'sending' AND id = :id AND lease_expires_at < :leaseCutoff")
    suspend fun failExpiredAutoReplySending(id: Long, leaseCutoff: Long, detail: String): Int

    /**
     * A successful part leaves status and error_detail unchanged. A failed part moves the job to
     * 'failed_retryable' with errorDetail. Once one part has failed the job is no longer
     * 'sending', so later results return 0. partIndex is not used by the query.
     */
    @Query("UPDATE auto_reply_jobs SET status = CASE WHEN :successful THEN status ELSE 'failed_retryable' END, error_detail = CASE WHEN :successful THEN error_detail ELSE :errorDetail END WHERE id = :id AND status = 'sending'")
    suspend fun recordAutoReplyPartResultAtomically(
        id: Long,
        @Suppress("UNUSED_PARAMETER") partIndex: Int,
        successful: Boolean,
        errorDetail: String?,
    ): Int

    @Query("DELETE FROM auto_reply_jobs")
    suspend fun clearAutoReplyJobs()

    /**
     * Applies only while the job is 'sending'. It returns 0 if a sweep or a part result already
     * moved the job.
     */
    @Query("UPDATE auto_reply_jobs SET status = 'failed_retryable', error_detail = :detail, lease_expires_at = 0 WHERE id = :id AND status = 'sending'")
    suspend fun markAutoReplyFailed(id: Long, detail: String): Int

    @Query("SELECT * FROM auto_reply_settings WHERE id = 0 LIMIT 1")
    fun observeAutoReplySettings(): Flow<AutoReplySettingsEntity?>

    @Query("SELECT * FROM auto_reply_settings WHERE id = 0 LIMIT 1")
    suspend fun getAutoReplySettings(): AutoReplySettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAutoReplySettings(settings: AutoReplySettingsEntity)

    @Query("DELETE FROM call_events")
    suspend fun clearEvents()
}
