/*
 * Renders the telecom call screen from a CallGateInCallUiState snapshot and the appearance
 * settings. The background media and the contact photo come from stores on the application object;
 * the photo lookup runs again whenever the number or the photo store's revision changes. While the
 * call is ringing, the screen offers Reject and Answer. Otherwise it shows the audio and call
 * controls in rows of three, an optional DTMF keypad and Hang up; these buttons call
 * CallGateInCallSession. Reaching STATE_DISCONNECTED calls onFinish.
 */
package com.fenleren.callgate.ui

import android.telecom.Call
import android.telecom.CallAudioState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.R
import com.fenleren.callgate.service.CallGateInCallSession
import com.fenleren.callgate.service.CallGateInCallUiState
import com.fenleren.callgate.service.isRingingCallState
import com.fenleren.callgate.service.notificationStatus
import kotlinx.coroutines.delay

/**
 * The call screen: the chosen call-screen background, the caller, the state and timer, then
 * Answer/Reject while ringing or the call controls, the keypad and Hang up otherwise.
 */
@Composable
internal fun InCallScreen(state: CallGateInCallUiState, appearance: AppearanceSettings, onFinish: () -> Unit) {
    // The cast requires the application object to be a CallGateApp; any other Application type
    // throws ClassCastException.
    val app = LocalContext.current.applicationContext as CallGateApp
    // remember has no key here, so the background media is read once and a later change in the
    // store appears only after the screen re-enters composition.
    val background = remember { app.callScreenBackgroundStore.getMedia() }
    val photoRevision by app.contactPhotoStore.revision.collectAsStateWithLifecycle()
    // produceState starts from null and restarts its producer when the number or the photo
    // revision changes, so no photo is drawn until the lookup sets a value.
    val photoUri by produceState<String?>(null, state.number, photoRevision) {
        value = app.contactPhotoStore.photoUriForNumber(state.number)
    }
    val photo = rememberBackgroundBitmap(photoUri, maxDimension = 320, refreshKey = photoRevision)
    val ringing = isRingingCallState(state.state)
    // The same check as the call notification's: an ended call closes the screen.
    if (state.state == Call.STATE_DISCONNECTED) LaunchedEffect(Unit) { onFinish() }
    Box(Modifier.fillMaxSize()) {
        background?.let { media ->
            CallScreenMediaBackground(media, Modifier.fillMaxSize())
            // The dimming layer lies between the media and the text: 80 % black in high contrast
            // and 45 % otherwise. When there is no media, neither layer is drawn.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (appearance.highContrast) 0.8f else 0.45f)))
        }
        Column(
            // Scrolls when the keypad and the controls are taller than the screen, so Hang up stays reachable.
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            photo?.let { Image(it, null, Modifier.size(112.dp).clip(CircleShape), contentScale = ContentScale.Crop) }
            val privateNumber = stringResource(R.string.private_number)
            // A blank number shows the private-number string. Otherwise the display name is shown,
            // or the number when the name is blank.
            val name = if (state.number.isBlank()) privateNumber else state.displayName.ifBlank { state.number }
            Text(name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // The number gets a line of its own only when the name line is not already showing the
            // number.
            if (state.number.isNotBlank() && state.number != name) Text(state.number, color = CallGateDesign.mutedAccent)
            Text(LocalContext.current.notificationStatus(state), color = CallGateDesign.brandAccent)
            // The timer appears only when a start time exists and the call is ACTIVE, so holding
            // or dialing hides it.
            state.startedAt?.takeIf { state.state == Call.STATE_ACTIVE }?.let { CallTimer(it) }
            Spacer(Modifier.weight(1f))
            if (ringing) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    InCallActionButton(
                        InCallAction(Icons.Default.CallEnd, stringResource(R.string.reject_call), onClick = rejectIncomingCall),
                        CallGateDesign.callReject,
                    )
                    InCallActionButton(
                        InCallAction(Icons.Default.Call, stringResource(R.string.answer_call), onClick = answerIncomingCall),
                        CallGateDesign.callAnswer,
                    )
                }
            } else {
                // The keypad sits above the controls while showKeypad is set, and the Keypad
                // action toggles it.
                if (state.showKeypad) DtmfKeypad()
                // listOfNotNull drops the Bluetooth action when the supported route mask lacks
                // ROUTE_BLUETOOTH, which leaves five actions instead of six.
                val actions = listOfNotNull(
                    InCallAction(Icons.Default.MicOff, "Mute", active = state.isMuted, onClick = CallGateInCallSession::toggleMute),
                    InCallAction(
                        Icons.AutoMirrored.Filled.VolumeUp, "Speaker",
                        active = state.audioRoute == CallAudioState.ROUTE_SPEAKER, onClick = CallGateInCallSession::toggleSpeaker,
                    ),
                    InCallAction(
                        Icons.Default.Bluetooth, "Bluetooth",
                        active = state.audioRoute == CallAudioState.ROUTE_BLUETOOTH, onClick = CallGateInCallSession::toggleBluetooth,
                    ).takeIf { state.supportedAudioRouteMask and CallAudioState.ROUTE_BLUETOOTH != 0 },
                    InCallAction(
                        Icons.Default.Pause, "Hold", enabled = state.canHold,
                        active = state.state == Call.STATE_HOLDING, onClick = CallGateInCallSession::toggleHold,
                    ),
                    InCallAction(Icons.Default.Dialpad, "Keypad", active = state.showKeypad, onClick = CallGateInCallSession::toggleKeypad),
                    InCallAction(
                        Icons.Default.SwapCalls, "Switch calls", enabled = state.canSwitchCalls,
                        onClick = CallGateInCallSession::switchToOtherCall,
                    ),
                )
                // chunked(3) gives two rows of three, or a row of three and a row of two when
                // Bluetooth is missing.
                actions.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        row.forEach { InCallActionButton(it, CallGateDesign.panelHigh) }
                    }
                }
                // Hang up sits outside the grid, so every non-ringing state shows it below the
                // controls.
                InCallActionButton(
                    InCallAction(Icons.Default.CallEnd, stringResource(R.string.hang_up_call), onClick = CallGateInCallSession::hangUp),
                    CallGateDesign.callReject,
                )
            }
        }
    }
}

/** Minutes and seconds since the call connected, ticking once a second. */
@Composable
private fun CallTimer(startedAt: Long) {
    // produceState is keyed on startedAt, so a new start time restarts the loop; the loop is
    // cancelled when the timer leaves composition.
    val now by produceState(System.currentTimeMillis(), startedAt) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Example: 125 000 ms elapsed gives 125 s, shown as "2:05"; a start time in the future clamps
    // to "0:00".
    val seconds = ((now - startedAt) / 1_000).coerceAtLeast(0)
    Text("%d:%02d".format(seconds / 60, seconds % 60), color = CallGateDesign.mutedAccent)
}

@Composable
private fun InCallActionButton(action: InCallAction, color: Color) {
    // Clicks are ignored when enabled is false. The merged semantics expose active as selected, so
    // a screen reader announces the control's state along with its label.
    Column(
        Modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(enabled = action.enabled, role = Role.Button, onClick = action.onClick)
            .semantics(mergeDescendants = true) { selected = action.active }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An active button fills the circle with the brand accent and uses a black icon; a
        // disabled one keeps its color at 40 % alpha.
        Box(
            Modifier.size(64.dp).clip(CircleShape)
                .background(if (action.active) CallGateDesign.brandAccent else color.copy(alpha = if (action.enabled) 1f else 0.4f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(action.icon, action.description, tint = if (action.active) Color.Black else Color.White)
        }
        Text(action.label, style = MaterialTheme.typography.labelMedium)
    }
}

/** The keypad: each key plays its DTMF tone for as long as it is held. */
@Composable
private fun DtmfKeypad() {
    // Each string is one row of keys, and each of its characters becomes one key.
    listOf("123", "456", "789", "*0#").forEach { keys ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The gesture detector is keyed on the digit, and onPress passes that Char to
            // playDtmfWhilePressed from inside the press scope.
            keys.forEach { digit ->
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(CallGateDesign.panel)
                        .pointerInput(digit) { detectTapGestures(onPress = { playDtmfWhilePressed(digit) }) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(digit.toString(), style = MaterialTheme.typography.headlineSmall)
                }
            }
        }
    }
}
