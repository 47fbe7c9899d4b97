/*
 * Builds the firewall settings screen from four view-model flows: a summary card, the
 * repeat-bypass and flood-shield cards, two add buttons, and one lazy row for each prefix rule,
 * temporary block and temporary access. User actions go back to the view model, by id for prefix
 * rules and by normalized number for blocks and accesses. Two remembered flags open the add
 * dialogs. A dialog closes only when the view model's callback reports a null error; otherwise the
 * message is shown inside the dialog. Shared pieces (the switch card, choice chip and row, entry
 * row, and the duration and time-left labels) serve these cards and rows.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.data.PrefixBlockRuleEntity
import com.fenleren.callgate.data.TemporaryAccessEntity
import com.fenleren.callgate.data.TemporaryBlockEntity

/** Firewall: overview, emergency breakthrough, flood shield, prefix blocks, temporary blocks and accesses. */
@Composable
internal fun FirewallScreen(viewModel: CallGateViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new emission
    // recomposes the screen.
    val settings by viewModel.firewallSettings.collectAsStateWithLifecycle()
    val prefixRules by viewModel.prefixBlockRules.collectAsStateWithLifecycle()
    val temporaryBlocks by viewModel.temporaryBlocks.collectAsStateWithLifecycle()
    val temporaryAccesses by viewModel.temporaryAccesses.collectAsStateWithLifecycle()
    // The dialog flags are kept with remember, so they reset to false whenever this composable
    // leaves the composition.
    var showPrefixDialog by remember { mutableStateOf(false) }
    var showTemporaryBlockDialog by remember { mutableStateOf(false) }
    // Example: enabled with 3 calls in 15 minutes gives "3 calls in 15 min"; when disabled, the
    // text is "Off".
    val repeatStatus = if (settings.repeatBypassEnabled) {
        "${settings.repeatBypassCalls} calls in ${settings.repeatBypassWindowMinutes} min"
    } else "Off"
    // With threshold 10, window 5 and block length 1440, this reads "10 calls in 5 min → 1 day";
    // the block length goes through firewallDurationLabel.
    val floodStatus = if (settings.floodShieldEnabled) {
        "${settings.floodThreshold} calls in ${settings.floodWindowMinutes} min → ${firewallDurationLabel(settings.floodBlockMinutes)}"
    } else "Off"
    val hero = FirewallHeroItem(repeatStatus, floodStatus, prefixRules, temporaryBlocks, temporaryAccesses)
    val repeat = RepeatBypassItem(settings, { viewModel.setRepeatBypassEnabled(it) }, { viewModel.setRepeatBypassWindow(it) })
    // The row items are called directly: their lowered invoke has no bridge for the function interface.
    val prefixItem = PrefixBlockItem(prefixRules) { viewModel.deletePrefixBlock(it.id) }
    // Temporary blocks and accesses are removed by normalized number, while prefix rules are
    // deleted by id.
    val blockItem = TemporaryBlockItem(temporaryBlocks) { viewModel.removeTemporaryBlock(it.normalizedNumber) }
    val accessItem = TemporaryAccessItem(temporaryAccesses) { viewModel.revokeTemporaryAccess(it.normalizedNumber) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The fixed items have constant keys, so the lazy list keeps their state when the rows
        // below them are added or removed.
        item(key = "hero") { with(hero) { Content() } }
        item(key = "repeat") { repeat.Content() }
        item(key = "flood") {
            FloodShieldCardItem(
                settings,
                { viewModel.setFloodShieldEnabled(it) },
                { viewModel.setFloodThreshold(it) },
                { viewModel.setFloodBlockMinutes(it) },
            )
        }
        item(key = "buttons") { OutlinedButtonsRowItem({ showPrefixDialog = true }, { showTemporaryBlockDialog = true }) }
        // Each section puts its own prefix on the key, so a temporary block and a temporary access
        // for the same normalized number get different keys; lazy lists throw on duplicate keys.
        items(
            prefixRules.size,
            PrefixBlockItemKey({ "prefix-${it.id}" }, prefixRules),
            PrefixBlockItemContentType(PrefixBlockNullContentType, prefixRules),
        ) { prefixItem(this, it) }
        items(
            temporaryBlocks.size,
            TemporaryBlockItemKey({ "block-${it.normalizedNumber}" }, temporaryBlocks),
            TemporaryBlockItemContentType(TemporaryBlockNullContentType, temporaryBlocks),
        ) { blockItem(this, it) }
        items(
            temporaryAccesses.size,
            TemporaryAccessItemKey({ "access-${it.normalizedNumber}" }, temporaryAccesses),
            TemporaryAccessItemContentType(TemporaryAccessNullContentType, temporaryAccesses),
        ) { accessItem(this, it) }
    }
    // The dialog only collects input. addPrefixBlock decides, and its callback either closes the
    // dialog on a null error or sends the message back through onError.
    if (showPrefixDialog) {
        PrefixBlockDialog(onDismiss = { showPrefixDialog = false }) { prefix, label, onError ->
            viewModel.addPrefixBlock(prefix, label) { error -> if (error == null) showPrefixDialog = false else onError(error) }
        }
    }
    if (showTemporaryBlockDialog) {
        // The same pattern as the prefix dialog, with the chosen duration in minutes passed along
        // as well.
        TemporaryBlockDialog(onDismiss = { showTemporaryBlockDialog = false }) { number, label, minutes, onError ->
            viewModel.addTemporaryBlock(number, label, minutes) { error ->
                if (error == null) showTemporaryBlockDialog = false else onError(error)
            }
        }
    }
}

/**
 * Shows the two status lines above three counts, one each for prefix rules, temporary blocks and
 * temporary accesses.
 */
@Composable
internal fun FirewallHeroCard(
    repeatStatus: String,
    floodStatus: String,
    prefixRuleCount: Int,
    temporaryBlockCount: Int,
    temporaryAccessCount: Int,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CallGateDesign.panelHigh),
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Call firewall", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = GateCyan)
            Text("Emergency breakthrough: $repeatStatus")
            Text("Flood shield: $floodStatus")
            // weight(1f) on each count splits the row into three equal columns, whatever the width
            // of the digits.
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                FirewallCount(prefixRuleCount, "prefix blocks", Modifier.weight(1f))
                FirewallCount(temporaryBlockCount, "temporary blocks", Modifier.weight(1f))
                FirewallCount(temporaryAccessCount, "accesses", Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FirewallCount(count: Int, label: String, modifier: Modifier) {
    // Merging descendants lets a screen reader read the number and its label together as one item.
    Column(modifier.semantics(mergeDescendants = true) {}) {
        Text(count.toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(label, color = CallGateDesign.mutedAccent, style = MaterialTheme.typography.labelMedium)
    }
}

/** A card with a title switch; the whole title row toggles. */
@Composable
internal fun FirewallSwitchCard(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Column(Modifier.padding(16.dp)) {
            // The Row owns the toggle and the Switch role. The Switch gets a null onCheckedChange,
            // so it is not a second click target, and a tap anywhere in the row flips the value
            // exactly once.
            Row(
                Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Switch(checked = checked, onCheckedChange = null)
            }
            // The caller's content is placed 12 dp below the title row, in its own Column scope.
            Column(Modifier.padding(top = 12.dp), content = content)
        }
    }
}

@Composable
internal fun FirewallChoiceChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) }, modifier = modifier)
}

@Composable
internal fun FirewallChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The same pattern as the switch card: the row is the single selectable target, and the
    // RadioButton has a null onClick.
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}

/** 60 → "1 hour", 1440 → "1 day", 10080 → "1 week"; other whole hours or days as such, the rest in minutes. */
internal fun firewallDurationLabel(minutes: Int): String = when {
    // This check comes before the day branch, because 10080 is also a whole number of days and
    // would otherwise read "7 days".
    minutes == 7 * 24 * 60 -> "1 week"
    // Example: 2880 gives "2 days". 1500 fails the modulus test here, but it is 25 whole hours, so
    // the next branch makes it "25 hours".
    minutes >= 1440 && minutes % 1440 == 0 -> (minutes / 1440).let { if (it == 1) "1 day" else "$it days" }
    // 90 matches neither branch and falls through to "90 min"; 0 and negative values also end up
    // in the minutes form.
    minutes >= 60 && minutes % 60 == 0 -> (minutes / 60).let { if (it == 1) "1 hour" else "$it hours" }
    else -> "$minutes min"
}

private fun timeLeftLabel(expiresAt: Long): String {
    // Adding 59 999 ms before dividing rounds any remainder up to a whole minute, so 61 s left
    // shows 2 and 1 ms shows 1. Past expiries truncate to 0 or below and are clamped to 0. The
    // value is read at composition, so it changes only when the row recomposes.
    val minutes = ((expiresAt - System.currentTimeMillis() + 59_999) / 60_000).coerceAtLeast(0)
    return when {
        // Example: 1500 minutes gives "1 d 1 h left"; leftover minutes inside the hour are
        // dropped.
        minutes >= 1440 -> "${minutes / 1440} d ${minutes % 1440 / 60} h left"
        // Example: 125 minutes gives "2 h 5 min left".
        minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min left"
        else -> "$minutes min left"
    }
}

@Composable
private fun FirewallEntryRow(title: String, lines: List<String>, action: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the free space, so the action keeps its natural
            // width at the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                lines.forEach { Text(it, color = CallGateDesign.mutedAccent, style = MaterialTheme.typography.bodySmall) }
            }
            action()
        }
    }
}

@Composable
internal fun PrefixBlockRow(rule: PrefixBlockRuleEntity, onDelete: (PrefixBlockRuleEntity) -> Unit) {
    // onDelete receives the whole rule; FirewallScreen then deletes it by its id.
    FirewallEntryRow(rule.label, listOf("Prefix ${rule.prefix}")) {
        IconButton(onClick = { onDelete(rule) }) { PrefixBlockDeleteIcon(rule).Content() }
    }
}

@Composable
internal fun TemporaryBlockRow(block: TemporaryBlockEntity, onRemove: (TemporaryBlockEntity) -> Unit) {
    // The first line shows the display number; the second joins the block's source title and the
    // time left.
    FirewallEntryRow(block.label, listOf(block.displayNumber, "${block.source.title} · ${timeLeftLabel(block.expiresAt)}")) {
        TextButton(onClick = { onRemove(block) }) { Text("Remove") }
    }
}

@Composable
internal fun TemporaryAccessRow(access: TemporaryAccessEntity, onRevoke: (TemporaryAccessEntity) -> Unit) {
    FirewallEntryRow(access.label, listOf(access.displayNumber, "Temporary access · ${timeLeftLabel(access.expiresAt)}")) {
        TextButton(onClick = { onRevoke(access) }) { Text("Revoke") }
    }
}

/** Prefix and label; onAdd reports the repository's error through its last argument. */
@Composable
private fun PrefixBlockDialog(onDismiss: () -> Unit, onAdd: (String, String, (String) -> Unit) -> Unit) {
    // The fields and the error live only while the dialog is in composition, so after
    // FirewallScreen closes it, reopening starts with empty fields.
    var prefix by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Block a prefix") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(prefix, { prefix = it }, label = { Text("Prefix") }, singleLine = true)
                OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true)
                // The error is set only by the callback passed to onAdd; editing the fields does
                // not clear it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onAdd(prefix, label) { error = it } }) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Number, label and duration; onAdd reports the repository's error through its last argument. */
@Composable
private fun TemporaryBlockDialog(onDismiss: () -> Unit, onAdd: (String, String, Int, (String) -> Unit) -> Unit) {
    var number by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // The duration defaults to 60 minutes, which matches the first chip.
    var minutes by remember { mutableIntStateOf(60) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Block a number temporarily") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(number, { number = it }, label = { Text("Number") }, singleLine = true)
                OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three options are labelled "1 hour", "1 day" and "1 week" by
                    // firewallDurationLabel; equal weights give the chips the same width.
                    listOf(60, 1440, 10080).forEach { option ->
                        FirewallChoiceChip(firewallDurationLabel(option), minutes == option, Modifier.weight(1f)) { minutes = option }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onAdd(number, label, minutes) { error = it } }) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
