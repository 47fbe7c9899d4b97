/*
 * Exercises the in-call path under Robolectric with a bound InCallTelecom: the test injects calls,
 * audio states and removals through it, and it records each request the app sends back as a text
 * line in `requests`. After each injection or click, `telecom.idle()` and `rule.waitForIdle()`
 * must run before asserting, so that the app processes the change and the UI recomposes. The
 * shared `CallGateInCallSession.uiState` shows what the app derived, and the single active
 * notification shows what it posted. The call screen is launched only from the intent the app
 * itself started. Teardown unbinds, closes every screen that was opened and advances the clock so
 * that delayed work ends inside the test.
 */
package com.fenleren.callgate

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallAudioState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.service.CALL_NOTIFICATION_CHANNEL_ID
import com.fenleren.callgate.service.CallGateInCallSession
import com.fenleren.callgate.stubs.InCallTelecom
import com.fenleren.callgate.ui.InCallActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class InCallTest {
    /**
     * An empty compose rule starts no activity, so `ActivityScenario` launches each screen and the
     * rule only waits for Compose to settle.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CallGateApp>()
    private lateinit var telecom: InCallTelecom
    /**
     * Every opened screen is kept so teardown can close any that a failing test left open.
     */
    private val screens = mutableListOf<ActivityScenario<InCallActivity>>()
    /**
     * A getter, not a stored value: each read takes the session's current state, so assertions
     * after an idle see the latest call data.
     */
    private val session get() = CallGateInCallSession.uiState.value

    @Before
    fun bind() {
        // The proximity wake-lock level is reported as supported so the app can create the
        // proximity lock that the last test finds through `getLatestWakeLock`.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        telecom = InCallTelecom.bind()
    }

    @After
    fun unbind() {
        telecom.unbind()
        screens.forEach { it.close() }
        // Runs out main-looper tasks that fall due within 3 s of fake time, so delayed work posted
        // during the test runs here and not during the next test.
        idleFor(3_000)
    }

    /**
     * The main looper is paused under Robolectric, so this moves its clock forward and runs each
     * task that becomes due in that span.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * This is null both when there is no notification and when there is more than one, so a `!!`
     * on it fails in either case.
     */
    private fun notification() = app.getSystemService(NotificationManager::class.java).activeNotifications.singleOrNull()?.notification
    private fun Notification.intent(key: String) = extras.getParcelable(key, PendingIntent::class.java)!!
    /**
     * The screen opens from the intent the app asked to start, and `!!` fails the test if the app
     * started none.
     */
    private fun openScreen() = ActivityScenario.launch<InCallActivity>(telecom.startedInCallIntent()!!).also { screens += it; rule.waitForIdle() }
    /**
     * The click sends a request, then `telecom.idle()` lets the app handle its answer, and
     * `waitForIdle` redraws from the new session state.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { telecom.idle(); rule.waitForIdle() }
    /**
     * `isFinishing` is true only after the activity has called `finish()`; the scenario is then
     * closed so it does not stay resumed.
     */
    private fun assertClosed(screen: ActivityScenario<InCallActivity>) {
        rule.waitForIdle()
        screen.onActivity { assertTrue(it.isFinishing) }
        screen.close()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ringingCallShowsScreenAndNotificationWhoseButtonsAnswerAndHangUp() {
        // A call-screen background stored as a file (red), drawn under native graphics behind the caller.
        val image = File(app.filesDir, "background.png")
        // A plain 8×8 red image is enough, because the test checks only the hue of one drawn
        // pixel.
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        image.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.callScreenBackgroundStore.uriString = Uri.fromFile(image).toString()
        val id = telecom.incomingCall("+40722123456")
        telecom.idle()
        with(session) {
            assertTrue(hasCall)
            assertEquals("+40722123456", number)
            assertEquals(Call.STATE_RINGING, state)
            assertEquals(1, callCount)
        }
        // While the screen is launching the call stays on the quiet channel; if it never comes up,
        // the call rings on the call channel with a full-screen intent.
        assertEquals("callgate_active_calls_in_app", notification()!!.channelId)
        // Advancing 2.5 s with no screen shown lets the launch wait expire, so the notification
        // moves to the call channel with a full-screen intent.
        idleFor(2_500)
        val ringing = notification()!!
        assertEquals(CALL_NOTIFICATION_CHANNEL_ID, ringing.channelId)
        assertNotNull(ringing.fullScreenIntent)
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, ringing.extras.getInt(Notification.EXTRA_CALL_TYPE))

        val screen = openScreen()
        rule.onNodeWithText("+40722123456").assertIsDisplayed()
        rule.onNodeWithText("Incoming call").assertIsDisplayed()
        rule.onNodeWithText("Reject").assertIsDisplayed()
        screen.onActivity { activity ->
            val view = activity.window.decorView
            // Draws the whole window into a bitmap; the pixel two columns in from the left at half
            // height lies beside the caller text, where only the background shows.
            val drawn = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val pixel = drawn.getPixel(2, view.height / 2)
            // The loose bounds allow for scaling and blending: the check wants mostly red, not
            // exactly `Color.RED`.
            assertTrue(Color.red(pixel) > 100 && Color.green(pixel) < 40 && Color.blue(pixel) < 40)
        }
        // Once the screen is up, the notification drops back to the quiet in-app channel.
        assertEquals("callgate_active_calls_in_app", notification()!!.channelId)

        // The answer intent comes from the ringing notification captured earlier, not from the
        // current one, so the old notification's actions must still work.
        ringing.intent(Notification.EXTRA_ANSWER_INTENT).send()
        telecom.idle()
        assertTrue("answerCall $id 0" in telecom.requests)
        assertEquals(Call.STATE_ACTIVE, session.state)
        rule.onNodeWithText("Call in progress").assertIsDisplayed()
        rule.onNodeWithText("Hang up").assertIsDisplayed()
        val ongoing = notification()!!
        assertEquals(Notification.CallStyle.CALL_TYPE_ONGOING, ongoing.extras.getInt(Notification.EXTRA_CALL_TYPE))

        ongoing.intent(Notification.EXTRA_HANG_UP_INTENT).send()
        telecom.idle()
        assertTrue("disconnectCall $id" in telecom.requests)
        assertFalse(session.hasCall)
        assertNull(notification())
        assertClosed(screen)
        // After hang-up the app has no in-call intent pending, so a new screen would not open.
        assertNull(telecom.startedInCallIntent())
    }

    @Test
    fun callActionsFromTheScreen() {
        val rejected = telecom.incomingCall("+40722123456")
        telecom.idle()
        val first = openScreen()
        click("Reject")
        // The request text must match exactly, including its trailing fields, because `in`
        // compares whole lines.
        assertTrue("rejectCall $rejected false null" in telecom.requests)
        assertClosed(first)

        val id = telecom.incomingCall("+40722123456")
        telecom.idle()
        val screen = openScreen()
        click("Answer")
        assertEquals(Call.STATE_ACTIVE, session.state)
        // With one call there is nothing to switch to, and no Bluetooth button shows while the
        // reported audio state does not include Bluetooth.
        rule.onNodeWithText("Switch calls").assertIsNotEnabled()
        rule.onNodeWithText("Bluetooth").assertDoesNotExist()

        click("Mute")
        assertTrue("mute true" in telecom.requests && session.isMuted)
        rule.onNodeWithText("Mute").assertIsSelected()
        click("Speaker")
        assertTrue("setAudioRoute ${CallAudioState.ROUTE_SPEAKER} null" in telecom.requests)
        assertEquals(CallAudioState.ROUTE_SPEAKER, session.audioRoute)
        rule.onNodeWithText("Speaker").assertIsSelected()
        // A state that is muted, routed to the speaker and supports every route (`ROUTE_ALL`)
        // brings in the Bluetooth button used next.
        telecom.setAudio(CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_ALL))
        telecom.idle()
        click("Bluetooth")
        assertTrue("setAudioRoute ${CallAudioState.ROUTE_BLUETOOTH} null" in telecom.requests)

        rule.onNodeWithText("Hold").assertIsEnabled()
        click("Hold")
        assertEquals(Call.STATE_HOLDING, session.state)
        rule.onNodeWithText("On hold").assertIsDisplayed()
        // The same button toggles: a second click on Hold sends `unholdCall`, and the call is
        // active again.
        click("Hold")
        assertTrue("holdCall $id" in telecom.requests && "unholdCall $id" in telecom.requests)
        assertEquals(Call.STATE_ACTIVE, session.state)

        // A key plays its tone while held, and the tone stops (after its shortest length) on release.
        click("Keypad")
        // Only the press is sent, so the tone starts and must not stop until the release below.
        rule.onNodeWithText("5").performTouchInput { down(center) }
        rule.waitForIdle()
        assertTrue("playDtmfTone $id 5" in telecom.requests)
        assertFalse("stopDtmfTone $id" in telecom.requests)
        rule.onNodeWithText("5").performTouchInput { up() }
        // 200 ms of fake time covers the tone's shortest length, after which the release is
        // allowed to stop it.
        idleFor(200)
        assertTrue("stopDtmfTone $id" in telecom.requests)

        // With the keypad open the screen scrolls, so that Hang up and its label come whole onto it.
        val hangUp = rule.onNodeWithText("Hang up").performScrollTo().fetchSemanticsNode().boundsInRoot
        assertTrue(hangUp.bottom <= rule.onRoot().fetchSemanticsNode().boundsInRoot.bottom)
        click("Hang up")
        assertTrue("disconnectCall $id" in telecom.requests)
        assertClosed(screen)
    }

    @Test
    fun secondCallShowsTheCountAndSwitches() {
        // One active call plus one ringing call makes a count of 2, and the screen shows the
        // newer, incoming call.
        val first = telecom.activeCall("+40722111111")
        val second = telecom.incomingCall("+40722222222")
        telecom.idle()
        openScreen()
        rule.onNodeWithText("+40722222222").assertIsDisplayed()
        rule.onNodeWithText("2 calls · Incoming call").assertIsDisplayed()
        click("Answer")
        rule.onNodeWithText("2 calls · Call in progress").assertIsDisplayed()

        rule.onNodeWithText("Switch calls").assertIsEnabled()
        click("Switch calls")
        // Switching holds the answered call first and only then unholds the other one, so the last
        // two requests must come in that order.
        assertEquals(listOf("holdCall $second", "unholdCall $first"), telecom.requests.takeLast(2))
        assertEquals("+40722111111", session.number)
        rule.onNodeWithText("+40722111111").assertIsDisplayed()

        // The other side of the active call hangs up: the held call is left, alone.
        telecom.remove(first)
        telecom.idle()
        rule.waitForIdle()
        assertEquals(1, session.callCount)
        rule.onNodeWithText("On hold").assertIsDisplayed()
        rule.onNodeWithText("Switch calls").assertIsNotEnabled()
    }

    @Test
    fun privateCallerFollowsTheProfilePrivateActionAndIsRecorded() = runBlocking {
        val dao = app.database.callGateDao()
        app.repository.ensureDefaults()
        // Polls up to 500 times, sleeping 10 ms each time (about 5 s plus idle time), and runs
        // `telecom.idle()` on every round so the app's screening work can finish; it throws if the
        // condition never holds.
        fun await(condition: () -> Boolean) {
            repeat(500) { if (condition()) return; telecom.idle(); Thread.sleep(10) }
            throw AssertionError("timed out")
        }
        // Only events whose note starts with the private-fallback prefix count, so other logged
        // events do not change the sizes checked below.
        suspend fun privateEvents() = dao.observeEvents().first().filter { it.note.startsWith("In-call private fallback") }

        // NORMAL rejects private callers: the call is rejected and never shown.
        val rejected = telecom.incomingCall(null)
        // `privateEvents` suspends, so it needs its own `runBlocking` inside the plain lambda that
        // `await` takes.
        await { runBlocking { privateEvents().isNotEmpty() } }
        assertTrue("rejectCall $rejected false null" in telecom.requests)
        assertFalse(session.hasCall)
        assertNull(telecom.startedInCallIntent())
        assertEquals(ScreeningAction.REJECT, privateEvents().single().action)
        // A private caller has no number, so the stored event has a null normalized number.
        assertNull(privateEvents().single().normalizedNumber)

        // Silence: the call is presented, as a private number.
        val normal = dao.getProfiles().first { it.profileId == ProfileId.NORMAL }
        // Setting the NORMAL profile's private action to SILENCE makes the next private call be
        // presented instead of rejected.
        app.repository.saveProfile(normal.copy(privateAction = ProfileAction.SILENCE))
        telecom.incomingCall(null)
        await { session.hasCall }
        // The session holds an empty string for a private caller, and the screen shows the Private
        // number label in its place.
        assertEquals("", session.number)
        openScreen()
        rule.onNodeWithText("Private number").assertIsDisplayed()
        await { runBlocking { privateEvents().size == 2 } }
        // `first()` gives the SILENCE event, so the list from `observeEvents` puts the newer event
        // ahead of the older REJECT.
        assertEquals(ScreeningAction.SILENCE, privateEvents().first().action)
    }

    @Test
    fun proximityLockIsHeldOnlyDuringAnEarpieceCall() {
        val id = telecom.incomingCall("+40722123456")
        telecom.idle()
        // The newest wake lock created is the app's proximity lock, as its tag shows; it is not
        // held while the call is ringing.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("CallGate:InCallProximity", shadowOf(lock).tag)
        assertFalse(lock.isHeld)
        // Answering through the session needs no screen; an answered call on the earpiece takes
        // the lock.
        CallGateInCallSession.answer()
        telecom.idle()
        assertTrue(lock.isHeld)
        // The speaker route releases the lock, the earpiece route takes it again, and removing the
        // call releases it.
        telecom.setAudio(CallAudioState(false, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_ALL))
        telecom.idle()
        assertFalse(lock.isHeld)
        telecom.setAudio(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_ALL))
        telecom.idle()
        assertTrue(lock.isHeld)
        telecom.remove(id)
        telecom.idle()
        assertFalse(lock.isHeld)
    }
}
