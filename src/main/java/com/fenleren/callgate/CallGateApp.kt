/*
 * Serves as the process-wide holder for the Room database, the repository built on it and three
 * stores, each created lazily on first access. Soft Reply SMS work is handed to
 * SoftReplySmsScheduler from coroutines in one application scope. Every scheduler call runs inside
 * a retry loop that waits with a capped exponential backoff until the call succeeds or its
 * coroutine is cancelled. Startup must seed defaults and await recovery before it re-enqueues
 * queued jobs. The companion's migrations step the schema from version 1 to 6 and backfill rows
 * the new columns depend on.
 */
package com.fenleren.callgate

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fenleren.callgate.data.CallGateDatabase
import com.fenleren.callgate.data.CallGateRepository
import com.fenleren.callgate.data.CallScreenBackgroundStore
import com.fenleren.callgate.data.ContactPhotoStore
import com.fenleren.callgate.service.SoftReplySmsScheduler
import com.fenleren.callgate.ui.AppearanceStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallGateApp : Application() {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Dispatchers.IO
     * carries the database and scheduler calls. Nothing here cancels the scope, so a retry loop
     * started in it keeps going until its operation succeeds.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The default lazy is synchronized, so concurrent first accesses still build one database. The
     * migrations must form an unbroken 1→6 chain, because Room fails to open an older database
     * when it has no path to the current version.
     */
    val database: CallGateDatabase by lazy {
        Room.databaseBuilder(
            context = this,
            klass = CallGateDatabase::class.java,
            name = "callgate.db",
        ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6).build()
    }

    /**
     * The first access also opens the database, because the repository is given a DAO from it.
     */
    val repository: CallGateRepository by lazy {
        CallGateRepository(database.callGateDao())
    }

    /**
     * Each store receives the Application itself as its Context.
     */
    val appearanceStore: AppearanceStore by lazy {
        AppearanceStore(this)
    }

    val contactPhotoStore: ContactPhotoStore by lazy {
        ContactPhotoStore(this)
    }

    val callScreenBackgroundStore: CallScreenBackgroundStore by lazy {
        CallScreenBackgroundStore(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Seed defaults first, then recover and re-enqueue queued Soft Reply jobs.
        applicationScope.launch {
            // The whole bootstrap sequence sits inside one retry, so a failure in any step reruns
            // it from ensureDefaults; every step must therefore be harmless to repeat.
            retrySoftReplyOperation("bootstrap queued Soft Reply recovery") {
                repository.ensureDefaults()
                // The recovery job is awaited before any queued job is enqueued, so recovery runs
                // ahead of the jobs it may affect.
                SoftReplySmsScheduler.enqueueRecoveryAndAwait(this@CallGateApp)
                // Each queued id goes through its own retry loop in turn within this single
                // coroutine, so the next id is enqueued only after the previous one succeeds.
                repository.getQueuedAutoReplyJobIds().forEach { jobId ->
                    enqueueSoftReplyWithRetry(jobId)
                }
            }
        }
    }

    fun scheduleSoftReply(jobId: Long) {
        // Ids of 0 or below are dropped without a log; SQLite AUTOINCREMENT ids start at 1, so a
        // real job never has such an id.
        if (jobId <= 0) return
        // Launching lets callers return at once while the enqueue, with its retries, runs on the
        // application scope.
        applicationScope.launch {
            enqueueSoftReplyWithRetry(jobId)
        }
    }

    /**
     * Hands the sent result of one SMS part to the scheduler, retrying until it is enqueued.
     */
    fun scheduleSoftReplyResult(jobId: Long, partIndex: Int, successful: Boolean, detail: String?) {
        // Calls with an index outside 0..62 are ignored without a log; for example, partIndex 63
        // or -1 returns here before anything is launched.
        if (jobId <= 0 || partIndex !in 0..62) return
        applicationScope.launch {
            retrySoftReplyOperation(
                "enqueue Soft Reply result job=$jobId part=$partIndex",
            ) {
                SoftReplySmsScheduler.enqueueResultAndAwait(
                    context = this@CallGateApp,
                    jobId = jobId,
                    partIndex = partIndex,
                    successful = successful,
                    detail = detail,
                )
            }
        }
    }

    /**
     * Suspends until the scheduler has accepted the job or the calling coroutine is cancelled.
     * Both onCreate and scheduleSoftReply reach the scheduler through this method.
     */
    internal suspend fun enqueueSoftReplyWithRetry(jobId: Long) {
        retrySoftReplyOperation("enqueue Soft Reply job=$jobId") {
            SoftReplySmsScheduler.enqueueAndAwait(this@CallGateApp, jobId)
        }
    }

    /**
     * Runs the operation until it succeeds or the coroutine is no longer active, waiting with a
     * capped exponential backoff after each failure.
     */
    private suspend fun retrySoftReplyOperation(
        description: String,
        operation: suspend () -> Unit,
    ) {
        // Counts consecutive failed attempts; this count alone sets the next wait, and it is never
        // reset because the method returns on the first success.
        var failures = 0
        // A cancellation during delay already ends the loop by throwing; this check also stops it
        // when the job was cancelled while the operation was running.
        while (coroutineContext.isActive) {
            try {
                operation()
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += 1
                // The first failure waits 250 ms, the third 1000 ms, and the eighth or any later
                // failure waits 30000 ms.
                val delayMs = retryDelayMillis(failures)
                Log.w(TAG, "Could not $description; retrying in ${delayMs}ms", error)
                delay(delayMs)
            }
        }
    }

    private fun retryDelayMillis(failureCount: Int): Long {
        // The shift for failure n is n−1, clamped to 0..7. For example, n=5 gives 250 shl 4 = 4000
        // ms and n=8 gives 250 shl 7 = 32000, which is capped to 30000. The clamp keeps large
        // failure counts from shifting the base past the range of Long.
        val shift = (failureCount - 1).coerceIn(0, 7)
        return (SOFT_REPLY_RETRY_BASE_MILLIS shl shift).coerceAtMost(SOFT_REPLY_RETRY_MAX_MILLIS)
    }

    private companion object {
        const val TAG: String = "CallGateApp"
        /**
         * This is the base delay in milliseconds; shifting it left doubles it for each consecutive
         * failure.
         */
        const val SOFT_REPLY_RETRY_BASE_MILLIS: Long = 250
        const val SOFT_REPLY_RETRY_MAX_MILLIS: Long = 30_000

        /**
         * Version 1→2 adds the single-row auto-reply settings table and the jobs table. Room
         * checks the migrated schema against its entities, so these column types, nullability and
         * index names must match them exactly.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `auto_reply_settings` (
                        `id` INTEGER NOT NULL,
                        `softRejectSmsEnabled` INTEGER NOT NULL,
                        `message` TEXT NOT NULL,
                        `cooldownHours` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // INSERT OR IGNORE seeds row id 1 with the SMS off and a 24-hour cooldown, and it
                // leaves a row that already exists untouched.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO `auto_reply_settings`
                        (`id`, `softRejectSmsEnabled`, `message`, `cooldownHours`)
                    VALUES
                        (1, 0, 'Nu ai acces la apeluri cu Sorin. Daca este o greseala, scrie pe WhatsApp sau NextChat.', 24)
                    """.trimIndent()
                )
                // failureDetail is the only nullable column; the part counters and status are
                // required from the moment a job is created.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `auto_reply_jobs` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `callEventId` INTEGER NOT NULL,
                        `destination` TEXT NOT NULL,
                        `message` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `totalParts` INTEGER NOT NULL,
                        `successfulParts` INTEGER NOT NULL,
                        `failedParts` INTEGER NOT NULL,
                        `failureDetail` TEXT,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Three separate single-column indexes serve lookups by destination, by creation
                // time and by call event.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_destination` ON `auto_reply_jobs` (`destination`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_createdAt` ON `auto_reply_jobs` (`createdAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_auto_reply_jobs_callEventId` ON `auto_reply_jobs` (`callEventId`)")
            }
        }

        /**
         * Version 2→3 adds profile columns to call_settings and creates the profile table. The
         * defaults on the new NOT NULL columns are what let ALTER TABLE fill existing rows.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `call_settings` ADD COLUMN `activeProfile` TEXT NOT NULL DEFAULT 'NORMAL'")
                db.execSQL("ALTER TABLE `call_settings` ADD COLUMN `automaticProfilesEnabled` INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `call_profiles` (
                        `profileId` TEXT NOT NULL,
                        `displayName` TEXT NOT NULL,
                        `trustedAction` TEXT NOT NULL,
                        `allowedAction` TEXT NOT NULL,
                        `unknownAction` TEXT NOT NULL,
                        `privateAction` TEXT NOT NULL,
                        `scheduleEnabled` INTEGER NOT NULL,
                        `scheduleStartMinutes` INTEGER NOT NULL,
                        `scheduleEndMinutes` INTEGER NOT NULL,
                        `scheduleDaysMask` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`profileId`)
                    )
                    """.trimIndent()
                )
                // Seeds the NORMAL profile, carrying over unknownAction from settings row 1; if
                // that row is missing, the SELECT yields nothing and no profile is inserted.
                // strftime('%s') gives seconds, so multiplying by 1000 stores epoch milliseconds,
                // like the other timestamps.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO `call_profiles`
                        (`profileId`, `displayName`, `trustedAction`, `allowedAction`, `unknownAction`, `privateAction`,
                         `scheduleEnabled`, `scheduleStartMinutes`, `scheduleEndMinutes`, `scheduleDaysMask`, `updatedAt`)
                    SELECT 'NORMAL', 'Normal', 'ALLOW', 'ALLOW', `unknownAction`, 'REJECT',
                           0, 0, 0, 0, CAST(strftime('%s','now') AS INTEGER) * 1000
                    FROM `call_settings`
                    WHERE `id` = 1
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 3→4 adds the firewall settings row, the temporary allow and block lists, the
         * prefix rules and an index on the existing call_events table.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `firewall_settings` (
                        `id` INTEGER NOT NULL,
                        `repeatBypassEnabled` INTEGER NOT NULL,
                        `repeatBypassCalls` INTEGER NOT NULL,
                        `repeatBypassWindowMinutes` INTEGER NOT NULL,
                        `floodShieldEnabled` INTEGER NOT NULL,
                        `floodThreshold` INTEGER NOT NULL,
                        `floodWindowMinutes` INTEGER NOT NULL,
                        `floodBlockMinutes` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Seeds firewall row id 1 with repeat bypass off at 2 calls in 3 minutes, and
                // flood shield on at 4 calls in 15 minutes with a 60-minute block.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO `firewall_settings`
                        (`id`, `repeatBypassEnabled`, `repeatBypassCalls`, `repeatBypassWindowMinutes`,
                         `floodShieldEnabled`, `floodThreshold`, `floodWindowMinutes`, `floodBlockMinutes`)
                    VALUES (1, 0, 2, 3, 1, 4, 15, 60)
                    """.trimIndent()
                )
                // Keying on normalizedNumber allows one temporary access entry per number, so a
                // second grant for the same number conflicts with the first.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `temporary_call_access` (
                        `normalizedNumber` TEXT NOT NULL,
                        `displayNumber` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `expiresAt` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`normalizedNumber`)
                    )
                    """.trimIndent()
                )
                // The index on expiresAt serves queries that range over expiry times.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_temporary_call_access_expiresAt` ON `temporary_call_access` (`expiresAt`)")
                // Like the access table, this one keeps one block per normalized number, and it
                // also records the block's source.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `temporary_call_blocks` (
                        `normalizedNumber` TEXT NOT NULL,
                        `displayNumber` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `source` TEXT NOT NULL,
                        `expiresAt` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`normalizedNumber`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_temporary_call_blocks_expiresAt` ON `temporary_call_blocks` (`expiresAt`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `prefix_block_rules` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `prefix` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `enabled` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The unique index makes a second rule with the same prefix fail with a constraint
                // error.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_prefix_block_rules_prefix` ON `prefix_block_rules` (`prefix`)")
                // The composite index serves per-number lookups ordered or filtered by time in
                // call_events.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_events_normalizedNumber_createdAt` ON `call_events` (`normalizedNumber`, `createdAt`)")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing rows start as NULL until the update below
                // fills some of them.
                db.execSQL("ALTER TABLE `auto_reply_jobs` ADD COLUMN `dispatchStartedAt` INTEGER")
                // Rows still SENDING take their creation time as the dispatch start.
                db.execSQL(
                    """
                    UPDATE `auto_reply_jobs`
                    SET `dispatchStartedAt` = `createdAt`
                    WHERE `status` = 'SENDING' AND `dispatchStartedAt` IS NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 5→6 adds two columns that default to 0, then backfills flags. For example, a
         * FAILED row with dispatchStartedAt set and a NULL detail turns into '' through COALESCE,
         * which is neither listed nor matches the LIKE pattern, so it becomes protected. A FAILED
         * row with a NULL dispatchStartedAt, zero successful parts and any other detail stays at
         * 0. Only protected rows get dispatchStartedAt filled from createdAt.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `auto_reply_jobs` ADD COLUMN `cooldownProtected` INTEGER NOT NULL DEFAULT 0",
                )
                // processedPartsMask starts at 0 for every existing row; this migration sets no
                // bits in it.
                db.execSQL(
                    "ALTER TABLE `auto_reply_jobs` ADD COLUMN `processedPartsMask` INTEGER NOT NULL DEFAULT 0",
                )
                // Protect the cooldown of rows still sending, and of failed rows that sent a part,
                // were left unconfirmed after a restart, or started dispatch and failed with a
                // detail other than the listed carrier, radio, payload, service and send-code ones.
                db.execSQL(
                    "UPDATE `auto_reply_jobs` " +
                        "SET `dispatchStartedAt` = COALESCE(`dispatchStartedAt`, `createdAt`), " +
                        "`cooldownProtected` = 1 " +
                        "WHERE `status` = 'SENDING' " +
                        "OR (" +
                        "`status` = 'FAILED' AND (" +
                        "`successfulParts` > 0 " +
                        "OR `failureDetail` = " +
                        "'SMS send was not confirmed after restart; it was not resent to avoid a duplicate' " +
                        "OR (`dispatchStartedAt` IS NOT NULL " +
                        "AND COALESCE(`failureDetail`, '') NOT IN (" +
                        "'Carrier reported a generic SMS failure', 'Mobile radio is off', " +
                        "'SMS payload was invalid', 'No mobile service') " +
                        "AND COALESCE(`failureDetail`, '') NOT LIKE 'SMS send failed (code %'" +
                        ")" +
                        ")" +
                        ")",
                )
            }
        }
    }
}

/** Returns the application-scoped repository held by [CallGateApp]. */
fun Context.callGateRepository(): CallGateRepository =
    (applicationContext as CallGateApp).repository
