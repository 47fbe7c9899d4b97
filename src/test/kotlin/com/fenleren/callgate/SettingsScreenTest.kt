/*
 * Tests the settings screen of MainActivity with native drawing. Switch cards are toggled and
 * `waitFor` polls the DAO until the stored value changes, after which the card's state text and
 * the status summary are checked. Permission and picker requests are read from the activity's
 * shadow, and results are sent back through it. Appearance values are read from `appearanceStore`
 * without waiting, and `show` scrolls the outer list before each item is used.
 */
package com.fenleren.callgate

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.data.AutoReplySettingsEntity
import com.fenleren.callgate.data.CallGateDao
import com.fenleren.callgate.ui.CallGateViewModel
import com.fenleren.callgate.ui.ThemePack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The application of the current activity, read again each time it is used.
     */
    private val app get() = rule.activity.application as CallGateApp
    /** The view model's database: under Robolectric its factory keeps the first test's application. */
    private val dao get() =
        ViewModelProvider(rule.activity)[CallGateViewModel::class.java].getApplication<CallGateApp>().database.callGateDao()

    @Before
    fun openSettings() {
        rule.onNodeWithText("Setări").performClick()
        rule.onNodeWithText("Stare CallGate").assertExists()
    }

    /**
     * Picks the scrollable node that has no scrollable ancestor, so an inner scrolling row is not
     * the one scrolled.
     */
    private fun show(text: String) = rule.onNode(hasScrollToNodeAction() and !hasAnyAncestor(hasScrollToNodeAction()))
        .performScrollToNode(hasText(text))

    /** The node matching [matcher], once the state flows have brought it. */
    private fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits until a match exists, then returns it; `onNode` still fails if more than one node
        // matches.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }

    /** The switch card with [title] showing [state]. */
    private fun card(title: String, state: String): SemanticsNodeInteraction {
        show(title)
        // Title and state must be in the same node, so the state text belongs to this card and not
        // to another one.
        return shown(hasText(title) and hasText(state))
    }

    private fun toggle(title: String) { show(title); rule.onNodeWithText(title).performClick() }

    /** Waits for [condition], letting the main looper run the view model's coroutines meanwhile. */
    private fun waitFor(condition: suspend CallGateDao.() -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); val dao = dao; runBlocking(Dispatchers.IO) { dao.condition() } }

    @Test
    fun switchesStoreTheirValuesAndStateTextsFollow() {
        card("Protecție activată", "Activă").assertIsOn()
        toggle("Protecție activată")
        waitFor { getSettings()?.enabled == false }
        card("Protecție activată", "În pauză").assertIsOff()
        shown(hasText("Protecție: În pauză"))
        // Switched back on while notifications are missing: the notification settings open.
        toggle("Protecție activată")
        waitFor { getSettings()?.enabled == true }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)

        val hide = "Ascunde apelurile respinse din jurnalul sistemului"
        card(hide, "Numai în CallGate").assertIsOn()
        toggle(hide)
        waitFor { getSettings()?.hideBlockedFromSystemLog == false }
        card(hide, "Vizibil în jurnal").assertIsOff()
        shown(hasText("Apeluri respinse: Vizibile în jurnal"))

        // Soft Reply on without SEND_SMS asks for it; once granted (seen on resume) it is ready.
        val sms = "Trimite un SMS automat"
        card(sms, "Dezactivat").assertIsOff()
        toggle(sms)
        waitFor { getAutoReplySettings()?.softRejectSmsEnabled == true }
        card(sms, "Permisiune necesară").assertIsOn()
        // Only SEND_SMS is requested when the SMS switch goes on.
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Moving down to STARTED pauses the activity, so moving back to RESUMED makes it resume
        // and check the permission again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        card(sms, "Pregătit").assertIsOn()
        shown(hasText("SMS automat: Pregătit"))

        val store = app.appearanceStore
        card("Mișcare", "Activă").assertIsOn()
        toggle("Mișcare")
        card("Mișcare", "Redusă").assertIsOff()
        // The appearance store updates at once, so its current value can be read without polling.
        assertEquals(false, store.settings.value.motionEnabled)
        card("Contrast ridicat", "Standard").assertIsOff()
        toggle("Contrast ridicat")
        card("Contrast ridicat", "Activ").assertIsOn()
        assertEquals(true, store.settings.value.highContrast)
    }

    @Test
    fun messageIsCheckedBeforeItIsSaved() {
        show("Salvează mesajul")
        val field = rule.onNode(hasSetTextAction())
        val default = AutoReplySettingsEntity.DEFAULT_SOFT_REJECT_MESSAGE
        // A message of spaces only and one of 481 characters are both refused, because the limit
        // is 480.
        for ((text, error) in listOf("   " to "Mesajul nu poate fi gol.", "a".repeat(481) to "Mesajul poate avea cel mult 480 caractere.")) {
            field.performTextReplacement(text)
            show("Salvează mesajul")
            rule.onNodeWithText("Salvează mesajul").performClick()
            // The error text is searched in the unmerged tree, because the text field merges its
            // children into one node.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(error), true).fetchSemanticsNodes().isNotEmpty() }
            // The stored message must still be the default; a missing row also counts as the
            // default.
            assertEquals(default, dao.let { runBlocking(Dispatchers.IO) { it.getAutoReplySettings() } }?.message ?: default)
        }
        // Spaces around the message are trimmed before it is saved.
        field.performTextReplacement("  Revin eu cu un apel.  ")
        show("Salvează mesajul")
        rule.onNodeWithText("Salvează mesajul").performClick()
        waitFor { getAutoReplySettings()?.message == "Revin eu cu un apel." }
        rule.onNodeWithText("Mesajul poate avea cel mult 480 caractere.").assertDoesNotExist()
    }

    @Test
    fun cooldownChipStoresItsHours() {
        show("72h")
        // 24h is selected by default.
        rule.onNodeWithText("24h").assertIsSelected()
        rule.onNodeWithText("6h").performClick()
        waitFor { getAutoReplySettings()?.cooldownHours == 6 }
        // The new chip becomes selected only after the stored value comes back through the state
        // flow.
        shown(hasText("6h") and isSelected())
        rule.onNodeWithText("24h").assertIsNotSelected()
    }

    @Test
    fun themePackChangesTheColoursDrawn() {
        // Draws the window and takes the pixel two columns in at half height, where only the
        // background shows.
        fun backgroundPixel(): Int {
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel(2, view.height / 2)
        }
        val before = backgroundPixel()
        show("Sentinel")
        rule.onNodeWithText("Sentinel").performClick()
        assertEquals(ThemePack.SENTINEL, app.appearanceStore.settings.value.themePack)
        rule.onNode(hasText("Sentinel") and hasText("Tema activă")).assertIsSelected()
        // The same pixel has a different colour once the theme pack changes.
        assertNotEquals(before, backgroundPixel())
    }

    @Test
    fun backgroundsAreChosenThroughThePickerAndCleared() {
        // This content URI is only returned as the picker's result; nothing opens it here.
        val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A42")
        fun pick(choose: String, title: String, expectedTypes: List<String>) {
            show(title)
            rule.onNodeWithText(choose).performClick()
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            assertEquals(expectedTypes, request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            // Answers the open-document request with RESULT_OK and the chosen URI, as the picker
            // would.
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitForIdle()
        }
        pick("Alege imagine", "Fundalul aplicației", listOf("image/*"))
        assertEquals(uri.toString(), app.appearanceStore.settings.value.appBackgroundUri)
        // The call-screen picker accepts video as well as images.
        pick("Alege imagine sau video", "Fundalul ecranului de apel", listOf("image/*", "video/*"))
        assertEquals(uri.toString(), app.callScreenBackgroundStore.uriString)
        show("Fundalul ecranului de apel")
        rule.onAllNodes(hasText("Imagine aleasă")).assertCountEquals(2)

        // Clicks both Remove buttons, clearing both backgrounds.
        rule.onAllNodes(hasText("Elimină")).apply { get(1).performClick(); get(0).performClick() }
        rule.waitForIdle()
        assertNull(app.appearanceStore.settings.value.appBackgroundUri)
        assertNull(app.callScreenBackgroundStore.uriString)
        rule.onAllNodes(hasText("Niciun fundal ales")).assertCountEquals(2)
    }

    @Test
    fun quickLinksOpenContactsFirewallAndActivity() {
        // The screen records the last destination in this preferences file, which is used to check
        // each quick link.
        val saved = app.getSharedPreferences("callgate_navigation", Context.MODE_PRIVATE)
        for ((title, destination) in listOf("Contacte" to "CONTACTS", "Firewall" to "FIREWALL", "Activitate" to "ACTIVITY")) {
            rule.onNodeWithText("Setări").performClick()
            // Matching clickable and not selectable skips a selectable node with the same title,
            // so the quick link itself is clicked.
            rule.onNode(hasText(title) and hasClickAction() and !isSelectable()).performClick()
            rule.onNodeWithText("Stare CallGate").assertDoesNotExist()
            // Each link leaves Settings, and the store records where it went.
            assertEquals(destination, saved.getString("last_destination", null))
        }
    }
}
