/*
 * Tests the Recents screen against the call-log content provider. `open` registers the device
 * providers, inserts the three CALLS rows a minute apart, grants the permissions given and
 * launches MainActivity straight at Recents through an extra. The tests then wait for rows by
 * their text and check the order, the filter and search results, the permission requests, deletion
 * and the intents each action starts. `rowCount` reads the provider directly, so a deletion is
 * proven in the log and not only on screen.
 */
package com.fenleren.callgate

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RecentsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set inside `open` through `onActivity`, and read later for the permission requests and
     * intents seen by its shadow.
     */
    private lateinit var activity: MainActivity

    /** Registers the stand-in with CALLS (each a minute after the one before), grants, and opens Recents. */
    private fun open(vararg permissions: String) {
        DeviceProviders.register(app)
        CALLS.forEachIndexed { i, (number, name, type) ->
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                // An empty number is stored as restricted, so that row shows as a private number.
                put(CallLog.Calls.NUMBER_PRESENTATION, if (number.isEmpty()) CallLog.Calls.PRESENTATION_RESTRICTED else CallLog.Calls.PRESENTATION_ALLOWED)
                put(CallLog.Calls.CACHED_NAME, name)
                put(CallLog.Calls.TYPE, type)
                // Row i is i minutes after a fixed base time: 0, then +60 000 ms, then +120 000
                // ms, so the private row is the newest.
                put(CallLog.Calls.DATE, 1_700_000_000_000L + i * 60_000L)
                put(CallLog.Calls.DURATION, 65)
            })
        }
        // Notifications granted: otherwise the start-up request stays open and Android refuses a second one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *permissions)
        val intent = Intent(app, MainActivity::class.java).putExtra("com.fenleren.callgate.extra.START_DESTINATION", "RECENTS")
        // The activity is captured so tests can inspect its requests through its shadow.
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /**
     * Waits until the text's presence equals `present`; with false it waits for the text to
     * disappear.
     */
    private fun waitFor(text: String, present: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Counts every row with no projection or filter; `use` closes the cursor.
     */
    private fun rowCount() = app.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)!!.use { it.count }

    /**
     * A long press opens the row's menu, which holds the delete and clear options.
     */
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun listsNewestFirstFiltersAndSearches() {
        open(Manifest.permission.READ_CALL_LOG)
        waitFor("Ana")
        // Compares the top edges of the rows; a smaller value is higher on screen.
        val top = { name: String -> rule.onNodeWithText(name).getUnclippedBoundsInRoot().top }
        // Newest first means the private row (+2 min), then the missed row (+1 min), then the
        // first row.
        assertTrue(top("Private number") < top("Bogdan") && top("Bogdan") < top("Ana"))
        rule.onNodeWithText("All (3)").assertExists()
        // Only the single row of the missed type passes this filter, so the other named row goes.
        rule.onNodeWithText("Missed (1)").performClick()
        waitFor("Ana", present = false)
        rule.onNodeWithText("Bogdan").assertExists()
        rule.onNodeWithText("All (3)").performClick()
        val search = rule.onNode(hasSetTextAction())
        // Lowercase "ana" finds the capitalised name, so name search ignores case.
        search.performTextReplacement("ana")
        waitFor("Bogdan", present = false)
        rule.onNodeWithText("Ana").assertExists()
        // "0722-111" matches the stored "0722 111 222", so separators are ignored when matching
        // numbers.
        search.performTextReplacement("0722-111")
        waitFor("Ana")
        rule.onNodeWithText("Bogdan").assertDoesNotExist()
        search.performTextReplacement("zzz")
        waitFor("No matching calls")
    }

    @Test
    fun asksForThePermissionAndDeletingNeedsWriteAccess() {
        open()
        rule.onNodeWithText("Call log access is needed to show your recent calls.").assertExists()
        rule.onNodeWithText("Allow call log access").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Read and write access are asked for together in one request.
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        @Suppress("DEPRECATION") // ComponentActivity hands the answer to the launcher, as on the phone
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
        )
        waitFor("Ana")
        longPress("Ana")
        // Without write access the menu explains what is needed instead of offering delete, and
        // all 3 rows stay in the log.
        rule.onNodeWithText("Deleting calls needs permission to edit the call log.").assertExists()
        rule.onNodeWithText("Delete this entry").assertDoesNotExist()
        assertEquals(3, rowCount())
    }

    @Test
    fun deletesOneEntryAndClearsAllAfterConfirmation() {
        open(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        waitFor("Ana")
        longPress("Ana")
        rule.onNodeWithText("Delete this entry").performClick()
        waitFor("Ana", present = false)
        assertEquals(2, rowCount())
        longPress("Bogdan")
        rule.onNodeWithText("Clear call history").performClick()
        // Cancelling the confirmation deletes nothing.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(2, rowCount())
        rule.onNodeWithText("Clear call history").performClick()
        // The confirmation states how many rows remain, here 2 after the single delete.
        rule.onNodeWithText("All 2 calls will be removed from the phone's call log.").assertExists()
        rule.onNodeWithText("Clear all").performClick()
        waitFor("No recent calls")
        assertEquals(0, rowCount())
    }

    @Test
    fun callActionsOpenTheirIntents() {
        open(Manifest.permission.READ_CALL_LOG)
        waitFor("Bogdan")
        // Opens the row's actions, picks one and returns the next activity the screen started.
        val started = { action: String ->
            rule.onNodeWithText("Bogdan").performClick()
            rule.onNodeWithText(action).performClick()
            rule.waitForIdle()
            shadowOf(activity).nextStartedActivity
        }
        // Reduces an intent to its action, scheme:specific-part and package, so one string
        // comparison checks all three.
        val shown = { it: Intent -> "${it.action} ${it.data?.scheme}:${it.data?.schemeSpecificPart} ${it.`package`}" }
        // The stored local number 0733222333 becomes +40733222333 for SMS and 40733222333 in the
        // messaging web link, and is kept as stored for the dialer.
        assertEquals("${Intent.ACTION_SENDTO} smsto:+40733222333 null", shown(started("SMS")))
        assertEquals("${Intent.ACTION_VIEW} https://wa.me/40733222333 com.whatsapp", shown(started("WhatsApp")))
        assertEquals("${Intent.ACTION_DIAL} tel:0733222333 null", shown(started("Open in dialer")))
        rule.onNodeWithText("Bogdan").performClick()
        rule.onNodeWithText("Call back").performClick()
        // Call back needs CALL_PHONE, which was not granted, so the screen asks for it.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        rule.onNodeWithText("Private number").performClick()
        // A private row has no number to call, so its Call back action is disabled.
        rule.onNodeWithText("Call back").assertIsNotEnabled()
    }

    private companion object {
        /**
         * Each entry is number, cached name and call type; the third has an empty number and no
         * name.
         */
        val CALLS = listOf(
            Triple("0722 111 222", "Ana", CallLog.Calls.INCOMING_TYPE),
            Triple("0733222333", "Bogdan", CallLog.Calls.MISSED_TYPE),
            Triple("", null, CallLog.Calls.INCOMING_TYPE),
        )
    }
}
