/*
 * Robolectric Compose tests for the Firewall screen of MainActivity. The screen is reached through
 * the overflow menu by open, which also waits until firewall settings exist in the database. Each
 * test changes a control, then uses waitFor to poll both the DAO and the UI until they agree.
 * Tests cover the flood shield threshold, duration and switch, and the emergency repeat window
 * chips. They also cover adding and deleting prefix blocks, adding and removing temporary blocks
 * with validation, and the hero counts and revoking an access seeded before open.
 */
package com.fenleren.callgate.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.MainActivity
import com.fenleren.callgate.data.PrefixBlockRuleEntity
import com.fenleren.callgate.data.TemporaryAccessEntity
import com.fenleren.callgate.data.TemporaryBlockEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// Width stays at the default 320dp: a wider qualifier freezes a text field in a dialog (robolectric#8460).
@Config(qualifiers = "h891dp")
class FirewallScreenTest {
    // AndroidViewModelFactory keeps the first test's Application in a static: drop it so the view model uses this one.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dao = ApplicationProvider.getApplicationContext<CallGateApp>().database.callGateDao()

    private fun open() {
        rule.onNodeWithText("Mai mult").performClick()
        rule.onNodeWithText("Firewall").performClick()
        // The settings row is created asynchronously; without this wait the later !! reads could
        // throw.
        waitFor { dao.getFirewallSettings() != null }
    }

    // waitForIdle runs the main looper, where the view model's coroutines resume between database calls.
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { check() } }
    /**
     * Gives false instead of failing when nothing matches, so it can be polled inside waitFor and
     * negated.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun selected(text: String) = shows(hasText(text) and isSelected())
    /**
     * Both matchers apply to the same merged node, so the label and its number must sit in one
     * node.
     */
    private fun count(label: String, value: Int) = shows(hasText(label) and hasText(value.toString()))
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /**
     * Scrolling fails while the target is not composed yet; this turns that failure into false for
     * polling.
     */
    private fun scrolledTo(text: String) = runCatching { scrollTo(text) }.isSuccess

    @Test
    fun floodShieldStoresThresholdAndDuration() {
        open()
        rule.onNodeWithText("5 calls").performClick()
        // Waits for both the stored threshold and the selected chip.
        waitFor { dao.getFirewallSettings()!!.floodThreshold == 5 && selected("5 calls") }
        rule.onNodeWithText("4 calls").assertIsNotSelected()
        scrollTo("1 day")
        rule.onNodeWithText("1 day").performClick()
        // One day is stored as 1440 minutes (24 × 60).
        waitFor { dao.getFirewallSettings()!!.floodBlockMinutes == 1440 && selected("1 day") }
        rule.onNodeWithText("1 hour").assertIsNotSelected()
        scrollTo("Block repeated call bursts")
        rule.onNodeWithText("Block repeated call bursts").performClick()
        // Turning the shield off also hides the threshold chips.
        waitFor { !dao.getFirewallSettings()!!.floodShieldEnabled && !shows(hasText("5 calls")) }
        scrollTo("Flood shield: Off")
    }

    @Test
    fun repeatWindowChips() {
        open()
        rule.onNodeWithText("Emergency breakthrough: Off").assertExists()
        // Window chips are hidden while emergency breakthrough is off; enabling it leaves 3m
        // selected.
        rule.onNodeWithText("3m").assertDoesNotExist()
        rule.onNodeWithText("Emergency breakthrough").performClick()
        waitFor { dao.getFirewallSettings()!!.repeatBypassEnabled && selected("3m") }
        rule.onNodeWithText("5m").performClick()
        waitFor { dao.getFirewallSettings()!!.repeatBypassWindowMinutes == 5 && selected("5m") }
        rule.onNodeWithText("3m").assertIsNotSelected()
        // The summary combines the call count with the chosen 5-minute window.
        rule.onNodeWithText("Emergency breakthrough: 2 calls in 5 min").assertExists()
    }

    @Test
    fun addsAndDeletesPrefixBlock() {
        open()
        scrollTo("Prefix block")
        rule.onNodeWithText("Prefix block").performClick()
        // A one-digit prefix is refused with the minimum-length message before 07 is tried.
        rule.onNodeWithText("Prefix").performTextInput("7")
        rule.onNodeWithText("Add").performClick()
        waitFor { shows(hasText("Prefixul trebuie să conțină cel puțin 2 cifre.")) }
        rule.onNodeWithText("Prefix").performTextReplacement("07")
        rule.onNodeWithText("Label").performTextInput("Spam range")
        rule.onNodeWithText("Add").performClick()
        // The local 07 prefix is stored as +407, and the dialog closes once it is saved.
        waitFor { dao.observePrefixBlockRules().first().map { it.prefix to it.label } == listOf("+407" to "Spam range") && !shows(hasText("Block a prefix")) }
        waitFor { scrolledTo("Spam range") }
        rule.onNodeWithContentDescription("Delete Spam range").performClick()
        waitFor { dao.observePrefixBlockRules().first().isEmpty() }
    }

    @Test
    fun addsAndRemovesTemporaryBlock() {
        open()
        scrollTo("Temporary block")
        rule.onNodeWithText("Temporary block").performClick()
        rule.onNodeWithText("Number").performTextInput("abc")
        rule.onNodeWithText("Add").performClick()
        waitFor { shows(hasText("Numărul nu este valid.")) }
        rule.onNodeWithText("Number").performTextReplacement("0721 234 567")
        rule.onNodeWithText("Label").performTextInput("Courier")
        // Restricts the match to the dialog, since another node may also carry the 1 day text.
        rule.onNode(hasText("1 day") and hasAnyAncestor(isDialog())).performClick()
        // Taken just before Add, so the stored expiry has a known lower bound.
        val start = System.currentTimeMillis()
        rule.onNodeWithText("Add").performClick()
        waitFor { dao.observeTemporaryBlocks().first().isNotEmpty() && !shows(isDialog()) }
        val block = runBlocking { dao.observeTemporaryBlocks().first() }.single()
        assertEquals("+40721234567" to "Courier", block.normalizedNumber to block.label)
        // One day after start is 1,440 × 60,000 = 86,400,000 ms; the upper bound allows five
        // minutes for the test's own run time.
        assertTrue(block.expiresAt - start in 1_440 * 60_000L..1_445 * 60_000L)
        waitFor { scrolledTo("Courier") }
        // substring = true lets the line match whatever follows the separator.
        rule.onNodeWithText("Manual temporary block · ", substring = true).assertExists()
        rule.onNodeWithText("Remove").performClick()
        waitFor { dao.observeTemporaryBlocks().first().isEmpty() }
    }

    @Test
    fun heroCountsAndRevokingAccess() {
        // One hour ahead, so the seeded block and access are still active when the screen counts
        // them.
        val later = System.currentTimeMillis() + 3_600_000
        runBlocking {
            dao.savePrefixBlockRule(PrefixBlockRuleEntity(prefix = "+4021", label = "A"))
            dao.savePrefixBlockRule(PrefixBlockRuleEntity(prefix = "+4031", label = "B"))
            dao.saveTemporaryBlock(TemporaryBlockEntity("+40722000111", "+40722000111", "Blocked", expiresAt = later))
            dao.saveTemporaryAccess(TemporaryAccessEntity("+40733000222", "+40733000222", "Plumber", later))
        }
        open()
        // Two prefix rules, one temporary block and one temporary access were seeded, so the
        // counts are 2, 1 and 1.
        waitFor { count("prefix blocks", 2) && count("temporary blocks", 1) && count("accesses", 1) }
        scrollTo("Plumber")
        rule.onNodeWithText("Revoke").performClick()
        waitFor { dao.observeTemporaryAccesses().first().isEmpty() && !shows(hasText("Plumber")) }
        scrollTo("accesses")
        // Revoking the access drops its count to 0 and leaves the block count at 1.
        waitFor { count("accesses", 0) && count("temporary blocks", 1) }
    }
}
