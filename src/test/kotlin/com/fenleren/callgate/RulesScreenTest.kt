/*
 * Tests the Rules screen of MainActivity. `openRules` adds the given rules through the repository,
 * opens the screen and waits until the All tab's count matches the number added. The tests then
 * check the per-kind counts on the summary card, which rules each filter tab shows, and that
 * deleting removes a rule from both the screen and the repository, with different empty texts for
 * an empty filter and for no rules at all.
 */
package com.fenleren.callgate

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.domain.RuleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h1800dp") // every tab and row on screen at once
class RulesScreenTest {
    // The view model factory keeps the first test's Application in a static field: drop it.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val repository = ApplicationProvider.getApplicationContext<CallGateApp>().repository

    private fun openRules(vararg rules: Pair<String, RuleType>) {
        // Each rule gets its own number, "07123456" plus 10+i: 0712345610 for the first and
        // 0712345616 for the seventh, so no two rules share a number.
        runBlocking { rules.forEachIndexed { i, (label, type) -> repository.addRule("07123456${10 + i}", label, type) } }
        rule.onNodeWithText("Mai mult").performClick()
        rule.onNodeWithText("Reguli").performClick()
        // The All tab shows the count of stored rules, so this waits until every added rule has
        // loaded.
        waitFor { shows("All · ${rules.size}") }
    }

    // waitForIdle runs the main looper, where the view model's coroutines resume between database calls.
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Collects the labels into a set, so their order is ignored.
     */
    private fun storedLabels() = runBlocking { repository.rules.first().map { it.label }.toSet() }

    @Test
    fun cardAndTabsCountEachKindAndEachFilterShowsOnlyItsKinds() {
        val kinds = listOf(
            "Tom" to RuleType.TRUSTED, "Tina" to RuleType.TRUSTED, "Ana" to RuleType.ALLOWED, "Quinn" to RuleType.QUIET_ALLOWED,
            "Rob" to RuleType.REJECTED, "Sam" to RuleType.SOFT_REJECTED, "Sia" to RuleType.SOFT_REJECTED,
        )
        openRules(*kinds.toTypedArray())
        // The card counts REJECTED and SOFT_REJECTED together as Blocked (1 + 2 = 3), and
        // QUIET_ALLOWED as Quiet.
        listOf("2" to "Trusted", "1" to "Allowed", "1" to "Quiet", "3" to "Blocked").forEach { (count, label) ->
            rule.onNode(hasText(count) and hasText(label)).assertExists()
        }
        // The tabs use other names than the card: Priority for trusted, Allow for allowed, Silent
        // for quiet, and Blocked for both reject kinds.
        val filters = mapOf(
            "Priority · 2" to setOf("Tom", "Tina"), "Allow · 1" to setOf("Ana"), "Silent · 1" to setOf("Quinn"),
            "Blocked · 3" to setOf("Rob", "Sam", "Sia"), "All · 7" to kinds.map { it.first }.toSet(),
        )
        // After each tab click, every label is checked: present if the tab holds it, absent if
        // not.
        filters.forEach { (tab, shown) ->
            rule.onNodeWithText(tab).performClick()
            kinds.forEach { (label, _) ->
                if (label in shown) rule.onNodeWithText(label).assertExists() else rule.onNodeWithText(label).assertDoesNotExist()
            }
        }
        rule.onNodeWithText("All local rules").assertExists()
    }

    @Test
    fun deletingRemovesTheRuleAndEmptyTextsTellNoRulesFromAnEmptyFilter() {
        openRules("Tom" to RuleType.TRUSTED, "Rob" to RuleType.REJECTED)
        // An empty filter gives its own message, which differs from the one shown when there are
        // no rules at all.
        rule.onNodeWithText("Silent · 0").performClick()
        rule.onNodeWithText("No rules in this filter").assertExists()
        rule.onNodeWithText("All · 2").performClick()

        rule.onNodeWithContentDescription("Delete Rob").performClick()
        waitFor { storedLabels() == setOf("Tom") && !shows("Rob") }
        rule.onNodeWithText("Tom").assertExists()
        // Deleting the only blocked rule brings the Blocked tab to 0.
        rule.onNodeWithText("Blocked · 0").assertExists()

        rule.onNodeWithContentDescription("Delete Tom").performClick()
        // Deleting the last rule empties the store and switches to the no-rules text.
        waitFor { storedLabels().isEmpty() && shows("No direct rules yet") }
    }
}
