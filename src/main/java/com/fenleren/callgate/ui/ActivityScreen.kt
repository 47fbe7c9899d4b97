package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.domain.ScreeningAction
import java.text.DateFormat
import java.util.Date

/** Activity: CallGate's decisions, filtered by [ActivityFilter], the Soft Reply SMS jobs, and clearing both. */
@Composable
internal fun ActivityScreen(viewModel: CallGateViewModel) {
    val events by viewModel.events.collectAsStateWithLifecycle()
    val jobs by viewModel.autoReplyJobs.collectAsStateWithLifecycle()
    var filter by rememberSaveable { mutableStateOf(ActivityFilter.ALL) }
    var confirmClear by remember { mutableStateOf(false) }
    val shown = events.filter { filter.matches(it.action) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(key = "filters") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                ActivityFilter.entries.forEach { option ->
                    FilterChip(selected = filter == option, onClick = { filter = option }, label = { Text(option.label) })
                }
            }
        }
        item(key = "clear") { TextButton(onClick = { confirmClear = true }) { Text("Clear activity") } }
        if (shown.isEmpty()) item(key = "empty") { EmptyState("No screened calls") }
        items(shown, key = { "event-${it.id}" }) { ActivityEventRow(it) }
        if (jobs.isNotEmpty()) {
            item(key = "sms") { Text("Soft Reply SMS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        }
        items(jobs, key = { "job-${it.id}" }) { SoftReplyJobRow(it) }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear activity?") },
            text = { Text("All screened calls and Soft Reply SMS jobs will be deleted.") },
            confirmButton = { TextButton(onClick = { confirmClear = false; viewModel.clearActivity() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
        )
    }
}

private fun ActivityFilter.matches(action: ScreeningAction): Boolean = when (this) {
    ActivityFilter.ALL -> true
    ActivityFilter.BLOCKED -> action == ScreeningAction.REJECT
    ActivityFilter.SILENCED -> action == ScreeningAction.SILENCE
    ActivityFilter.ALLOWED -> action == ScreeningAction.ALLOW
}

@Composable
private fun ActivityEventRow(event: CallEventEntity) {
    val color = when (event.action) {
        ScreeningAction.REJECT -> CallGateDesign.danger
        ScreeningAction.SILENCE -> CallGateDesign.warning
        ScreeningAction.ALLOW -> CallGateDesign.success
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Column(Modifier.padding(12.dp)) {
            Text(event.displayNumber, fontWeight = FontWeight.Bold)
            Text(
                listOfNotNull(event.action.title, event.sourceRule?.let { "rule: ${it.title}" }).joinToString(" · "),
                color = color,
            )
            Text(event.note, color = CallGateDesign.mutedAccent)
            Text(DateFormat.getDateTimeInstance().format(Date(event.createdAt)), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SoftReplyJobRow(job: AutoReplyJobEntity) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Column(Modifier.padding(12.dp)) {
            Text("SMS to ${job.destination}", fontWeight = FontWeight.Bold)
            Text("${job.status.title} · ${job.successfulParts}/${job.totalParts} parts sent · ${job.failedParts} failed")
            job.failureDetail?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
