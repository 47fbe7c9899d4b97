/*
 * Robolectric Compose tests for the Contacts screen of MainActivity, run against a contacts
 * provider set up by DeviceProviders.register and filled with three phone rows. Each test calls
 * launch, which seeds the provider and a REJECTED rule before starting the activity directly on
 * Contacts, and closes the scenario through use. The tests cover the letter index, the filter tabs
 * and search. They also cover copying a number and saving a rule from a contact's detail, and
 * replacing and removing a custom photo through a document picker result. The last test covers the
 * request shown when READ_CONTACTS is not granted.
 */
package com.fenleren.callgate.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.MainActivity
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.stubs.DeviceProviders
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h891dp")
class ContactsScreenTest {
    /**
     * Clears AndroidViewModelFactory's static instance so the view model is built against this
     * test's Application.
     */
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    /** Effects resume on the main thread, as on the phone: the photo import's toast needs its looper. */
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<CallGateApp>()

    /**
     * Writes a 40×30 solid-colour PNG into the app's files dir and returns the file; it serves
     * both as a provider photo and as the picked custom photo.
     */
    private fun image(name: String, color: Int) = File(app.filesDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Ana (favorite), Andrei (a REJECTED rule) and Bogdan (a provider photo) on the phone; Contacts opened. */
    private fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
        DeviceProviders.register(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // forEachIndexed gives contact ids 1 to 3 and lookup keys key1 to key3; only the first row
        // is starred, and the third (index 2) also gets a file photo.
        listOf(Triple("Ana Pop", "0722 111 111", 1), Triple("Andrei Ionescu", "0722 222 222", 0), Triple("Bogdan Marin", "0733 333 333", 0))
            .forEachIndexed { id, (name, number, starred) ->
                app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                    put("contact_id", id + 1); put("lookup", "key${id + 1}"); put("display_name", name); put("data1", number); put("starred", starred)
                    if (id == 2) put("photo_uri", Uri.fromFile(image("provider.png", android.graphics.Color.BLUE)).toString())
                })
            }
        // This rule puts the second contact under the With rules and Blocked tabs.
        runBlocking { app.repository.addRule("0722 222 222", "Spam", RuleType.REJECTED) }
        // The extra picks the starting destination, so no navigation clicks are needed.
        return ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("com.fenleren.callgate.extra.START_DESTINATION", "CONTACTS"))
    }

    /**
     * Asserts each of the three seeded names is present exactly when listed; called with no names,
     * it asserts that all three are gone.
     */
    private fun shows(vararg names: String) {
        listOf("Ana Pop", "Andrei Ionescu", "Bogdan Marin").forEach {
            if (it in names) rule.onNodeWithText(it).assertExists() else rule.onNodeWithText(it).assertDoesNotExist()
        }
    }

    /**
     * Requires the node's Text property to be exactly this one string.
     */
    private fun exactly(text: String) = SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString(text)))

    private fun tab(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun lettersFiltersAndSearch(): Unit = launch().use {
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("Bogdan Marin") > 0 && rule.onAllNodesWithTextCount("With rules 1") > 0 }
        // Letter headers and clickable letter chips carry the same text; the click-action matcher
        // tells them apart.
        rule.onNode(exactly("A") and !hasClickAction()).assertExists()
        rule.onNode(exactly("B") and !hasClickAction()).assertExists()
        // Clicking the B chip narrows the list to names under that letter.
        rule.onNode(exactly("B") and hasClickAction()).performClick()
        shows("Bogdan Marin")
        rule.onNodeWithText("All").performClick()
        shows("Ana Pop", "Andrei Ionescu", "Bogdan Marin")
        // Tab labels include their counts: one starred contact gives Favorites 1, and two contacts
        // without rules give No rule 2.
        tab("Favorites 1"); shows("Ana Pop")
        tab("With rules 1"); shows("Andrei Ionescu")
        tab("No rule 2"); shows("Ana Pop", "Bogdan Marin")
        tab("Blocked 1"); shows("Andrei Ionescu")
        tab("All 3")
        val search = rule.onNode(hasSetTextAction())
        search.performTextReplacement("bog"); shows("Bogdan Marin")
        // Search also matches digits: both contacts whose number starts with 0722 stay, and the
        // 0733 one is hidden.
        search.performTextReplacement("0722"); shows("Ana Pop", "Andrei Ionescu")
        // An unmatched query hides every contact and shows the empty-result text.
        search.performTextReplacement("zz"); shows()
        rule.onNodeWithText("No matching contact").assertExists()
    }

    @Test
    fun openedContactCopiesItsNumberAndGetsARule(): Unit = launch().use {
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("Bogdan Marin") > 0 }
        rule.onNodeWithText("Bogdan Marin").performClick()
        rule.onNodeWithText("Copy number").performClick()
        // Through the root's onCopy, as in the Dialer: the same clipboard text and message.
        assertEquals("0733 333 333", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Number copied", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Create CallGate rule").performClick()
        rule.onNodeWithText("Trusted").performClick()
        rule.onNodeWithText("Save").performClick()
        // Saving is asynchronous, so poll until the detail view shows the new rule type.
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("CallGate rule: Trusted") > 0 }
        // The rule is stored under the +40 form of the contact's 0733 number and labelled with the
        // contact's display name.
        val stored = runBlocking { app.repository.rules.first() }.single { it.normalizedNumber == "+40733333333" }
        assertEquals(RuleType.TRUSTED to "Bogdan Marin", stored.ruleType to stored.label)
        rule.onNodeWithContentDescription("Back to contacts").performClick()
        // The new rule raises the With rules count from 1 to 2.
        tab("With rules 2"); shows("Andrei Ionescu", "Bogdan Marin")
    }

    @Test
    fun customPhotoReplacesTheProviderPhotoUntilRemoved(): Unit = launch().use { scenario ->
        val revision = app.contactPhotoStore.revision
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescriptionCount("Photo of Bogdan Marin") > 0 }
        rule.onNodeWithText("Bogdan Marin").performClick()
        rule.onNodeWithText("Set photo").performClick()
        rule.onNodeWithText("Choose photo").performClick()
        // Answers the document picker with a file URI, as if the red image had been picked.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("custom.png", android.graphics.Color.RED))))
        }
        // waitForIdle lets the import's main-thread work run between checks of the revision.
        rule.waitUntil(5000) { rule.waitForIdle(); revision.value == 1L }
        rule.onNodeWithContentDescription("Back to contacts").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescriptionCount("Custom photo of Bogdan Marin") > 0 }
        rule.onNodeWithText("Bogdan Marin").performClick()
        rule.onNodeWithText("Change photo").performClick()
        rule.onNodeWithText("Remove custom photo").performClick()
        rule.waitUntil(5000) { rule.waitForIdle(); revision.value == 2L }
        rule.onNodeWithContentDescription("Back to contacts").performClick()
        // After removal the provider photo shows again and the custom one is gone.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescriptionCount("Photo of Bogdan Marin") > 0 }
        rule.onNodeWithContentDescription("Custom photo of Bogdan Marin").assertDoesNotExist()
    }

    @Test
    fun withoutThePermissionTheScreenAsksForIt(): Unit = launch(granted = false).use { scenario ->
        rule.onNodeWithText("Allow access to contacts").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
            // The shadow grant comes before the result is delivered, so the app's permission state
            // matches the granted result.
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("Bogdan Marin") > 0 }
    }

    /**
     * Counts nodes whose text contains the string; it gives 0 instead of failing, which suits
     * waitUntil polling.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(text)).fetchSemanticsNodes().size
}
