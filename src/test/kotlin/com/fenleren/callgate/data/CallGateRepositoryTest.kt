/*
 * Runs the repository against the app's real Room database, covering default seeding, the ordered
 * checks inside decide, the validation messages of the editors, and the auto-reply cooldown. Every
 * test body runs inside seeded, which calls ensureDefaults first, so the settings and profile rows
 * exist before anything reads them. verdict reduces a decision to its action and note, and the
 * exact note text records which check produced the result. Editor calls return Result values,
 * whose failure messages are read through exceptionOrNull.
 */
package com.fenleren.callgate.data

import androidx.test.core.app.ApplicationProvider
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.domain.AutoReplyDirective
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction.ALLOW
import com.fenleren.callgate.domain.ScreeningAction.REJECT
import com.fenleren.callgate.domain.ScreeningAction.SILENCE
import com.fenleren.callgate.domain.TemporaryBlockSource
import com.fenleren.callgate.domain.UnknownAction
import com.fenleren.callgate.domain.WeekdayMask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallGateRepositoryTest {
    private val app: CallGateApp = ApplicationProvider.getApplicationContext()
    /**
     * Getters read through app on every use, not in a stored field.
     */
    private val repo get() = app.repository
    private val dao get() = app.database.callGateDao()

    /**
     * runBlocking lets suspend repository calls run on the test thread, and ensureDefaults must
     * come before the body.
     */
    private fun seeded(block: suspend () -> Unit) = runBlocking {
        repo.ensureDefaults()
        block()
    }

    private suspend fun verdict(number: String?) = repo.decide(number).let { it.action to it.note }

    @Test
    fun databaseOpensAtVersion6AndEnsureDefaultsSeedsEveryRow() = seeded {
        // ensureDefaults must leave one row of each settings entity equal to its default
        // constructor.
        assertEquals(6, app.database.openHelper.readableDatabase.version)
        assertEquals(CallSettingsEntity(), dao.getSettings())
        assertEquals(FirewallSettingsEntity(), dao.getFirewallSettings())
        assertEquals(AutoReplySettingsEntity(), dao.getAutoReplySettings())
        val profiles = dao.getProfiles().associateBy { it.profileId }
        // Exactly one profile exists for each ProfileId. NORMAL allows unknown callers and rejects
        // private ones, which the later decide(null) check depends on.
        assertEquals(ProfileId.entries.toSet(), profiles.keys)
        assertEquals(ProfileAction.ALLOW, profiles.getValue(ProfileId.NORMAL).unknownAction)
        assertEquals(ProfileAction.REJECT, profiles.getValue(ProfileId.NORMAL).privateAction)
    }

    @Test
    fun decideChecksEngineAccessRulesAndBlocksInOrder() = seeded {
        // With the engine disabled, every call is allowed before any rule is read.
        repo.updateEnabled(false)
        assertEquals(ALLOW to "CallGate disabled", verdict("+40700000001"))
        repo.updateEnabled(true)

        // A null number counts as a private caller, so the NORMAL profile rejects it and marks it
        // hidden from the system log.
        val hidden = repo.decide(null)
        assertEquals(REJECT to "Normal · Private: Rejected", hidden.action to hidden.note)
        assertTrue(hidden.hideFromSystemLog)

        val rejected = "+40700000002"
        // The rule is added in display form, yet it matches "+40700000002", so numbers are
        // normalized to the same key before they are compared.
        repo.addRule("0700 000 002", "", RuleType.REJECTED)
        // Temporary access overrides a REJECTED rule and quotes its label in the note.
        repo.grantTemporaryAccess(rejected, "visit", 10)
        assertEquals(ALLOW to "Temporary access active · visit", verdict(rejected))
        repo.revokeTemporaryAccess(rejected)
        // With both the rule and a block active, the decision names the REJECTED rule, so the rule
        // is checked before the block.
        repo.addTemporaryBlock(rejected, "", 10)
        assertEquals(RuleType.REJECTED, repo.decide(rejected).sourceRule)

        val soft = "+40700000003"
        repo.addRule(soft, "", RuleType.SOFT_REJECTED)
        // Soft rejection produces no auto-reply until soft-reject SMS is enabled; after that it
        // carries the default message and 24.
        assertEquals(REJECT to null, repo.decide(soft).let { it.action to it.autoReply })
        repo.updateSoftRejectSmsEnabled(true)
        assertEquals(
            AutoReplyDirective(soft, AutoReplySettingsEntity.DEFAULT_SOFT_REJECT_MESSAGE, 24),
            repo.decide(soft).autoReply,
        )
        // A message that is only a space produces no directive, even with SMS enabled.
        dao.saveAutoReplySettings(dao.getAutoReplySettings()!!.copy(message = " "))
        assertEquals(REJECT to null, repo.decide(soft).let { it.action to it.autoReply })

        val quiet = "+40700000004"
        repo.addRule(quiet, "Mum", RuleType.QUIET_ALLOWED)
        assertEquals(SILENCE to "Quiet allowed · Mum", verdict(quiet))
        repo.addTemporaryBlock(quiet, "Pause", 10)
        // A manual temporary block overrides a QUIET_ALLOWED rule.
        assertEquals(REJECT to "Manual temporary block active · Pause", verdict(quiet))
    }

    @Test
    fun decideAppliesPrefixFloodRepeatAndProfileRules() = seeded {
        // Both prefixes match "+40712000000"; the note names "+40712 · long", so "0712" was
        // normalized to "+40712", and the longer prefix wins.
        repo.addPrefixBlock("+4071", "short")
        repo.addPrefixBlock("0712", "long")
        assertEquals(REJECT to "Prefix block · +40712 · long", verdict("+40712000000"))

        val flooder = "+40720000000"
        // Three recorded decisions plus this call make 4 calls in 15 minutes, which trips the
        // flood shield and stores a FLOOD_SHIELD block.
        repeat(3) { repo.recordDecision(flooder, ALLOW, null, "earlier") }
        assertEquals(REJECT to "Flood shield · 4 calls in 15m · blocked 60m", verdict(flooder))
        val block = dao.getActiveTemporaryBlock(flooder, System.currentTimeMillis())!!
        assertEquals(TemporaryBlockSource.FLOOD_SHIELD, block.source)

        repo.updateUnknownAction(UnknownAction.REJECT)
        assertEquals(REJECT to "Normal · Unknown: Rejected", verdict("+40730000000"))
        val repeated = "+40730000001"
        // A single earlier rejected call does not let the second through until repeat bypass is
        // on; after that it is allowed as call 2.
        repo.recordDecision(repeated, REJECT, null, "first call")
        assertEquals(REJECT, verdict(repeated).first)
        repo.updateRepeatBypassEnabled(true)
        assertEquals(ALLOW to "Emergency repeat · call 2 within 3m", verdict(repeated))

        // A custom schedule covering every day has no effect until automatic profiles are enabled;
        // then the Custom profile silences unknown callers.
        val custom = dao.getProfile(ProfileId.CUSTOM)!!
        repo.saveProfile(custom.copy(scheduleEnabled = true, scheduleDaysMask = WeekdayMask.EVERY_DAY))
        assertEquals(REJECT, verdict("+40730000002").first)
        repo.setAutomaticProfilesEnabled(true)
        assertEquals(SILENCE to "Custom · Unknown: Silenced", verdict("+40730000002"))
    }

    @Test
    fun editorsRejectBadInputWithTheirMessages() = seeded {
        val normal = dao.getProfile(ProfileId.NORMAL)!!
        // Each call fails for a different reason: a number containing a letter, 1440 end minutes
        // (a full day), no days chosen while the schedule is enabled, a prefix with one digit, a
        // blank number, a blank message and 481 characters where 480 is the limit.
        val failures = listOf(
            repo.addRule("07x", "", RuleType.REJECTED),
            repo.saveProfile(normal.copy(scheduleEndMinutes = 1440)),
            repo.saveProfile(normal.copy(scheduleEnabled = true, scheduleDaysMask = 0)),
            repo.addPrefixBlock("+4", ""),
            repo.grantTemporaryAccess("", "", 5),
            repo.updateSoftRejectMessage("  "),
            repo.updateSoftRejectMessage("a".repeat(481)),
        ).map { it.exceptionOrNull()?.message }
        assertEquals(
            listOf(
                "Numărul nu este valid.",
                "Ora programului nu este validă.",
                "Alege cel puțin o zi pentru programul automat.",
                "Prefixul trebuie să conțină cel puțin 2 cifre.",
                "Numărul nu este valid.",
                "Mesajul nu poate fi gol.",
                "Mesajul poate avea cel mult 480 caractere.",
            ),
            failures,
        )
        // Failed edits must leave the stored profile and auto-reply settings unchanged.
        assertEquals(normal, dao.getProfile(ProfileId.NORMAL))
        assertEquals(AutoReplySettingsEntity(), dao.getAutoReplySettings())
    }

    @Test
    fun prepareAutoReplyIsReadyOnceThenInCooldown() = seeded {
        val directive = AutoReplyDirective("+40740000000", "Later", 24)
        // The first preparation returns Ready with a job that is already stored; the second, for
        // the same directive, reports CooldownActive.
        val ready = repo.prepareAutoReply(1, directive) as AutoReplyPreparation.Ready
        assertEquals(ready.job, dao.getAutoReplyJob(ready.job.id))
        assertEquals(AutoReplyPreparation.CooldownActive, repo.prepareAutoReply(2, directive))
    }
}
