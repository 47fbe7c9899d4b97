/*
 * Hosts the in-call Compose screen, themed by the app's appearance settings, and drives it from
 * the call session's UI state. While a call exists it shows InCallScreen and intercepts back. Once
 * no call remains it finishes the activity and removes its task. onStart and onStop report each
 * visibility change to InCallUiForegroundState.
 */
package com.fenleren.callgate.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.service.CallGateInCallSession
import com.fenleren.callgate.service.InCallUiForegroundState

class InCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = applicationContext as CallGateApp
        val appearanceStore = app.appearanceStore
        setContent {
            val appearance by appearanceStore.settings.collectAsStateWithLifecycle()
            CallGateTheme(appearance) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val state by CallGateInCallSession.uiState.collectAsStateWithLifecycle()
                    // Back is consumed for the whole call: it hides the keypad when the keypad is
                    // shown, and otherwise does nothing, so it never leaves the call screen.
                    BackHandler(enabled = state.hasCall) {
                        if (state.showKeypad) CallGateInCallSession.setKeypadVisible(false)
                    }
                    if (!state.hasCall) {
                        // The Unit key runs the close once when this branch is entered, not again
                        // on every recomposition while no call is present.
                        LaunchedEffect(Unit) {
                            closeInCallTask()
                        }
                    } else {
                        InCallScreen(
                            state = state,
                            appearance = appearance,
                            onFinish = ::closeInCallTask,
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        InCallUiForegroundState.onActivityStarted()
    }

    override fun onStop() {
        super.onStop()
        InCallUiForegroundState.onActivityStopped()
    }

    /**
     * Removing the task as well as finishing keeps the ended call screen out of the recent-apps
     * list.
     */
    private fun closeInCallTask() {
        finishAndRemoveTask()
    }
}
