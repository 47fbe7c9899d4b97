/*
 * Tests the profiles screen of MainActivity against the repository. Setup waits until the
 * repository holds one profile for each ProfileId, then opens the screen through the More menu.
 * Each test either acts in the UI and polls the repository until the stored value changes, or
 * saves through the repository and polls the screen, with `waitFor` letting the view model's work
 * run between checks. Rows are scrolled into view before they are used, and matchers are confined
 * to the row whose title they name.
 */
package com.fenleren.callgate

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.WeekdayMask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// Width stays at the default 320dp: a wider qualifier freezes a text field in a dialog (robolectric#8460).
@Config(qualifiers = "h891dp")
class ProfilesScreenTest {
    // The view model factory keeps the first test's Application in a static field: drop it.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The repository comes from the test's application, so it reads and writes the same data the
     * screen shows.
     */
    private val repository = ApplicationProvider.getApplicationContext<CallGateApp>().repository

    @Before
    fun openProfiles() {
        // Navigating before every profile row exists could leave the screen without rows, so setup
        // waits for one row per ProfileId entry.
        waitFor { profiles().size == ProfileId.entries.size }
        rule.onNodeWithText("Mai mult").performClick()
        rule.onNodeWithText("Profiluri").performClick()
        // Setup waits until the Custom row is on screen, which shows the list has loaded.
        waitFor { shows(hasText("Custom")) }
    }

    // waitForIdle runs the main looper, where the view model's coroutines resume between database calls.
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }
    /**
     * Returns false rather than failing when nothing matches, so it can be used inside
     * `waitUntil`.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the first emission; `!!` fails if no settings row has been stored yet.
     */
    private fun settings() = runBlocking { repository.settings.first()!! }
    private fun profiles() = runBlocking { repository.profiles.first() }
    private fun profile(id: ProfileId): CallProfileEntity = profiles().first { it.profileId == id }
    /**
     * Scrolls the scrollable container until a node with this text is in view, so later clicks
     * reach rows that start off screen.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Confines the match to nodes inside the node that holds the title, so only that row's button
     * is found and not the same label in another row.
     */
    private fun inRow(title: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasText(title)))

    @Test
    fun activatingAProfileStoresItAndTheConsoleShowsIt() {
        scrollTo("Focus")
        inRow("Focus", hasText("Activate")).performClick()
        // Waits for both the stored setting and the Selected mark on that row, because they arrive
        // separately.
        waitFor { settings().activeProfile == ProfileId.FOCUS && shows(hasText("Selected") and hasAnyAncestor(hasText("Focus"))) }
        scrollTo("In effect: Focus")
        rule.onNodeWithText("Chosen by hand: Focus").assertExists()
        rule.onNodeWithText("Manual").assertExists()
        rule.onNodeWithText("Numbers without a rule: Reject automatically").assertExists()
    }

    @Test
    fun withAutomaticProfilesOnAScheduleCoveringNowIsInEffectAndShownAsTheReason() {
        // The copy keeps the stored start and end times, both shown as 00:00. A schedule whose
        // start equals its end covers the whole day, so with every day set it covers now.
        val allDay = profile(ProfileId.NIGHT).copy(scheduleEnabled = true, scheduleDaysMask = WeekdayMask.EVERY_DAY)
        // `saveProfile` returns a Result, and a null exception means the save succeeded.
        assertEquals(null, runBlocking { repository.saveProfile(allDay) }.exceptionOrNull())
        waitFor { shows(hasText("Schedules set: 1")) }
        rule.onNodeWithText("In effect: Normal").assertExists()

        rule.onNodeWithText("Automatic profiles").performClick()
        // With automatic profiles on, the covering schedule overrides the profile chosen by hand,
        // while the hand-chosen Normal is still listed as such.
        waitFor { settings().automaticProfilesEnabled && shows(hasText("In effect: Night")) }
        rule.onNodeWithText("Automatic schedule · Schedule: 00:00–00:00 · Every day").assertExists()
        rule.onNodeWithText("Chosen by hand: Normal").assertExists()
        scrollTo("Night")
        inRow("Night", hasText("Active now")).assertExists()

        scrollTo("Automatic profiles")
        rule.onNodeWithText("Automatic profiles").performClick()
        // Turning automatic profiles off returns the effect to the hand-chosen profile and the
        // Manual reason.
        waitFor { !settings().automaticProfilesEnabled && shows(hasText("In effect: Normal")) }
        rule.onNodeWithText("Manual").assertExists()
    }

    @Test
    fun editingTheUnknownCallerActionSavesItAndTheRowShowsIt() {
        scrollTo("Normal")
        rule.onNodeWithContentDescription("Edit Normal").performClick()
        // The option is matched inside the Unknown section, so the same label under another caller
        // kind is not clicked.
        rule.onNode(hasText("Allow silently") and hasAnyAncestor(hasText("Unknown"))).performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor { profile(ProfileId.NORMAL).unknownAction == ProfileAction.SILENCE && !shows(hasText("Save")) }
        // Only the unknown-caller action changes; the private action keeps its REJECT value.
        assertEquals(ProfileAction.REJECT, profile(ProfileId.NORMAL).privateAction)
        scrollTo("Normal")
        rule.onNode(hasText("Normal") and hasText("Unknown: Allow silently")).assertExists()
    }

    @Test
    fun aRefusedScheduleShowsTheErrorAndSavesNothingUntilItIsMended() {
        scrollTo("Custom")
        rule.onNodeWithContentDescription("Edit Custom").performClick()
        rule.onNodeWithText("Schedule").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        // Turning the schedule on with no days selected is refused on Save, with an error shown
        // and the dialog kept open.
        waitFor { shows(hasText("Alege cel puțin o zi pentru programul automat.")) }

        rule.onNodeWithContentDescription("Monday").performScrollTo().performClick()
        // 24:00 is refused as a start time, because valid times stop at 23:59.
        rule.onNodeWithText("Start").performScrollTo().performTextReplacement("24:00")
        rule.onNodeWithText("Save").performClick()
        waitFor { shows(hasText("Ora programului nu este validă.")) }
        // Neither refused attempt stored anything, so the schedule is still off.
        assertEquals(false, profile(ProfileId.CUSTOM).scheduleEnabled)

        rule.onNodeWithText("Start").performTextReplacement("22:30")
        rule.onNodeWithText("Save").performClick()
        waitFor { profile(ProfileId.CUSTOM).scheduleEnabled && !shows(hasText("Save")) }
        val saved = profile(ProfileId.CUSTOM)
        // 22:30 is 22×60+30 = 1350 minutes; the untouched end of 0 is midnight, and the mask has
        // only Monday set.
        assertEquals(listOf(22 * 60 + 30, 0, WeekdayMask.MONDAY), listOf(saved.scheduleStartMinutes, saved.scheduleEndMinutes, saved.scheduleDaysMask))
        scrollTo("Custom")
        rule.onNode(hasText("Custom") and hasText("Schedule: 22:30–00:00 · Monday")).assertExists()
    }
}
