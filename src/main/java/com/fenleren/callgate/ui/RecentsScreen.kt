/*
 * Shows the phone's call log in Jetpack Compose. RecentsScreen checks call-log access, then holds
 * the search text, the type filter and the call whose sheet is open. It passes these states, the
 * per-type counts and the filtered list to deviceCallLogItems through DeviceCallLogItemsLambda,
 * which fills the LazyColumn with a search row, filter chips and either an empty state or one row
 * per visible call. Setting actionCall or managementCall to an entry makes RecentsScreen open the
 * action sheet or the management sheet, and each sheet's dismiss sets it back to null. The
 * file-wide unchecked-cast suppression covers the casts from star-projected lists, maps, states
 * and functions back to their real types.
 */
@file:Suppress("UNCHECKED_CAST")

package com.fenleren.callgate.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenleren.callgate.data.DeviceCallLogEntry
import com.fenleren.callgate.data.DeviceCallType
import java.text.DateFormat
import java.util.Date

/** Restart of the Recents screen (held by RecentsContentLambda). */
internal fun recentsContent(
    recentCalls: List<*>, photoUris: Map<*, *>, photoRevision: Long, loading: Boolean, callLogGranted: Boolean,
    onRequestPermission: Function0<*>, onRefresh: Function0<*>, onClearAll: Function0<*>,
    onCall: Function1<*, *>, onSms: Function1<*, *>, onWhatsApp: Function1<*, *>, onWhatsAppVideo: Function1<*, *>,
    onNextChat: Function1<*, *>, onCopy: Function1<*, *>, onOpenDialer: Function1<*, *>,
    @Suppress("UNUSED_PARAMETER") changed: Int, @Suppress("UNUSED_PARAMETER") defaults: Int,
    composer: Composer, force: Int,
): Any? = replay(composer, force) {
    // These casts give back the types RecentsScreen declares. Generic casts are unchecked, so a
    // list or function with the wrong element type passes here and fails only where an element or
    // argument is used; changed and defaults are not read.
    RecentsScreen(
        recentCalls as List<DeviceCallLogEntry>, photoUris as Map<String, String>, photoRevision, loading, callLogGranted,
        onRequestPermission as () -> Unit, onRefresh as () -> Unit, onClearAll as () -> Unit,
        onCall as (String) -> Unit, onSms as (String) -> Unit, onWhatsApp as (String) -> Unit, onWhatsAppVideo as (String) -> Unit,
        onNextChat as (String) -> Unit, onCopy as (String) -> Unit, onOpenDialer as (String) -> Unit,
    )
}

/** The phone's call log: search, type filter, rows, and the action and management sheets. */
@Composable
internal fun RecentsScreen(
    recentCalls: List<DeviceCallLogEntry>,
    contactPhotoUrisByNumber: Map<String, String>,
    contactPhotoRevision: Long,
    loading: Boolean,
    callLogGranted: Boolean,
    onRequestPermission: () -> Unit,
    onRefresh: () -> Unit,
    onClearAll: () -> Unit,
    onCall: (String) -> Unit,
    onSms: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onWhatsAppVideo: (String) -> Unit,
    onNextChat: (String) -> Unit,
    onCopy: (String) -> Unit,
    onOpenDialer: (String) -> Unit,
) {
    // Without read access, composition stops after the prompt, so the view model and the
    // remembered states below are never created; once access is granted they start from their
    // initial values.
    if (!callLogGranted) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Call log access is needed to show your recent calls.", textAlign = TextAlign.Center)
            Button(onClick = onRequestPermission, modifier = Modifier.padding(top = 12.dp)) { Text("Allow call log access") }
        }
        return
    }
    // The view model is used only to delete a single entry from the management sheet; every other
    // action arrives as a callback parameter.
    val viewModel: CallGateViewModel = viewModel()
    // Query and filter use rememberSaveable, so they survive configuration changes; a null filter
    // means All.
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf<DeviceCallType?>(null) }
    // The open-sheet states use plain remember, so an open sheet is not restored after recreation.
    val actionCall = remember { mutableStateOf<DeviceCallLogEntry?>(null) }
    val managementCall = remember { mutableStateOf<DeviceCallLogEntry?>(null) }
    // Trimming makes " 555 " search as "555", and a query of only spaces becomes empty, which
    // matches every call.
    val search = query.value.trim()
    // The type filter and the search both apply here. The chip counts below come from the full
    // recentCalls, so with 3 missed calls, picking Missed and typing "Ann" still shows "Missed
    // (3)".
    val visible = recentCalls.filter { (filter.value == null || it.type == filter.value) && it.matches(search) }
    Column(Modifier.fillMaxSize()) {
        // The bar is drawn above the list while loading, and the rows already present stay
        // visible.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // firstOrNull passes null as latest when the log is empty; which entry counts as
            // latest depends on the order the caller gives recentCalls.
            DeviceCallLogItemsLambda(
                recentCalls,
                recentCalls.count { it.type == DeviceCallType.INCOMING },
                recentCalls.count { it.type == DeviceCallType.OUTGOING },
                recentCalls.count { it.type == DeviceCallType.MISSED },
                visible, onRefresh, query, filter, contactPhotoUrisByNumber, contactPhotoRevision,
                recentCalls.firstOrNull(), actionCall, managementCall,
            ).invoke(this)
        }
    }
    // The list order is the button order, and every action receives the same dialable number of
    // the tapped call.
    actionCall.value?.let { call ->
        RecentCallActionSheet(
            call, { actionCall.value = null },
            listOf(
                "Call back" to onCall, "SMS" to onSms, "WhatsApp" to onWhatsApp, "WhatsApp video" to onWhatsAppVideo,
                "NextChat" to onNextChat, "Copy number" to onCopy, "Open in dialer" to onOpenDialer,
            ),
        )
    }
    // callCount is the size of the whole log, not of the filtered list, so the clear-all prompt
    // counts every call; the delete lambda captures this entry's id.
    managementCall.value?.let { call ->
        RecentCallManagementSheet(
            call, recentCalls.size, { managementCall.value = null },
            { viewModel.deleteDeviceRecentCall(call.id) }, onClearAll, onRequestPermission,
        )
    }
}

/** A blank query matches all; otherwise the name, or the number (also by its digits alone). */
private fun DeviceCallLogEntry.matches(query: String): Boolean {
    // Worked example: the query "(555) 12" gives digits "55512" and counts as numeric, so the raw
    // number "+1 555-1234", whose digits are "15551234", matches. "Ann 5" contains letters, so
    // only the literal name and number checks apply. Only the name comparison ignores case, and a
    // null normalizedNumber counts as no match.
    if (query.isEmpty()) return true
    val digits = query.filter(Char::isDigit)
    val numeric = digits.isNotEmpty() && query.all { it.isDigit() || it in " +-()." }
    return displayName.contains(query, ignoreCase = true) || rawNumber.contains(query) ||
        normalizedNumber?.contains(query) == true || (numeric && rawNumber.filter(Char::isDigit).contains(digits))
}

/** The Recents list (held by DeviceCallLogItemsLambda): search, type filter with counts, then the rows or the empty state. */
internal fun deviceCallLogItems(
    recentCalls: List<*>, incomingCount: Int, outgoingCount: Int, missedCount: Int, visibleCalls: List<*>,
    onRefresh: Function0<*>, query: MutableState<*>, filter: MutableState<*>, photoUris: Map<*, *>, photoRevision: Long,
    latest: DeviceCallLogEntry?, actionCall: MutableState<*>, managementCall: MutableState<*>, scope: LazyListScope,
): Any? {
    val queryState = query as MutableState<String>
    val filterState = filter as MutableState<DeviceCallType?>
    val calls = visibleCalls as List<DeviceCallLogEntry>
    // The text field writes straight into the query state that RecentsScreen reads, so every
    // keystroke recomputes the visible list.
    scope.item(key = "search") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                queryState.value, { queryState.value = it }, Modifier.weight(1f),
                placeholder = { Text("Search name or number") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
            )
            IconButton(onClick = onRefresh as () -> Unit) { Icon(Icons.Outlined.Refresh, "Refresh") }
        }
    }
    scope.item(key = "filters") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // null comes first and stands for All under the key "ALL"; the other chips are keyed
            // by enum name, so the keys stay distinct.
            items(listOf(null, DeviceCallType.INCOMING, DeviceCallType.OUTGOING, DeviceCallType.MISSED), key = { it?.name ?: "ALL" }) { type ->
                val count = when (type) {
                    // The All chip shows the size of the whole log, for example "All (10)".
                    null -> recentCalls.size
                    DeviceCallType.INCOMING -> incomingCount
                    DeviceCallType.OUTGOING -> outgoingCount
                    else -> missedCount
                }
                // A chip click only sets its own type, so tapping the selected chip keeps it
                // selected, and only All clears the filter.
                FilterChip(
                    selected = filterState.value == type,
                    onClick = { filterState.value = type },
                    label = { Text("${type?.title ?: "All"} ($count)") },
                )
            }
        }
    }
    // The list is also empty when calls exist but the filter or search excludes them all; the
    // empty state gets the query state.
    if (calls.isEmpty()) {
        // The item classes are called directly: as lambdas their compiled bridges do not match Function3/Function4.
        val empty = RecentCallsEmptyState(queryState)
        scope.item(key = "empty") { empty(this) }
    } else {
        // The row renderer is built once for the visible list and receives each index. Keys come
        // from call.id, so ids must be unique within the list, because LazyColumn rejects a key
        // that is used twice.
        val row = RecentCallItem(
            calls, photoUris as Map<String, String>, photoRevision, latest,
            actionCall as MutableState<DeviceCallLogEntry?>, managementCall as MutableState<DeviceCallLogEntry?>,
        )
        scope.items(
            calls.size,
            RecentCallKeyLambda({ call: DeviceCallLogEntry -> call.id }, calls),
            RecentCallContentTypeLambda(RecentCallNullContentType, calls),
        ) { index -> row(this, index) }
    }
    // Unit is the Any? result handed back through the Function1 wrapper.
    return Unit
}

/** One call: avatar, name or number, type, time and duration; the latest call is outlined. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DeviceCallLogRow(
    call: DeviceCallLogEntry,
    photoUri: String?,
    photoRevision: Long,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Worked example: 125 seconds gives " · 2:05", and 3725 gives " · 62:05" because minutes are
    // not carried into hours. A duration of zero or less adds nothing.
    val duration = if (call.durationSeconds > 0) " · %d:%02d".format(call.durationSeconds / 60, call.durationSeconds % 60) else ""
    // Highlighting changes the card colour and adds a 1 dp accent border; a long press is separate
    // from a tap, and combinedClickable needs the foundation opt-in.
    Card(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(containerColor = if (highlighted) CallGateDesign.panelHigh else CallGateDesign.panel),
        border = if (highlighted) BorderStroke(1.dp, CallGateDesign.brandAccent) else null,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar letter is the first letter of the name, uppercased, so "ann" gives "A"
            // and a name made only of digits gives "#".
            PhotoAvatar(photoUri, photoRevision, call.displayName.firstOrNull(Char::isLetter)?.uppercase() ?: "#", 40.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // A blank name falls back to the raw number, kept to one line with an ellipsis.
                Text(call.displayName.ifBlank { call.rawNumber }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The time is treated as epoch milliseconds and formatted with the device locale's
                // short date and time. Missed calls use the danger colour.
                Text(
                    "${call.type.title} · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(call.occurredAt))}$duration",
                    color = if (call.type == DeviceCallType.MISSED) CallGateDesign.danger else CallGateDesign.mutedAccent,
                )
            }
        }
    }
}

/** The number actions of a tapped call; all are off for a hidden number. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecentCallActionSheet(call: DeviceCallLogEntry, onDismiss: () -> Unit, actions: List<Pair<String, (String) -> Unit>>) {
    val number = call.dialableNumber
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CallGateDesign.panel) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(call.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The number is shown only when it is not blank and differs from the displayed name,
            // so a call with no name does not show the same text twice.
            if (number.isNotBlank() && number != call.displayName) Text(number, color = CallGateDesign.mutedAccent)
            actions.forEach { (label, action) ->
                TextButton(onClick = { onDismiss(); action(number) }, enabled = number.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                    Text(label, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** Delete one entry or, after a confirmation, the whole list; both need WRITE_CALL_LOG. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecentCallManagementSheet(
    call: DeviceCallLogEntry,
    callCount: Int,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onClearAll: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    val context = LocalContext.current
    // The permission is checked again on each recomposition of the sheet. The check does not react
    // on its own when access changes.
    val canWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED
    // confirmClear lives only while the sheet is composed, so reopening the sheet starts without
    // the confirmation.
    var confirmClear by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CallGateDesign.panel) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(call.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (!canWrite) {
                Text("Deleting calls needs permission to edit the call log.", color = CallGateDesign.mutedAccent)
                // The sheet closes before the permission request starts.
                Button(onClick = { onDismiss(); onRequestPermission() }) { Text("Allow call log access") }
            } else {
                TextButton(onClick = { onDismiss(); onDelete() }, modifier = Modifier.fillMaxWidth()) { Text("Delete this entry", Modifier.fillMaxWidth()) }
                TextButton(onClick = { confirmClear = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Clear call history", Modifier.fillMaxWidth(), color = CallGateDesign.danger)
                }
            }
        }
    }
    // Confirming calls onDismiss, which sets managementCall to null and removes this composable
    // together with its dialog. Cancel only hides the dialog and leaves the sheet open.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear call history?") },
            text = { Text("All $callCount calls will be removed from the phone's call log.") },
            confirmButton = { TextButton(onClick = { onDismiss(); onClearAll() }) { Text("Clear all") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
        )
    }
}
