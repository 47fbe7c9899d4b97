/*
 * Robolectric Compose tests for the Dialer screen of MainActivity. launch grants notifications and
 * starts the activity, on the Dialer destination by default. The helpers type digits on the
 * keypad, scroll to action tiles and read the stored rules. Tests cover filling the number field
 * from a DIAL intent and a later VIEW intent, and the CALL_PHONE request before a call is placed
 * through TelecomManager. They also cover the intents started by the SMS and chat buttons together
 * with clipboard copy, and the contact lookup and rule dialog for a typed number.
 */
package com.fenleren.callgate.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.TelecomManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.MainActivity
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.stubs.DeviceProviders
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h891dp")
class DialerScreenTest {
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CallGateApp>()
    /**
     * The finder is only evaluated when the interaction is used, so it can be declared before any
     * activity is launched.
     */
    private val number = rule.onNode(hasSetTextAction() and hasText("Number"))

    /** Notifications are allowed first: the start-up request for them would turn away the CALL_PHONE one. */
    private fun launch(intent: Intent = Intent().putExtra("com.fenleren.callgate.extra.START_DESTINATION", "DIALER")): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /**
     * Each character clicks the keypad key with that text; excluding text-entry nodes keeps the
     * number field from matching.
     */
    private fun type(digits: String) = digits.forEach {
        rule.onNode(hasText(it.toString()) and hasClickAction() and !hasSetTextAction()).performClick()
    }

    private fun tile(text: String) {
        // Tiles sit in a scrollable container and may be off screen, so scroll before clicking.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun rules() = runBlocking { app.repository.rules.first() }

    @Test
    fun dialIntentFillsTheNumberAndANewLaunchRefillsIt() {
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:0722123456"))
        launch(dial).use { scenario ->
            number.assert(hasText("0722123456"))
            scenario.onActivity {
                // A second intent delivered to the running activity; the %20 escapes appear as
                // spaces in the shown number.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("tel:0733%20000%20111")))
            }
            number.assert(hasText("0733 000 111"))
            // The scenario knows its activity by the launching intent, which onNewIntent replaced.
            scenario.onActivity { it.intent = dial }
        }
    }

    @Test
    fun keypadCallAsksForThePermissionThenPlacesTheCall(): Unit = launch().use { scenario ->
        type("07221234567*#+")
        repeat(4) { rule.onNodeWithContentDescription("Delete").performClick() }
        number.assert(hasText("0722123456"))
        // The first Call only asks for CALL_PHONE; the call is placed after the granted result is
        // delivered.
        rule.onNodeWithText("Call").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Waits for the single outgoing call made after the grant.
        rule.waitUntil(5000) { telecom.allOutgoingCalls.size == 1 }
        assertEquals("tel:0722123456", telecom.lastOutgoingCall.address.toString())
        // With the permission held, a second Call places its call at once, with no new request.
        rule.onNodeWithText("Call").performClick()
        assertEquals(2, telecom.allOutgoingCalls.size)
    }

    @Test
    fun smsChatsAndCopyStartTheirIntents() {
        // A launcher entry is registered for this package so the third chat button finds an
        // activity to start.
        val nextChat = "com.fenleren.genys.millochat"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(nextChat),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = nextChat; name = "$nextChat.Main" } },
        )
        launch().use { scenario ->
            type("0722123456")
            val clipboard = app.getSystemService(ClipboardManager::class.java)
            rule.onNodeWithText("Copy number").performClick()
            assertEquals("0722123456", clipboard.primaryClip!!.getItemAt(0).text)
            // The SMS button and the two chat buttons are clicked in that order.
            listOf("SMS", "WhatsApp", "NextChat").forEach { rule.onNodeWithText(it).performClick() }
            scenario.onActivity { activity ->
                val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
                assertEquals(listOf(Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_MAIN), started.map { it.action })
                // The SMS intent carries the number in +40 international form.
                assertEquals("+40722123456", started[0].data!!.schemeSpecificPart)
                // The chat link drops the plus sign and targets one package.
                assertEquals("https://wa.me/40722123456" to "com.whatsapp", started[1].data.toString() to started[1].`package`)
                // Accepts the target package either from an explicit component or from setPackage.
                assertEquals(nextChat, started[2].component?.packageName ?: started[2].`package`)
            }
            // By now the clipboard holds the +40 form rather than the typed digits.
            assertEquals("+40722123456", clipboard.primaryClip!!.getItemAt(0).text)
        }
    }

    @Test
    fun typedNumberShowsItsContactAndTheRuleDialogSavesOrRefuses() {
        DeviceProviders.register(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put("contact_id", 1); put("lookup", "key1"); put("display_name", "Ana Pop"); put("data1", "0722 111 111")
        })
        launch().use {
            type("0722111111")
            rule.onNodeWithText("Ana Pop").assertExists()
            // Before saving, the lookup finds the contact but no rule for it.
            rule.onNodeWithText("No CallGate rule").assertExists()
            tile("Create CallGate rule")
            rule.onNodeWithText("Rejected").performClick()
            rule.onNodeWithText("Save").performClick()
            rule.waitUntil(5000) { rules().isNotEmpty() }
            // The rule is stored in +40 form and labelled with the contact's name.
            assertEquals(listOf(Triple("+40722111111", "Ana Pop", RuleType.REJECTED)), rules().map { Triple(it.normalizedNumber, it.label, it.ruleType) })
            rule.onNodeWithText("CallGate rule: Rejected · Ana Pop").assertExists()
            tile("Change CallGate rule")
            // Replaces the stored number with a two-digit one that the dialog must refuse.
            rule.onNode(hasSetTextAction() and hasText("+40722111111")).performTextReplacement("12")
            rule.onNodeWithText("Save").performClick()
            // runCatching turns the failing assertion into false, so waitUntil keeps polling until
            // the validation message shows.
            rule.waitUntil(5000) { runCatching { rule.onNodeWithText("Numărul nu este valid.").assertExists() }.isSuccess }
            // The refused edit leaves the earlier rule as the only one stored.
            assertEquals(1, rules().size)
        }
    }
}
