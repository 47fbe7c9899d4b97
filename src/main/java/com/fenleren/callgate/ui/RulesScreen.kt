/*
 * Shows the call rules held by the view model. RulesScreen collects the rules, counts them per
 * RuleType, filters them by the saved RuleFilter tab and passes the counts, both lists and the
 * filter state to rulesListItems through RulesListItemsLambda. rulesListItems adds a fixed order
 * of keyed LazyColumn items: summary card, legend, filter tabs, section header, and then either
 * the empty item or the rule rows. The delete button of a row calls onDelete, which passes only
 * the rule's id to viewModel.deleteRule.
 */
@file:Suppress("UNCHECKED_CAST")

package com.fenleren.callgate.ui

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.domain.RuleType

/** Rules: totals, what each kind does, the filter tabs and the filtered rules with delete. */
@Composable
internal fun RulesScreen(viewModel: CallGateViewModel) {
    // collectAsStateWithLifecycle collects the rules flow only while the lifecycle is at least
    // STARTED.
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    // The chosen tab survives configuration changes and starts at ALL.
    val filterState = rememberSaveable { mutableStateOf(RuleFilter.ALL) }
    // associateWith covers every RuleType entry, so types with no rules map to 0 and the getValue
    // calls below never throw. Counts come from all rules, so they do not change when another tab
    // is selected.
    val counts = RuleType.entries.associateWith { type -> rules.count { it.ruleType == type } }
    // This when is an expression over the enum RuleFilter, so a new entry fails to compile until
    // it gets a branch. BLOCKED shows both REJECTED and SOFT_REJECTED rules.
    val filtered = rules.filter { rule ->
        when (filterState.value) {
            RuleFilter.ALL -> true
            RuleFilter.PRIORITY -> rule.ruleType == RuleType.TRUSTED
            RuleFilter.PASS -> rule.ruleType == RuleType.ALLOWED
            RuleFilter.QUIET -> rule.ruleType == RuleType.QUIET_ALLOWED
            RuleFilter.BLOCKED -> rule.ruleType == RuleType.REJECTED || rule.ruleType == RuleType.SOFT_REJECTED
        }
    }
    val onDelete: (CallRuleEntity) -> Unit = { viewModel.deleteRule(it.id) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The five counts are passed in the order TRUSTED, ALLOWED, QUIET_ALLOWED, REJECTED,
        // SOFT_REJECTED, which must match the parameters of rulesListItems.
        RulesListItemsLambda(
            rules, counts.getValue(RuleType.TRUSTED), counts.getValue(RuleType.ALLOWED), counts.getValue(RuleType.QUIET_ALLOWED),
            counts.getValue(RuleType.REJECTED), counts.getValue(RuleType.SOFT_REJECTED), filtered, filterState, onDelete,
        ).invoke(this)
    }
}

/** The Rules list: card, legend, filter tabs, section header, then the rules or the empty text. */
internal fun rulesListItems(
    rules: List<*>, trustedCount: Int, allowedCount: Int, quietCount: Int, rejectedCount: Int, softRejectedCount: Int,
    filteredRules: List<*>, filterState: MutableState<*>, onDelete: Function1<*, *>, scope: LazyListScope,
): Any? {
    val allRules = rules as List<CallRuleEntity>
    val filter = filterState as MutableState<RuleFilter>
    // The order of the enum entries sets the tab order, and the tab renderer receives indexes into
    // this list.
    val filters = RuleFilter.entries.toList()
    val card = RulesCommandCardItem(trustedCount, allowedCount, quietCount, rejectedCount, softRejectedCount)
    val filterTab = RuleFilterItem(filters, allRules, trustedCount, allowedCount, quietCount, rejectedCount, softRejectedCount, filter)
    // The item classes are called directly: their compiled classes lack the generic invoke a
    // function-typed parameter would call.
    scope.item(key = "rules_card") { card(this) }
    scope.item(key = "rules_legend") { RulesBehaviorLegendItem(trustedCount, allowedCount, quietCount, rejectedCount, softRejectedCount) }
    // Each tab is keyed "rules_filter:" plus the filter's name, which is unique because enum names
    // are.
    scope.item(key = "rules_filters") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                filters.size,
                RuleFilterKeyLambda({ "rules_filter:${it.name}" }, filters),
                RuleFilterContentTypeLambda(RuleFilterNullContentType, filters),
            ) { index -> filterTab(this, index) }
        }
    }
    // The header reads the current filter value, so it changes as soon as a tab is selected.
    scope.item(key = "rules_header") { RulesSectionHeaderItem(filter.value) }
    // Emptiness is judged on the filtered list, so a tab with no matches shows the empty item even
    // when rules exist; that item receives the full list.
    if (filteredRules.isEmpty()) {
        scope.item(key = "rules_empty") { RulesEmptyItem(allRules) }
    } else {
        scope.ruleRowItems(filteredRules as List<CallRuleEntity>, onDelete as (CallRuleEntity) -> Unit)
    }
    return Unit
}

/**
 * The four counts share the width equally, and blocked is a single figure.
 */
@Composable
internal fun RulesCommandCard(trusted: Int, allowed: Int, quiet: Int, blocked: Int) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panelHigh)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Direct rules", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth()) {
                RuleCount(trusted, "Trusted", CallGateDesign.brandAccent, Modifier.weight(1f))
                RuleCount(allowed, "Allowed", CallGateDesign.success, Modifier.weight(1f))
                RuleCount(quiet, "Quiet", CallGateDesign.warning, Modifier.weight(1f))
                RuleCount(blocked, "Blocked", CallGateDesign.danger, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun RuleCount(count: Int, label: String, accent: Color, modifier: Modifier) {
    // mergeDescendants makes accessibility services read the number and its label as a single
    // element.
    Column(modifier.semantics(mergeDescendants = true) {}) {
        Text(count.toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = accent)
        Text(label, color = CallGateDesign.mutedAccent)
    }
}

@Composable
internal fun RulesBehaviorLegend(trustedCount: Int, allowedCount: Int, quietCount: Int, rejectedCount: Int, softRejectedCount: Int) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("What each rule does", fontWeight = FontWeight.Bold)
            LegendLine(RuleType.TRUSTED, trustedCount, "follows the active profile's action for trusted callers")
            LegendLine(RuleType.ALLOWED, allowedCount, "follows the active profile's action for allowed callers")
            LegendLine(RuleType.QUIET_ALLOWED, quietCount, "rings silently")
            LegendLine(RuleType.REJECTED, rejectedCount, "the call is refused")
            LegendLine(RuleType.SOFT_REJECTED, softRejectedCount, "the call is refused and gets the Soft Reply SMS")
        }
    }
}

@Composable
private fun LegendLine(type: RuleType, count: Int, meaning: String) {
    Text("${type.title} ($count): $meaning", color = CallGateDesign.mutedAccent)
}

@Composable
internal fun RuleFilterTab(title: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The chip label reads "title · count".
    FilterChip(selected = selected, onClick = onClick, label = { Text("$title · $count") })
}

/** The filter tab of [RulesFilterRow]: [filter] is chosen when it equals [selected]. */
@Composable
internal fun FilterOption(filter: RuleFilter, selected: RuleFilter, count: Int, onSelected: (RuleFilter) -> Unit) {
    // A click passes this tab's own filter, so clicking the selected tab selects it again and does
    // not clear it.
    RuleFilterTab(filter.title, count, filter == selected) { onSelected(filter) }
}

@Composable
internal fun RulesSectionHeader(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun RuleRow(rule: CallRuleEntity, onDelete: (CallRuleEntity) -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(rule.label, fontWeight = FontWeight.Bold)
                Text(rule.displayNumber)
                Text(rule.ruleType.title, color = CallGateDesign.mutedAccent)
            }
            val icon = DeleteRuleIcon(rule)
            IconButton(onClick = { onDelete(rule) }) { icon() }
        }
    }
}
