/*
 * Drives MainActivity under Robolectric with native graphics and a fixed phone-sized screen. It
 * checks what the home, dashboard and navigation show for rows written straight into the app
 * database, and how call, dial and role intents are handled. Each test starts the activity through
 * launch(), which waits for Compose to settle, and ends it through the private use extension, so
 * the activity is closed even when an assertion fails. Shadows of TelecomManager, RoleManager and
 * the application grant roles and permissions, and record placed calls and started activities for
 * the assertions to read. The init block resets a static field of the view-model factory for every
 * test instance, so view models bind to this test's Application.
 */
package com.fenleren.callgate

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.telecom.TelecomManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.ui.ThemePack
import com.fenleren.callgate.ui.callGatePalette
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifiers give a compact 411dp by 891dp screen, which the wide dashboard test replaces
 * before it launches.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    /**
     * An empty compose rule launches nothing itself: activities come from ActivityScenario in
     * launch(), and the rule only finds nodes in whichever activity is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Gives direct access to the database, repository and appearanceStore, so tests can seed rows
     * and change settings without going through the UI.
     */
    private val app = ApplicationProvider.getApplicationContext<CallGateApp>()
    // The view model factory keeps the first test's Application in a static field: drop it.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    /**
     * The default intent opens the plain home screen, and waitForIdle lets the first frame compose
     * before any assertion. The caller must close the returned scenario, which every test does
     * through use.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }

    /**
     * ActivityScenario.onActivity runs the block on the main thread and waits for it, so the
     * captured reference is already set when it is returned.
     */
    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /**
     * For example, tel(ACTION_CALL, "0722123456") carries the data "tel:0722123456", which is the
     * exact string later compared with the placed call's address.
     */
    private fun tel(action: String, number: String) =
        Intent(action, Uri.fromParts("tel", number, null)).setClass(app, MainActivity::class.java)

    /**
     * The TelecomManager shadow records every outgoing call and holds the default dialer package.
     */
    private fun telecom() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Test
    fun homeShowsProtectionStateAndCountsFromRows() {
        // Seeds one REJECTED rule, one TRUSTED rule and one disabled ALLOWED rule, plus three
        // REJECT events and one ALLOW event, so the home counts have known values.
        runBlocking {
            val dao = app.database.callGateDao()
            dao.upsertRule(CallRuleEntity(normalizedNumber = "+40722000001", displayNumber = "0722 000 001", label = "A", ruleType = RuleType.REJECTED))
            dao.upsertRule(CallRuleEntity(normalizedNumber = "+40722000002", displayNumber = "0722 000 002", label = "B", ruleType = RuleType.TRUSTED))
            dao.upsertRule(CallRuleEntity(normalizedNumber = "+40722000003", displayNumber = "0722 000 003", label = "C", ruleType = RuleType.ALLOWED, enabled = false))
            repeat(3) { dao.insertEvent(CallEventEntity(normalizedNumber = "+40722000001", displayNumber = "x", action = ScreeningAction.REJECT, sourceRule = RuleType.REJECTED, note = "n")) }
            dao.insertEvent(CallEventEntity(normalizedNumber = "+40722000009", displayNumber = "y", action = ScreeningAction.ALLOW, sourceRule = null, note = "n"))
        }
        launch().use {
            // No screening role, default dialer or notification permission has been granted yet,
            // so the incomplete state and the "nu" screening line are expected.
            rule.onNodeWithText("Protecție incompletă").assertExists()
            // Counts arrive from the database after the first frame, so the test waits up to ten
            // seconds for a 3; once that node shows, the 2 is checked without waiting.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("3").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("2").assertExists()
            rule.onNodeWithText("Filtrare apeluri: nu", substring = true).assertExists()
        }
        // The role, the default dialer and POST_NOTIFICATIONS are all granted before the relaunch,
        // which must then show the active state.
        shadowOf(app.getSystemService(RoleManager::class.java)).apply {
            addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
            addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        }
        telecom().setDefaultDialerPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use { rule.onNodeWithText("Protecție activă").assertExists() }
    }

    @Test
    fun wideDashboardGrantsTemporaryAccessAndBlocksFromADecision() {
        // The qualifiers must change before launch, so that the activity starts in the wide layout
        // with its navigation rail.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp")
        val dao = app.database.callGateDao()
        runBlocking {
            // A single REJECT event with no source rule gives the dashboard a decision that offers
            // the one-hour allow and block buttons.
            dao.insertEvent(CallEventEntity(normalizedNumber = "+40722555111", displayNumber = "0722 555 111", action = ScreeningAction.REJECT, sourceRule = null, note = "Prefix block"))
        }
        launch().use {
            rule.onNodeWithText("Reguli").assertExists() // the rail shows every destination
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Permite 1 oră").fetchSemanticsNodes().isNotEmpty() }
            // The block button can lie below the visible area, so the scrollable container is
            // scrolled to it before any click.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("Blochează 1 oră"))
            rule.onNodeWithText("Permite 1 oră").performClick()
            rule.onNodeWithText("Blochează 1 oră").performClick()
            // The clicks write in the background, so the DAO is polled with the current time until
            // both an active access and an active block exist for the normalized number.
            rule.waitUntil(10_000) {
                val now = System.currentTimeMillis()
                runBlocking { dao.getActiveTemporaryAccess("+40722555111", now) != null && dao.getActiveTemporaryBlock("+40722555111", now) != null }
            }
        }
    }

    @Test
    fun destinationIsRememberedAcrossARestart() {
        // Moves Recents, then More, then Rules; waitForIdle lets the choice be stored before the
        // scenario closes.
        launch().use {
            rule.onNodeWithText("Recente").performClick()
            rule.onNodeWithText("Mai mult").performClick()
            rule.onNodeWithText("Reguli").performClick()
            rule.waitForIdle()
        }
        // Rules is not in the bottom bar, so MORE stands selected for it after the restart.
        launch().use { rule.onNodeWithText("Mai mult").assertIsSelected() }
        // A DIAL intent takes precedence over the stored destination and opens the dial tab.
        launch(tel(Intent.ACTION_DIAL, "0722123456")).use { rule.onNodeWithText("Apelare").assertIsSelected() }
    }

    @Test
    fun callIntentPlacesTheCallOrAsksFirst() {
        // With CALL_PHONE granted, ACTION_CALL places the call at once, with no screen in between.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        launch(tel(Intent.ACTION_CALL, "0722123456")).use {
            assertEquals("tel:0722123456", telecom().lastOutgoingCall.address.toString())
        }
        // With CALL_PHONE denied, the activity requests only that permission and places nothing,
        // so the count stays at the one call from the first launch.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        launch(tel(Intent.ACTION_CALL, "0733999888")).use { scenario ->
            val activity = activity(scenario)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
            assertEquals(1, telecom().allOutgoingCalls.size)
            // The shadow grants the permission before the result is delivered, so a permission
            // check made after the result agrees with it.
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            // Delivering the grant places the pending call to the second number, which the
            // activity keeps while the request is open.
            scenario.onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
            rule.waitForIdle()
            assertEquals("tel:0733999888", telecom().lastOutgoingCall.address.toString())
        }
    }

    @Test
    fun emergencyNumberWithoutPermissionOpensTheDialScreen() {
        // The app starts without CALL_PHONE, so "112" triggers a request. After the denial,
        // ACTION_DIAL opens with the same tel URI and no call is placed.
        launch(tel(Intent.ACTION_CALL, "112")).use { scenario ->
            val activity = activity(scenario)
            val request = shadowOf(activity).lastRequestedPermission
            scenario.onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
            rule.waitForIdle()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, started.action)
            assertEquals("tel:112", started.data.toString())
            assertEquals(0, telecom().allOutgoingCalls.size)
        }
    }

    @Test
    fun roleButtonLaunchesTheRoleRequest() {
        // The click must start an activity for result with ACTION_CHANGE_DEFAULT_DIALER, naming
        // this package as the new dialer.
        launch().use { scenario ->
            rule.onNodeWithText("Setează ca telefon implicit").performClick()
            val started = shadowOf(activity(scenario)).nextStartedActivityForResult.intent
            assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, started.action)
            assertEquals(app.packageName, started.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME))
        }
    }

    @Test
    fun storedThemePackChangesTheColoursDrawn() {
        // Draws the decor view into an ARGB bitmap and reads one pixel at the horizontal centre,
        // 17/20 of the way down; for an 1800px tall view that is row 1530. The point must land
        // where the plain background shows.
        fun backgroundPixel(scenario: ActivityScenario<MainActivity>): Int {
            rule.waitForIdle()
            val view = activity(scenario).window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel(view.width / 2, view.height * 17 / 20)
        }
        launch().use { scenario ->
            val aurora = backgroundPixel(scenario)
            // The expected colour comes from callGatePalette with the same two flags that the
            // PULSE assertion uses, so only the pack differs between the two.
            assertEquals(callGatePalette(ThemePack.AURORA, false, true).material.background.toArgb(), aurora)
            // The store change reaches the running activity without a relaunch; waitForIdle inside
            // backgroundPixel lets it recompose before the second draw.
            app.appearanceStore.setThemePack(ThemePack.PULSE)
            val pulse = backgroundPixel(scenario)
            assertNotEquals(aurora, pulse)
            assertEquals(callGatePalette(ThemePack.PULSE, false, true).material.background.toArgb(), pulse)
        }
    }

    /**
     * close() runs in finally, so a failed assertion still destroys the activity before the next
     * test launches one.
     */
    private fun <T : Activity> ActivityScenario<T>.use(block: (ActivityScenario<T>) -> Unit) = try { block(this) } finally { close() }
}
