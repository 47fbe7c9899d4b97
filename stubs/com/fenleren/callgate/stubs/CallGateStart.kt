// The start command: launches CallGate's MainActivity under Robolectric (the host standing in for the
// phone), lets it settle, prints the texts on screen and writes a screenshot. It asserts nothing and the
// test command does not run it. Options are system properties:
//   -Dstart.action=DIAL|VIEW|CALL -Dstart.number=+40722123456   a tel: launch intent
//   -Dstart.destination=RULES                                   the start destination extra
//   -Dstart.wide=true                                           a wide (tablet) window
//   -Dcall.incoming=+40722123456                                an incoming call through InCallTelecom: InCallActivity
//   -Dcall.screen=+40722123456 (or -Dcall.screen= for a private caller)  screens an incoming call
//                                                               through TelecomScreeningStandIn first
//   mvn -B -q test -Dtest=CallGateStart -Dstart.destination=FIREWALL
package com.fenleren.callgate.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.fenleren.callgate.CallGateApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenleren.callgate.CallGateIntents
import com.fenleren.callgate.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CallGateStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        if (System.getProperty("start.wide") == "true") RuntimeEnvironment.setQualifiers("w1280dp-h800dp")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        DeviceProviders.register(context)
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("start.action")?.let { action ->
            intent.action = "android.intent.action.$action"
            intent.data = Uri.fromParts("tel", System.getProperty("start.number").orEmpty(), null)
        }
        System.getProperty("start.destination")?.let { intent.putExtra(CallGateIntents.EXTRA_START_DESTINATION, it) }
        System.getProperty("call.screen")?.let { number ->
            val response = TelecomScreeningStandIn.screen(context, number.ifBlank { null })
            println("== screened ${number.ifBlank { "a private caller" }}: " + (response?.run {
                "disallow=$disallowCall reject=$rejectCall silence=$silenceCall skipCallLog=$skipCallLog skipNotification=$skipNotification"
            } ?: "left alone"))
            val event = runBlocking { (context as CallGateApp).repository.events.first().firstOrNull() }
            println("== logged: ${event?.let { "${it.displayNumber} · ${it.action.title} · ${it.note}" }}")
        }
        val callIntent = System.getProperty("call.incoming")?.let { InCallTelecom.bind().run { incomingCall(it); idle(); startedInCallIntent() } }
        ActivityScenario.launch<Activity>(callIntent ?: intent).use { scenario ->
            rule.waitForIdle()
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
            }
            println("== CallGate on screen ==")
            texts.forEach(::println)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/callgate-start.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${out.absolutePath}")
            }
        }
    }
}
