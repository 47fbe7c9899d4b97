/*
 * Wraps the DAO so the rest of the app has one place to observe state and to save settings, rules,
 * profiles and firewall entries, clamping or validating each input first. The main path is decide.
 * It loads the settings and profiles and resolves the profile in force, either the manual choice
 * or a weekday schedule. It then walks temporary access, number rules, temporary blocks, prefix
 * blocks, the flood shield and the repeat-call bypass, and falls back to the profile's action for
 * the caller's category. Automatic SMS replies move through a job lifecycle: prepare, mark
 * sending, record part results, and lease-based recovery. At start-up, ensureDefaults fails stale
 * queued and sending jobs instead of resending them.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.AutoReplyDirective
import com.fenleren.callgate.domain.CallerCategory
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.ScreeningDecision
import com.fenleren.callgate.domain.TemporaryBlockSource
import com.fenleren.callgate.domain.UnknownAction
import com.fenleren.callgate.domain.WeekdayMask
import com.fenleren.callgate.domain.toProfileAction
import com.fenleren.callgate.domain.toScreeningAction
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Holds no mutable state of its own. Every read and write goes through dao, and each method reads
 * the system clock when it runs, so results depend on the moment of the call.
 */
class CallGateRepository(private val dao: CallGateDao) {

    val rules: Flow<List<CallRuleEntity>> = dao.observeRules()
    val events: Flow<List<CallEventEntity>> = dao.observeEvents()
    /**
     * Emits null until ensureDefaults or a setter saves a row. Both effectiveProfile and the
     * setters treat null as a default CallSettingsEntity.
     */
    val settings: Flow<CallSettingsEntity?> = dao.observeSettings()
    val profiles: Flow<List<CallProfileEntity>> = dao.observeProfiles()
    val autoReplySettings: Flow<AutoReplySettingsEntity?> = dao.observeAutoReplySettings()
    val autoReplyJobs: Flow<List<AutoReplyJobEntity>> = dao.observeAutoReplyJobs()
    val firewallSettings: Flow<FirewallSettingsEntity?> = dao.observeFirewallSettings()
    /**
     * Expired entries are filtered only when the DAO emits. An access that expires while the table
     * is unchanged stays in the emitted list until the next emission, because no clock drives this
     * map.
     */
    val temporaryAccesses: Flow<List<TemporaryAccessEntity>> = dao.observeTemporaryAccesses().map { accesses ->
        val now = System.currentTimeMillis()
        accesses.filter { it.expiresAt > now }
    }
    /**
     * Same emission-time filtering as temporaryAccesses, so an expired block can stay listed until
     * the table changes.
     */
    val temporaryBlocks: Flow<List<TemporaryBlockEntity>> = dao.observeTemporaryBlocks().map { blocks ->
        val now = System.currentTimeMillis()
        blocks.filter { it.expiresAt > now }
    }
    val prefixBlockRules: Flow<List<PrefixBlockRuleEntity>> = dao.observePrefixBlockRules()
    /**
     * A cold flow that emits the current time at once and then every 60 seconds, without end. It
     * lets scheduled profiles switch on and off with no change to settings or profiles. Each
     * collector of effectiveProfile gets its own ticker.
     */
    private val profileClock: Flow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000L)
        }
    }
    /**
     * combine emits only after all three sources have emitted once, and then on every later
     * emission. A schedule boundary can therefore be noticed up to a minute late: a profile
     * starting at 22:00 may appear at 22:00:59.
     */
    val effectiveProfile: Flow<EffectiveProfile> =
        combine(settings, profiles, profileClock) { currentSettings, currentProfiles, nowMillis ->
            resolveEffectiveProfile(currentSettings ?: CallSettingsEntity(), currentProfiles, nowMillis)
        }

    /**
     * Every step writes only when a row is missing, apart from pruning and job recovery. Calling
     * this repeatedly keeps existing settings and edited profiles.
     */
    suspend fun ensureDefaults() {
        // Holds the stored row or defaults. It seeds a missing settings row and carries the stored
        // unknown action into a newly created NORMAL profile.
        val currentSettings = dao.getSettings() ?: CallSettingsEntity()
        dao.getSettings() ?: dao.saveSettings(currentSettings)
        dao.getAutoReplySettings() ?: dao.saveAutoReplySettings(AutoReplySettingsEntity())
        dao.getFirewallSettings() ?: dao.saveFirewallSettings(FirewallSettingsEntity())
        // One timestamp is shared, so pruning and both recoveries use the same cutoffs.
        val now = System.currentTimeMillis()
        pruneExpiredFirewallEntries(now)
        // Queued replies whose worker hand-off lease has expired are failed, not sent late.
        recoverExpiredAutoReplyQueues(now)
        // Sends left unconfirmed past their lease are marked uncertain and never resent.
        recoverExpiredAutoReplySends(now)

        // Only ProfileId entries without a stored row are created. Profiles the user edited are
        // never overwritten here.
        val existing = dao.getProfiles().associateBy { it.profileId }
        ProfileId.entries.forEach { id ->
            if (existing[id] == null) {
                // The stored unknown action is passed for every missing profile, but
                // defaultProfile uses it only for NORMAL.
                dao.saveProfile(defaultProfile(id, currentSettings.unknownAction.toProfileAction()))
            }
        }
    }

    /**
     * An unparseable number returns a failure before any write. The normalized form serves as both
     * the match key and the display number. A blank or whitespace-only label falls back to that
     * number.
     */
    suspend fun addRule(rawNumber: String, label: String, type: RuleType): Result<Unit> {
        val normalized = PhoneNumberNormalizer.normalize(rawNumber)
            ?: return Result.failure(IllegalArgumentException("Numărul nu este valid."))
        dao.upsertRule(
            CallRuleEntity(
                normalizedNumber = normalized,
                displayNumber = normalized,
                label = label.trim().ifBlank { normalized },
                ruleType = type,
            ),
        )
        return Result.success(Unit)
    }

    suspend fun deleteRule(id: Long) {
        dao.deleteRule(id)
    }

    /**
     * Writes the action to settings and mirrors it into the NORMAL profile's unknown-caller
     * action, creating NORMAL from defaults if it is missing. Other profiles keep their own
     * unknown action.
     */
    suspend fun updateUnknownAction(action: UnknownAction) {
        val current = dao.getSettings() ?: CallSettingsEntity()
        dao.saveSettings(current.copy(unknownAction = action))
        val normal = dao.getProfile(ProfileId.NORMAL) ?: defaultProfile(ProfileId.NORMAL, action.toProfileAction())
        dao.saveProfile(normal.copy(unknownAction = action.toProfileAction(), updatedAt = System.currentTimeMillis()))
    }

    /**
     * When false, decide returns ALLOW before pruning or any lookup, so no flood-shield blocks are
     * created while disabled.
     */
    suspend fun updateEnabled(enabled: Boolean) {
        val current = dao.getSettings() ?: CallSettingsEntity()
        dao.saveSettings(current.copy(enabled = enabled))
    }

    /**
     * Affects only decisions whose action is REJECT. Temporary access, QUIET_ALLOWED and the
     * repeat bypass always set hideFromSystemLog to false.
     */
    suspend fun updateHideBlockedFromSystemLog(value: Boolean) {
        val current = dao.getSettings() ?: CallSettingsEntity()
        dao.saveSettings(current.copy(hideBlockedFromSystemLog = value))
    }

    /**
     * Sets only the manual choice. With automatic profiles on, resolveEffectiveProfile may still
     * choose a scheduled profile, unless the choice is PANIC.
     */
    suspend fun setActiveProfile(profileId: ProfileId) {
        val current = dao.getSettings() ?: CallSettingsEntity()
        dao.saveSettings(current.copy(activeProfile = profileId))
    }

    suspend fun setAutomaticProfilesEnabled(enabled: Boolean) {
        val current = dao.getSettings() ?: CallSettingsEntity()
        dao.saveSettings(current.copy(automaticProfilesEnabled = enabled))
    }

    /**
     * Both times are minutes since midnight, 0..1439, where 1439 is 23:59. An enabled schedule
     * needs at least one day bit; a disabled schedule may keep mask 0. Equal start and end are
     * accepted and mean all day in isScheduleActive. updatedAt is always replaced with the current
     * time.
     */
    suspend fun saveProfile(profile: CallProfileEntity): Result<Unit> {
        if (
            profile.scheduleStartMinutes !in 0..1439 ||
            profile.scheduleEndMinutes !in 0..1439
        ) {
            return Result.failure(IllegalArgumentException("Ora programului nu este validă."))
        }
        if (profile.scheduleEnabled && profile.scheduleDaysMask == 0) {
            return Result.failure(IllegalArgumentException("Alege cel puțin o zi pentru programul automat."))
        }
        dao.saveProfile(profile.copy(updatedAt = System.currentTimeMillis()))
        return Result.success(Unit)
    }

    suspend fun updateSoftRejectSmsEnabled(value: Boolean) {
        val current = dao.getAutoReplySettings() ?: AutoReplySettingsEntity()
        dao.saveAutoReplySettings(current.copy(softRejectSmsEnabled = value))
    }

    /**
     * The checks run on the trimmed text, so "  hi  " is stored as "hi", and the 480-character
     * limit counts no surrounding spaces.
     */
    suspend fun updateSoftRejectMessage(value: String): Result<Unit> {
        val message = value.trim()
        if (message.isBlank()) return Result.failure(IllegalArgumentException("Mesajul nu poate fi gol."))
        if (message.length > 480) return Result.failure(IllegalArgumentException("Mesajul poate avea cel mult 480 caractere."))
        val current = dao.getAutoReplySettings() ?: AutoReplySettingsEntity()
        dao.saveAutoReplySettings(current.copy(message = message))
        return Result.success(Unit)
    }

    /**
     * Out-of-range values are clamped rather than rejected: 0 becomes 1 and 500 becomes 168, one
     * week.
     */
    suspend fun updateSoftRejectCooldownHours(value: Int) {
        val hours = value.coerceIn(1, 168)
        val current = dao.getAutoReplySettings() ?: AutoReplySettingsEntity()
        dao.saveAutoReplySettings(current.copy(cooldownHours = hours))
    }

    suspend fun updateRepeatBypassEnabled(enabled: Boolean) {
        val current = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        dao.saveFirewallSettings(current.copy(repeatBypassEnabled = enabled))
    }

    /**
     * Clamped to 1..10 minutes. decide clamps to the same range again when it reads the value.
     */
    suspend fun updateRepeatBypassWindowMinutes(minutes: Int) {
        val current = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        dao.saveFirewallSettings(current.copy(repeatBypassWindowMinutes = minutes.coerceIn(1, 10)))
    }

    suspend fun updateFloodShieldEnabled(enabled: Boolean) {
        val current = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        dao.saveFirewallSettings(current.copy(floodShieldEnabled = enabled))
    }

    /**
     * Clamped to 3..8. decide triggers when the count of recent calls reaches this value minus
     * one.
     */
    suspend fun updateFloodThreshold(threshold: Int) {
        val current = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        dao.saveFirewallSettings(current.copy(floodThreshold = threshold.coerceIn(3, 8)))
    }

    /**
     * Clamped from 15 minutes up to 10080 minutes, one week, the same bounds decide applies to the
     * stored value.
     */
    suspend fun updateFloodBlockMinutes(minutes: Int) {
        val current = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        dao.saveFirewallSettings(current.copy(floodBlockMinutes = minutes.coerceIn(15, 7 * 24 * 60)))
    }

    /**
     * An input that normalizePrefix rejects returns a failure without writing. A blank label
     * becomes "Blocked prefix " followed by the normalized prefix.
     */
    suspend fun addPrefixBlock(rawPrefix: String, label: String): Result<Unit> {
        val prefix = PhoneNumberNormalizer.normalizePrefix(rawPrefix)
            ?: return Result.failure(IllegalArgumentException("Prefixul trebuie să conțină cel puțin 2 cifre."))
        dao.savePrefixBlockRule(
            PrefixBlockRuleEntity(prefix = prefix, label = label.trim().ifBlank { "Blocked prefix $prefix" }),
        )
        return Result.success(Unit)
    }

    suspend fun deletePrefixBlock(id: Long) {
        dao.deletePrefixBlockRule(id)
    }

    /**
     * The duration is clamped to 1..10080 minutes. expiresAt = now + minutes × 60000, so 90
     * minutes gives now + 5,400,000 ms. The Long literal keeps the product from overflowing Int,
     * even at the upper bound.
     */
    suspend fun grantTemporaryAccess(rawNumber: String, label: String, durationMinutes: Int): Result<Unit> {
        val normalized = PhoneNumberNormalizer.normalize(rawNumber)
            ?: return Result.failure(IllegalArgumentException("Numărul nu este valid."))
        val minutes = durationMinutes.coerceIn(1, 7 * 24 * 60)
        val now = System.currentTimeMillis()
        dao.saveTemporaryAccess(
            TemporaryAccessEntity(
                normalizedNumber = normalized,
                displayNumber = normalized,
                label = label.trim().ifBlank { "Temporary access" },
                expiresAt = now + minutes * 60_000L,
                createdAt = now,
            ),
        )
        return Result.success(Unit)
    }

    /**
     * The string goes to the DAO as given. The add methods store the normalized form, so callers
     * pass a stored normalized number.
     */
    suspend fun revokeTemporaryAccess(number: String) {
        dao.deleteTemporaryAccess(number)
    }

    /**
     * Same clamping and expiry arithmetic as grantTemporaryAccess. The MANUAL source separates
     * these blocks from the FLOOD_SHIELD blocks that decide creates, and its title appears in the
     * decision note.
     */
    suspend fun addTemporaryBlock(rawNumber: String, label: String, durationMinutes: Int): Result<Unit> {
        val normalized = PhoneNumberNormalizer.normalize(rawNumber)
            ?: return Result.failure(IllegalArgumentException("Numărul nu este valid."))
        val minutes = durationMinutes.coerceIn(1, 7 * 24 * 60)
        val now = System.currentTimeMillis()
        dao.saveTemporaryBlock(
            TemporaryBlockEntity(
                normalizedNumber = normalized,
                displayNumber = normalized,
                label = label.trim().ifBlank { "Temporary block" },
                source = TemporaryBlockSource.MANUAL,
                expiresAt = now + minutes * 60_000L,
                createdAt = now,
            ),
        )
        return Result.success(Unit)
    }

    suspend fun removeTemporaryBlock(number: String) {
        dao.deleteTemporaryBlock(number)
    }

    /**
     * The first match wins, in this order: disabled → ALLOW; no number → PRIVATE profile action;
     * temporary access → ALLOW; REJECTED and SOFT_REJECTED rules; temporary block; QUIET_ALLOWED;
     * TRUSTED or ALLOWED via the profile; prefix block; flood shield; repeat bypass; otherwise the
     * UNKNOWN profile action. Temporary access therefore overrides even a REJECTED rule. A
     * temporary block overrides trusted and allowed rules but comes after the rejecting rules.
     */
    suspend fun decide(normalizedNumber: String?): ScreeningDecision {
        val currentSettings = dao.getSettings() ?: CallSettingsEntity()
        if (!currentSettings.enabled) {
            return ScreeningDecision(ScreeningAction.ALLOW, null, "CallGate disabled")
        }
        val now = System.currentTimeMillis()
        // Expired rows are deleted before the lookups. The DAO lookups also receive now.
        pruneExpiredFirewallEntries(now)

        val profiles = dao.getProfiles()
        // The effective profile can differ from settings.activeProfile when a schedule matches.
        // Its stored row is used, or defaults if no row exists.
        val effective = resolveEffectiveProfile(currentSettings, profiles, now)
        val activeProfile = profiles.firstOrNull { it.profileId == effective.profileId }
            ?: defaultProfile(effective.profileId, currentSettings.unknownAction.toProfileAction())
        // A null number is screened as PRIVATE. It skips every per-number check, including
        // temporary access, prefix blocks and the flood shield.
        if (normalizedNumber == null) {
            return profileDecision(
                activeProfile, effective, CallerCategory.PRIVATE, null, currentSettings.hideBlockedFromSystemLog,
            )
        }

        val access = dao.getActiveTemporaryAccess(normalizedNumber, now)
        // Checked before any rule. An active access always allows the call and is never hidden
        // from the system log.
        if (access != null) {
            return ScreeningDecision(
                ScreeningAction.ALLOW,
                null,
                "Temporary access active · ${access.label}",
                false,
            )
        }

        val rule = dao.findEnabledRule(normalizedNumber)

        // A REJECTED rule ignores the profile entirely. Only the effective profile's name goes
        // into the note.
        if (rule?.ruleType == RuleType.REJECTED) {
            return rejectedDecision(
                currentSettings = currentSettings,
                sourceRule = RuleType.REJECTED,
                note = "${effective.displayName} · Matched Rejected",
            )
        }

        if (rule?.ruleType == RuleType.SOFT_REJECTED) {
            val reply = dao.getAutoReplySettings() ?: AutoReplySettingsEntity()
            // A directive is attached only when SMS replies are enabled and the message is not
            // blank. Otherwise the call is still rejected, with no reply. decide sends nothing;
            // prepareAutoReply turns the directive into a job and applies its cooldown.
            val directive = if (reply.softRejectSmsEnabled && reply.message.isNotBlank()) {
                AutoReplyDirective(normalizedNumber, reply.message, reply.cooldownHours)
            } else {
                null
            }
            return ScreeningDecision(
                action = ScreeningAction.REJECT,
                sourceRule = RuleType.SOFT_REJECTED,
                note = if (directive == null) {
                    "${effective.displayName} · Matched Soft rejected"
                } else {
                    "${effective.displayName} · Matched Soft rejected · SMS enabled"
                },
                hideFromSystemLog = currentSettings.hideBlockedFromSystemLog,
                autoReply = directive,
            )
        }

        // Covers both manual and flood-shield blocks. Placing this after the rejecting rules but
        // before QUIET_ALLOWED, TRUSTED and ALLOWED lets a temporary block override those
        // allow-type rules.
        val temporaryBlock = dao.getActiveTemporaryBlock(normalizedNumber, now)
        if (temporaryBlock != null) {
            return ScreeningDecision(
                action = ScreeningAction.REJECT,
                sourceRule = null,
                note = "${temporaryBlock.source.title} active · ${temporaryBlock.label}",
                hideFromSystemLog = currentSettings.hideBlockedFromSystemLog,
            )
        }

        // Silences the call whatever the profile says, and never hides it from the system log.
        if (rule?.ruleType == RuleType.QUIET_ALLOWED) {
            return ScreeningDecision(
                action = ScreeningAction.SILENCE,
                sourceRule = RuleType.QUIET_ALLOWED,
                note = "Quiet allowed · ${rule.label}",
                hideFromSystemLog = false,
            )
        }

        // Trusted and allowed numbers get the profile's action for their category. With the
        // default PANIC actions, an ALLOWED number is rejected while a TRUSTED number still rings.
        if (rule?.ruleType == RuleType.TRUSTED) {
            return profileDecision(
                activeProfile, effective, CallerCategory.TRUSTED, RuleType.TRUSTED, currentSettings.hideBlockedFromSystemLog,
            )
        }

        if (rule?.ruleType == RuleType.ALLOWED) {
            return profileDecision(
                activeProfile, effective, CallerCategory.ALLOWED, RuleType.ALLOWED, currentSettings.hideBlockedFromSystemLog,
            )
        }

        // Only reached by numbers with no matching enabled rule of the types checked above and no
        // active temporary block or access.
        dao.findMatchingPrefixBlock(normalizedNumber)?.let { block ->
            return ScreeningDecision(
                action = ScreeningAction.REJECT,
                sourceRule = null,
                note = "Prefix block · ${block.prefix} · ${block.label}",
                hideFromSystemLog = currentSettings.hideBlockedFromSystemLog,
            )
        }

        val firewall = dao.getFirewallSettings() ?: FirewallSettingsEntity()
        // The window is clamped to 1..120 minutes. The count is taken even when the shield is off.
        // The "- 1" counts the call being screened toward the threshold: with floodThreshold 5,
        // four calls counted in the window trigger the shield.
        val floodWindowStart = now - firewall.floodWindowMinutes.coerceIn(1, 120) * 60_000L
        val floodCalls = dao.countRecentCalls(normalizedNumber, floodWindowStart)
        if (firewall.floodShieldEnabled && floodCalls >= firewall.floodThreshold - 1) {
            val duration = firewall.floodBlockMinutes.coerceIn(15, 7 * 24 * 60)
            // The block is saved, so later calls from this number are rejected by the
            // temporary-block check above until it expires, without counting again.
            dao.saveTemporaryBlock(
                TemporaryBlockEntity(
                    normalizedNumber = normalizedNumber,
                    displayNumber = normalizedNumber,
                    label = "${firewall.floodThreshold} calls in ${firewall.floodWindowMinutes}m",
                    source = TemporaryBlockSource.FLOOD_SHIELD,
                    expiresAt = now + duration * 60_000L,
                    createdAt = now,
                ),
            )
            return ScreeningDecision(
                action = ScreeningAction.REJECT,
                sourceRule = null,
                note = "Flood shield · ${firewall.floodThreshold} calls in ${firewall.floodWindowMinutes}m · blocked ${duration}m",
                hideFromSystemLog = currentSettings.hideBlockedFromSystemLog,
            )
        }

        // The bypass window is clamped to 1..10 minutes. No count is taken when the bypass is
        // disabled.
        val repeatCalls = if (firewall.repeatBypassEnabled) {
            dao.countRecentCalls(
                normalizedNumber,
                now - firewall.repeatBypassWindowMinutes.coerceIn(1, 10) * 60_000L,
            )
        } else {
            0
        }
        // The bypass is considered only when the profile would not already allow unknown callers.
        // repeatBypassCalls is clamped to 2..5 and also counts the current call: with 3 calls and
        // a 5-minute window, two earlier calls let the third ring through. The flood shield is
        // checked first, so a caller who reaches both thresholds is blocked.
        val unknownAction = activeProfile.actionFor(CallerCategory.UNKNOWN)
        if (
            firewall.repeatBypassEnabled &&
            unknownAction != ProfileAction.ALLOW &&
            repeatCalls >= firewall.repeatBypassCalls.coerceIn(2, 5) - 1
        ) {
            return ScreeningDecision(
                action = ScreeningAction.ALLOW,
                sourceRule = null,
                note = "Emergency repeat · call ${firewall.repeatBypassCalls} within ${firewall.repeatBypassWindowMinutes}m",
                hideFromSystemLog = false,
            )
        }

        // This is the fallback for numbers that matched no rule, block or bypass.
        return profileDecision(
            activeProfile, effective, CallerCategory.UNKNOWN, null, currentSettings.hideBlockedFromSystemLog,
        )
    }

    /**
     * Stores the event with the display form of the number. It returns the id from insertEvent,
     * which callers pass to appendDecisionNote and prepareAutoReply.
     */
    suspend fun recordDecision(
        normalizedNumber: String?,
        action: ScreeningAction,
        sourceRule: RuleType?,
        note: String,
    ): Long = dao.insertEvent(
        CallEventEntity(
            normalizedNumber = normalizedNumber,
            displayNumber = PhoneNumberNormalizer.display(normalizedNumber),
            action = action,
            sourceRule = sourceRule,
            note = note,
        ),
    )

    suspend fun appendDecisionNote(eventId: Long, suffix: String) {
        dao.appendEventNote(eventId, suffix)
    }

    suspend fun prepareAutoReply(
        callEventId: Long,
        directive: AutoReplyDirective,
    ): AutoReplyPreparation {
        val now = System.currentTimeMillis()
        // Cooldown hours become milliseconds as Long arithmetic: 24 hours gives now − 86,400,000.
        val cooldownSince = now - directive.cooldownHours * 60L * 60L * 1000L
        val job = AutoReplyJobEntity(
            callEventId = callEventId,
            destination = directive.destination,
            message = directive.message,
            createdAt = now,
        )
        // The job is inserted only when no reply to this destination falls inside
        // the cooldown; a null id means the cooldown is still active.
        val generatedId = dao.insertAutoReplyJobUnlessRecent(
            job = job,
            afterMillis = cooldownSince,
            staleQueueDetail = STALE_QUEUE_FAILURE,
            queuedAfterMillis = now - AUTO_REPLY_QUEUE_LEASE_MILLIS,
        )
        // The returned job is the inserted one with its generated id filled in.
        return if (generatedId == null) {
            AutoReplyPreparation.CooldownActive
        } else {
            AutoReplyPreparation.Ready(job.copy(id = generatedId))
        }
    }

    suspend fun getAutoReplyJob(jobId: Long): AutoReplyJobEntity? = dao.getAutoReplyJob(jobId)

    /**
     * Passes now minus the 15-minute queue lease as the cutoff for the DAO query.
     */
    suspend fun getQueuedAutoReplyJobIds(nowMillis: Long = System.currentTimeMillis()): List<Long> =
        dao.getQueuedAutoReplyJobIds(nowMillis - AUTO_REPLY_QUEUE_LEASE_MILLIS)

    /**
     * Returns true only when exactly one job row was moved into the sending state.
     */
    suspend fun tryMarkAutoReplySending(
        jobId: Long,
        parts: Int,
        dispatchStartedAt: Long,
    ): Boolean = dao.tryMarkAutoReplySending(jobId, parts, dispatchStartedAt) == 1

    /**
     * The detail is fixed, so every permission failure records the same text.
     */
    suspend fun markAutoReplyPermissionRequired(jobId: Long) {
        dao.markAutoReplyPermissionRequired(jobId, "SEND_SMS permission was not granted")
    }

    /**
     * The detail is cut to 180 characters before storing, the same bound recordAutoReplyPartResult
     * applies.
     */
    suspend fun markAutoReplyFailed(jobId: Long, detail: String) {
        dao.markAutoReplyFailed(jobId, detail.take(180))
    }

    suspend fun markAutoReplyUncertain(jobId: Long) {
        dao.markAutoReplyUncertain(jobId, UNCERTAIN_SEND_FAILURE)
    }

    /**
     * Returns true only when exactly one row was updated. The cutoff is now minus the queue lease,
     * and the detail matches the bulk recovery in ensureDefaults.
     */
    suspend fun failExpiredAutoReplyQueued(jobId: Long, nowMillis: Long): Boolean =
        dao.failExpiredAutoReplyQueued(
            id = jobId,
            queuedCutoff = nowMillis - AUTO_REPLY_QUEUE_LEASE_MILLIS,
            detail = STALE_QUEUE_FAILURE,
        ) == 1

    /**
     * Per-job counterpart of recoverExpiredAutoReplySends, with the same send-lease cutoff and the
     * uncertain detail. A true result means this call marked the job.
     */
    suspend fun failExpiredAutoReplySending(jobId: Long, nowMillis: Long): Boolean =
        dao.failExpiredAutoReplySending(
            id = jobId,
            leaseCutoff = nowMillis - AUTO_REPLY_SEND_LEASE_MILLIS,
            detail = UNCERTAIN_SEND_FAILURE,
        ) == 1

    /**
     * Records one part's result atomically. When no row is updated, the stored
     * job decides how the result is classified.
     */
    suspend fun recordAutoReplyPartResult(
        jobId: Long,
        partIndex: Int,
        successful: Boolean,
        errorDetail: String?,
    ): AutoReplyPartResultPersistence {
        // Only the first MAX_TRACKED_SMS_PARTS parts are tracked; any other
        // index is treated as already recorded.
        if (partIndex !in 0 until MAX_TRACKED_SMS_PARTS) {
            return AutoReplyPartResultPersistence.ALREADY_RECORDED_OR_TERMINAL
        }
        // Bounded to 180 characters, like markAutoReplyFailed.
        val boundedDetail = errorDetail?.take(180)
        val updatedRows = dao.recordAutoReplyPartResultAtomically(
            id = jobId,
            partIndex = partIndex,
            successful = successful,
            errorDetail = boundedDetail,
        )
        // Only a single updated row counts as recorded. Zero rows, or any other count, goes to the
        // policy below, which may receive null if the job row no longer exists.
        if (updatedRows == 1) {
            return AutoReplyPartResultPersistence.RECORDED
        }

        // Nothing was updated: classify the result from the stored job row.
        return AutoReplyPartResultPolicy.classifyAfterNoUpdate(
            job = dao.getAutoReplyJob(jobId),
            partIndex = partIndex,
        )
    }

    /**
     * Deletes every call event and every auto-reply job, not only finished ones.
     */
    suspend fun clearActivity() {
        dao.clearEvents()
        dao.clearAutoReplyJobs()
    }

    /** Deletes temporary accesses and blocks that have expired. */
    private suspend fun pruneExpiredFirewallEntries(now: Long) {
        // Runs from ensureDefaults and at the start of every enabled decide call.
        dao.deleteExpiredTemporaryAccesses(now)
        dao.deleteExpiredTemporaryBlocks(now)
    }

    /**
     * Sends still unconfirmed after their lease are failed as uncertain instead
     * of being resent, so no duplicate SMS goes out.
     */
    private suspend fun recoverExpiredAutoReplySends(now: Long) {
        // Passes a cutoff of now minus the 15-minute send lease.
        dao.failAllExpiredAutoReplySending(
            leaseCutoff = now - AUTO_REPLY_SEND_LEASE_MILLIS,
            detail = UNCERTAIN_SEND_FAILURE,
        )
    }

    /**
     * Bulk counterpart of failExpiredAutoReplyQueued, with the same queue-lease cutoff and
     * stale-queue detail.
     */
    private suspend fun recoverExpiredAutoReplyQueues(now: Long) {
        dao.failAllExpiredAutoReplyQueued(
            queuedCutoff = now - AUTO_REPLY_QUEUE_LEASE_MILLIS,
            detail = STALE_QUEUE_FAILURE,
        )
    }

    /**
     * Used only for REJECTED rules. Hiding follows the global setting, whatever the profile.
     */
    private fun rejectedDecision(
        currentSettings: CallSettingsEntity,
        sourceRule: RuleType,
        note: String,
    ) = ScreeningDecision(
        action = ScreeningAction.REJECT,
        sourceRule = sourceRule,
        note = note,
        hideFromSystemLog = currentSettings.hideBlockedFromSystemLog,
    )

    /**
     * The profile's action for the category becomes the decision action. Only REJECT can be
     * hidden, and only when the setting is on. The note takes the form "<profile name> · <category
     * title>: <action title>".
     */
    private fun profileDecision(
        profile: CallProfileEntity,
        effectiveProfile: EffectiveProfile,
        category: CallerCategory,
        sourceRule: RuleType?,
        hideRejectedCalls: Boolean,
    ): ScreeningDecision {
        val action = profile.actionFor(category).toScreeningAction()
        return ScreeningDecision(
            action = action,
            sourceRule = sourceRule,
            note = "${effectiveProfile.displayName} · ${category.title}: ${action.title}",
            hideFromSystemLog = action == ScreeningAction.REJECT && hideRejectedCalls,
        )
    }

    /**
     * Returns the manual profile when automatic profiles are off or PANIC is active, so no
     * schedule can override PANIC. Otherwise it considers only stored profiles other than NORMAL
     * and PANIC whose schedule is active. It picks the highest priority and, on a tie, the
     * alphabetically later enum name. If none is active, it falls back to the manual profile.
     */
    private fun resolveEffectiveProfile(
        settings: CallSettingsEntity,
        profiles: List<CallProfileEntity>,
        nowMillis: Long,
    ): EffectiveProfile {
        val active = profiles.firstOrNull { it.profileId == settings.activeProfile }
            ?: defaultProfile(settings.activeProfile, settings.unknownAction.toProfileAction())
        if (!settings.automaticProfilesEnabled || settings.activeProfile == ProfileId.PANIC) {
            return EffectiveProfile(active.profileId, active.displayName, false, "Manual")
        }

        // Uses the device's default time zone. Minutes since midnight are hour × 60 + minute, so
        // 22:30 gives 1350.
        val clock = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
        return profiles.asSequence()
            .filter { it.profileId != ProfileId.NORMAL && it.profileId != ProfileId.PANIC }
            .filter { isScheduleActive(it, clock.hour * 60 + clock.minute, clock.dayOfWeek) }
            .maxWithOrNull(compareBy<CallProfileEntity> { it.profileId.priority }.thenBy { it.profileId.name })
            ?.let {
                EffectiveProfile(
                    profileId = it.profileId,
                    displayName = it.displayName,
                    isScheduled = true,
                    sourceLabel = "Automatic schedule",
                )
            }
            ?: EffectiveProfile(
                profileId = active.profileId,
                displayName = active.displayName,
                isScheduled = false,
                sourceLabel = "Manual",
            )
    }

    /**
     * When start equals end, the profile is active all day on each masked day. When start is
     * before end, the window is the same day and excludes end: 540..1020 is active from 09:00
     * until just before 17:00.
     */
    private fun isScheduleActive(
        profile: CallProfileEntity,
        currentMinutes: Int,
        currentDay: DayOfWeek,
    ): Boolean {
        if (!profile.scheduleEnabled) return false
        val start = profile.scheduleStartMinutes
        val end = profile.scheduleEndMinutes
        val todayBit = WeekdayMask.bit(currentDay)
        return when {
            start == end -> profile.scheduleDaysMask and todayBit != 0
            start < end -> {
                profile.scheduleDaysMask and todayBit != 0 &&
                    currentMinutes in start until end
            }
            // For an overnight window such as 1320..420 (22:00 to 07:00), the evening part belongs
            // to today. On Monday at 23:00 the profile is active if Monday's bit is set.
            currentMinutes >= start -> profile.scheduleDaysMask and todayBit != 0
            currentMinutes < end -> {
                // The early-morning part belongs to the window that started the day before. On
                // Tuesday at 06:00 it is active if Monday's bit is set. DayOfWeek.minus wraps
                // Monday back to Sunday. Times between end and start, such as 12:00, fall to
                // false.
                val startDayBit = WeekdayMask.bit(currentDay.minus(1))
                profile.scheduleDaysMask and startDayBit != 0
            }
            else -> false
        }
    }

    /**
     * The action arrays are ordered trusted, allowed, unknown, private, matching indices 0..3
     * below. legacyUnknownAction affects only NORMAL. The when is an exhaustive expression over
     * the enum, so a new ProfileId will not compile until it is given defaults here.
     */
    private fun defaultProfile(
        profileId: ProfileId,
        legacyUnknownAction: ProfileAction,
    ): CallProfileEntity {
        val actions = when (profileId) {
            ProfileId.NORMAL -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.ALLOW,
                legacyUnknownAction,
                ProfileAction.REJECT,
            )
            ProfileId.FOCUS -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.SILENCE,
                ProfileAction.REJECT,
                ProfileAction.REJECT,
            )
            ProfileId.NIGHT -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.SILENCE,
                ProfileAction.REJECT,
                ProfileAction.REJECT,
            )
            ProfileId.DRIVING -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.SILENCE,
                ProfileAction.REJECT,
                ProfileAction.REJECT,
            )
            ProfileId.PANIC -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.REJECT,
                ProfileAction.REJECT,
                ProfileAction.REJECT,
            )
            ProfileId.CUSTOM -> arrayOf(
                ProfileAction.ALLOW,
                ProfileAction.ALLOW,
                ProfileAction.SILENCE,
                ProfileAction.REJECT,
            )
        }
        return CallProfileEntity(
            profileId = profileId,
            displayName = profileId.title,
            trustedAction = actions[0],
            allowedAction = actions[1],
            unknownAction = actions[2],
            privateAction = actions[3],
        )
    }

    /**
     * Both leases are 900,000 ms, which is 15 minutes.
     */
    companion object {
        const val AUTO_REPLY_QUEUE_LEASE_MILLIS = 15L * 60L * 1000L
        const val UNCERTAIN_SEND_FAILURE =
            "SMS send was not confirmed after restart; it was not resent to avoid a duplicate"
        const val STALE_QUEUE_FAILURE =
            "SMS worker hand-off expired before dispatch; the reply was not sent late"
        /**
         * Part indices 0..62 are tracked. recordAutoReplyPartResult treats any other index as
         * already recorded.
         */
        const val MAX_TRACKED_SMS_PARTS = 63
        const val AUTO_REPLY_SEND_LEASE_MILLIS = 15L * 60L * 1000L
    }
}
