/*
 * Draws the Contacts and Dialer destinations: a searchable, letter-grouped, filterable contact
 * list with a detail view, a dialer with keypad and suggestions, and a dialog that edits a
 * number's CallGate rule. ContactsAndDialer collects contacts and rules from the view model,
 * builds a dialer slot only for Destination.DIALER, and passes everything with the current
 * composer to ContactsAndDialerTabRestart. The lowercase functions take List<*>, Map<*, *> and
 * FunctionN arguments and cast them, unchecked, back to the parameters of the typed composables,
 * so both sides must keep the same parameter order. ContactsTab owns the search, filter, letter,
 * selection and dialog-target states and shares them with the lazy-list builders. The root's
 * onCopy reaches ContactsTab through LocalNumberCopier rather than through parameters.
 */
@file:Suppress("UNCHECKED_CAST")

package com.fenleren.callgate.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenleren.callgate.ContactPermissionController
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import com.fenleren.callgate.domain.RuleType
import java.util.SortedMap

/** The Contacts and Dialer destinations: one tab, showing the Dialer for Destination.DIALER. */
@Composable
internal fun ContactsAndDialer(destination: Destination, root: RootActions) {
    val viewModel = root.viewModel
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so both
    // lists keep their last values while the screen is in the background.
    val contacts by viewModel.deviceContacts.collectAsStateWithLifecycle()
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    val contactsPermission = ContactPermissionController(root.contactsGranted, root.onRequestContacts)
    // The slot is null for every destination but DIALER, and ContactsAndDialerTab uses that null
    // to choose the contact list. When present, it receives the rules map that
    // ContactsAndDialerTab builds rather than the raw rule list.
    val dialer: (@Composable (Map<String, CallRuleEntity>) -> Unit)? = if (destination != Destination.DIALER) null else { rulesByNumber ->
        DialerTab(
            contacts, rulesByNumber, root.customPhotoUriLookup, root.contactPhotoRevision, root.dialNumber, root.launchIntentRevision,
            root.onCall, root.onSms, root.onWhatsApp, root.onNextChat, root.onCopy,
        )
    }
    // Every ContactsTab under this provider copies through the root's onCopy. A ContactsTab
    // composed outside it reads the local's default factory and throws.
    CompositionLocalProvider(LocalNumberCopier provides root.onCopy) {
        // slot(dialer) hands the composable slot over as the holder's Function3. The two zeros are
        // the changed words, and the 0 passed to invoke is the force flag.
        ContactsAndDialerTabRestart(
            contacts, rules, root.contactPhotoRevision, root.customPhotoUriLookup, contactsPermission.granted, contactsPermission.request,
            { viewModel.refreshDeviceContacts() }, root.onChooseContactPhoto, root.onRemoveContactPhoto, root.onCall, root.onSms,
            root.onWhatsApp, root.onWhatsAppVideo, root.onNextChat, slot(dialer), 0, 0,
        ).invoke(currentComposer, 0)
    }
}

/** The root's onCopy for an opened contact: the restart holders on the way to [ContactsTab] carry no copy callback. */
private val LocalNumberCopier = staticCompositionLocalOf<(String) -> Unit> { error("ContactsTab needs the root's onCopy") }

/**
 * Inside the block given to replay, casts each untyped argument back to the type
 * ContactsAndDialerTab declares, in the same order; changed0 and changed1 are not read. The casts
 * to generic lists and function types are unchecked, so a wrong element or parameter type surfaces
 * only when the value is used.
 */
internal fun contactsAndDialerTabRestart(
    contacts: List<*>, rules: List<*>, contactPhotoRevision: Long, customPhotoUriLookup: Function1<*, *>, contactsGranted: Boolean,
    onRequestContacts: Function0<*>, onRefreshContacts: Function0<*>, onChooseContactPhoto: Function1<*, *>,
    onRemoveContactPhoto: Function1<*, *>, onCall: Function1<*, *>, onSms: Function1<*, *>, onWhatsApp: Function1<*, *>,
    onWhatsAppVideo: Function1<*, *>, onNextChat: Function1<*, *>, dialer: Function3<*, *, *, *>?,
    @Suppress("UNUSED_PARAMETER") changed0: Int, @Suppress("UNUSED_PARAMETER") changed1: Int,
    composer: Composer, force: Int,
): Any? = replay(composer, force) {
    ContactsAndDialerTab(
        contacts as List<DeviceContact>, rules as List<CallRuleEntity>, contactPhotoRevision, customPhotoUriLookup as (String) -> String?,
        contactsGranted, onRequestContacts as () -> Unit, onRefreshContacts as () -> Unit,
        onChooseContactPhoto as (DeviceContact) -> Unit, onRemoveContactPhoto as (DeviceContact) -> Unit,
        onCall as (String) -> Unit, onSms as (String) -> Unit, onWhatsApp as (String) -> Unit,
        onWhatsAppVideo as (String) -> Unit, onNextChat as (String) -> Unit,
        slot(dialer),
    )
}

/**
 * Forwards every argument, including both changed words and force, unchanged to
 * contactsAndDialerTabRestart, so both entry points compose the same thing.
 */
internal fun contactsAndDialerTabEarlyRestart(
    contacts: List<*>, rules: List<*>, contactPhotoRevision: Long, customPhotoUriLookup: Function1<*, *>, contactsGranted: Boolean,
    onRequestContacts: Function0<*>, onRefreshContacts: Function0<*>, onChooseContactPhoto: Function1<*, *>,
    onRemoveContactPhoto: Function1<*, *>, onCall: Function1<*, *>, onSms: Function1<*, *>, onWhatsApp: Function1<*, *>,
    onWhatsAppVideo: Function1<*, *>, onNextChat: Function1<*, *>, dialer: Function3<*, *, *, *>?,
    changed0: Int, changed1: Int, composer: Composer, force: Int,
): Any? = contactsAndDialerTabRestart(
    contacts, rules, contactPhotoRevision, customPhotoUriLookup, contactsGranted, onRequestContacts, onRefreshContacts,
    onChooseContactPhoto, onRemoveContactPhoto, onCall, onSms, onWhatsApp, onWhatsAppVideo, onNextChat, dialer,
    changed0, changed1, composer, force,
)

/**
 * Contacts, or the [dialer] when the Dialer destination gives one. The contacts ask for
 * READ_CONTACTS first and are reloaded each time they are shown.
 */
@Composable
internal fun ContactsAndDialerTab(
    contacts: List<DeviceContact>,
    rules: List<CallRuleEntity>,
    contactPhotoRevision: Long,
    customPhotoUriLookup: (String) -> String?,
    contactsGranted: Boolean,
    onRequestContacts: () -> Unit,
    onRefreshContacts: () -> Unit,
    onChooseContactPhoto: (DeviceContact) -> Unit,
    onRemoveContactPhoto: (DeviceContact) -> Unit,
    onCall: (String) -> Unit,
    onSms: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onWhatsAppVideo: (String) -> Unit,
    onNextChat: (String) -> Unit,
    dialer: (@Composable (Map<String, CallRuleEntity>) -> Unit)?,
) {
    // Built before the dialer branch, so the dialer also gets rules keyed by normalizedNumber. If
    // two rules share a normalizedNumber, associateBy keeps the later one in the list.
    val rulesByNumber = remember(rules) { rules.associateBy { it.normalizedNumber } }
    if (dialer != null) {
        dialer(rulesByNumber)
        // Returning here skips the permission gate and the contact refresh, so the dialer shows
        // even without contacts permission.
        return
    }
    if (!contactsGranted) {
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            EmptyState("CallGate needs access to your contacts to show them here.")
            Button(onClick = onRequestContacts) { Text("Allow access to contacts") }
        }
    } else {
        // Keyed on Unit, the refresh runs once each time this branch enters composition, for
        // example right after permission is granted, and not on every recomposition.
        LaunchedEffect(Unit) { onRefreshContacts() }
        // Only contacts whose lookupKey has a custom photo get an entry, mapping lookupKey to URI.
        // contactPhotoRevision is a key, so a new revision rebuilds the map even when the contact
        // list is unchanged.
        val customPhotoUris = remember(contacts, contactPhotoRevision) {
            contacts.mapNotNull { contact -> customPhotoUriLookup(contact.lookupKey)?.let { contact.lookupKey to it } }.toMap()
        }
        // The dialog exists only while target holds a contact. Each button clears target before
        // calling out, so the dialog closes whatever the callback does.
        val photoDialog: @Composable (MutableState<DeviceContact?>) -> Unit = { target ->
            target.value?.let { contact ->
                AlertDialog(
                    onDismissRequest = { target.value = null },
                    title = { Text("Photo of ${contact.displayName}") },
                    text = {
                        Column {
                            TextButton(onClick = { target.value = null; onChooseContactPhoto(contact) }) { Text("Choose photo") }
                            // Removal is offered only when customPhotoUris has an entry for this
                            // contact's lookupKey.
                            if (contact.lookupKey in customPhotoUris) {
                                TextButton(onClick = { target.value = null; onRemoveContactPhoto(contact) }) { Text("Remove custom photo") }
                            }
                        }
                    },
                    confirmButton = { TextButton(onClick = { target.value = null }) { Text("Cancel") } },
                )
            }
        }
        // null as initialQuery and -1L as initialContactId open the list unsearched, with no
        // contact preselected unless one has contactId -1. The three zeros are changed0, changed1
        // and defaults.
        ContactsTabRestart(
            contacts, rules, customPhotoUris, contactPhotoRevision, null, -1L, onCall, onSms, onWhatsApp, onWhatsAppVideo, onNextChat,
            slot(photoDialog), 0, 0, 0,
        ).invoke(currentComposer, 0)
    }
}

/**
 * Like contactsAndDialerTabRestart, casts back to ContactsTab's parameter types in order.
 * initialQuery and initialContactId are always passed explicitly, so ContactsTab's default values
 * never apply through this path, and the defaults word is ignored.
 */
internal fun contactsTabRestart(
    contacts: List<*>, rules: List<*>, customPhotoUris: Map<*, *>, contactPhotoRevision: Long, initialQuery: String?,
    initialContactId: Long, onCall: Function1<*, *>, onSms: Function1<*, *>, onWhatsApp: Function1<*, *>,
    onWhatsAppVideo: Function1<*, *>, onNextChat: Function1<*, *>, photoDialog: Function3<*, *, *, *>,
    @Suppress("UNUSED_PARAMETER") changed0: Int, @Suppress("UNUSED_PARAMETER") changed1: Int,
    @Suppress("UNUSED_PARAMETER") defaults: Int, composer: Composer, force: Int,
): Any? = replay(composer, force) {
    ContactsTab(
        contacts as List<DeviceContact>, rules as List<CallRuleEntity>, customPhotoUris as Map<String, String>, contactPhotoRevision,
        initialQuery, initialContactId, onCall as (String) -> Unit, onSms as (String) -> Unit, onWhatsApp as (String) -> Unit,
        onWhatsAppVideo as (String) -> Unit, onNextChat as (String) -> Unit,
        slot(photoDialog),
    )
}

/**
 * The phone's contacts by letter, filter and search; a tapped contact opens with its actions, its
 * CallGate rule editor and [photoDialog] for its custom photo.
 */
@Composable
internal fun ContactsTab(
    contacts: List<DeviceContact>,
    rules: List<CallRuleEntity>,
    customPhotoUris: Map<String, String>,
    contactPhotoRevision: Long,
    initialQuery: String? = null,
    initialContactId: Long = -1L,
    onCall: (String) -> Unit,
    onSms: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onWhatsAppVideo: (String) -> Unit,
    onNextChat: (String) -> Unit,
    photoDialog: @Composable (MutableState<DeviceContact?>) -> Unit,
) {
    // Rebuilt only when rules changes. The filter tests, the per-filter counts and the detail's
    // rule lookup all read it.
    val rulesByNumber = remember(rules) { rules.associateBy { it.normalizedNumber } }
    // Filter, letter and query use rememberSaveable and survive configuration changes and process
    // recreation. selected and both dialog targets use plain remember and reset to null instead.
    val selectedFilter = rememberSaveable { mutableStateOf(ContactFilter.ALL) }
    val letterFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // initialQuery is read only on first composition; a later value does not replace what the user
    // typed.
    val query = rememberSaveable { mutableStateOf(initialQuery.orEmpty()) }
    // Resolved once, from the contacts present at first composition. If initialContactId appears
    // only in a later list, nothing gets selected.
    val selected = remember { mutableStateOf(contacts.firstOrNull { it.contactId == initialContactId }) }
    val photoTarget = remember { mutableStateOf<DeviceContact?>(null) }
    var ruleTarget by remember { mutableStateOf<DeviceContact?>(null) }
    val listState = rememberLazyListState()
    // A contact must pass both the tab filter and the search. Example: FAVORITES with query "an"
    // keeps only favourites whose name contains "an", ignoring case.
    val matching = contacts.filter { contactMatches(it, selectedFilter.value, rulesByNumber) && contactMatches(it, query.value) }
    // Letters come from matching, not shown, so choosing a letter still offers every letter
    // present under the current filter and query.
    val letters = matching.map(::sectionLetter).distinct().sorted()
    // A null letterFilter shows all of matching; otherwise only the section with that letter.
    val shown = letterFilter.value?.let { letter -> matching.filter { sectionLetter(it) == letter } } ?: matching
    val onCopy = LocalNumberCopier.current
    val contact = selected.value
    // Empty while nothing is selected. The action lambdas below capture the number of the current
    // composition.
    val number = contact?.rawNumber.orEmpty()
    // The list is composed only while no contact is selected, so opening a contact replaces it.
    // listState is remembered outside this branch, so the scroll position survives a visit to the
    // detail view.
    if (contact == null) LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // groups splits shown by section letter into a sorted map, so sections follow String
        // order, with "#" before "A". Arguments must follow contactsListContent's parameter order.
        ContactsListContent(
            contacts, shown, shown.groupBy(::sectionLetter).toSortedMap(), shown.size, contacts.size, contacts.count { it.isFavorite },
            { query.value = "" }, letters, rulesByNumber, selectedFilter, letterFilter, query, customPhotoUris::get,
            contactPhotoRevision, selected,
        ).invoke(this)
    }
    // Always composed; ContactDetail itself returns early while contact is null. The rule is found
    // by normalizedNumber and the custom photo by lookupKey. onRule and onPhoto set the targets
    // read just below, and onClose clears selected to go back to the list.
    ContactDetailRestart(
        contact, contact?.normalizedNumber?.let(rulesByNumber::get), contact?.let { customPhotoUris[it.lookupKey] },
        contact != null && contact.lookupKey in customPhotoUris, contactPhotoRevision,
        { onCall(number) }, { onSms(number) }, { onWhatsApp(number) }, { onWhatsAppVideo(number) }, { onNextChat(number) },
        { onCopy(number) }, { ruleTarget = contact }, { photoTarget.value = contact },
        { selected.value = null }, 0, 0,
    ).invoke(currentComposer, 0)
    // photoDialog decides from photoTarget whether anything is shown; the caller's slot owns the
    // dialog and clears the target.
    photoDialog(photoTarget)
    // The editor gets the normalized number when there is one and otherwise the raw number. Its
    // dismiss callback clears ruleTarget after a successful save as well as on cancel.
    ruleTarget?.let { target ->
        RuleEditorDialog(target.normalizedNumber ?: target.rawNumber, target.displayName, rulesByNumber[target.normalizedNumber]) { ruleTarget = null }
    }
}

/**
 * Adds items in a fixed order. First come the search field with its counts, then the letter tabs,
 * the filter tabs, and an empty-state item when shown is empty. Each section then gets a header
 * and one row per contact. Fixed keys and "section:" plus the letter keep item identity stable
 * across recompositions, and the key function handed to ContactItemKey returns each contact's
 * stableKey.
 */
internal fun contactsListContent(
    contacts: List<*>, shown: List<*>, groups: SortedMap<*, *>, shownCount: Int, totalCount: Int, favoriteCount: Int,
    onClearSearch: Function0<*>, letters: List<*>, rulesByNumber: Map<*, *>, selectedFilter: MutableState<*>,
    letterFilter: MutableState<*>, query: MutableState<*>, customPhotoUriLookup: Function1<*, *>, contactPhotoRevision: Long,
    selected: MutableState<*>, scope: LazyListScope,
): Any? {
    val allContacts = contacts as List<DeviceContact>
    val queryState = query as MutableState<String>
    val filterState = selectedFilter as MutableState<ContactFilter>
    val letterState = letterFilter as MutableState<String?>
    scope.item(key = "search") {
        Column {
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search contacts") },
                singleLine = true,
                trailingIcon = {
                    if (queryState.value.isNotEmpty()) {
                        // onClearSearch is ContactsTab's lambda that empties query. The button
                        // appears only while the query is non-empty.
                        IconButton(onClick = onClearSearch as () -> Unit) { Icon(Icons.Default.Clear, "Clear search") }
                    }
                },
            )
            // shownCount is taken after the letter filter, while totalCount and favoriteCount
            // cover every contact. Example: "3 of 120 contacts · 8 favorites".
            Text("$shownCount of $totalCount contacts · $favoriteCount favorites", color = CallGateDesign.mutedAccent)
        }
    }
    scope.item(key = "letters") { AlphabetJumpRowItem(letters as List<String>, letterState)(this) }
    scope.item(key = "filters") {
        ContactFilterRowItem(allContacts, rulesByNumber as Map<String, CallRuleEntity>, filterState, letterState)(this)
    }
    if (shown.isEmpty()) {
        scope.item(key = "empty") { ContactsEmptyStateItem(allContacts, queryState, filterState)(this) }
    }
    (groups as SortedMap<String, List<DeviceContact>>).forEach { (letter, group) ->
        scope.item(key = "section:$letter") { ContactSectionHeaderItem(letter)(this) }
        // One row builder per section, made outside the item lambdas and shared by all of the
        // section's rows. The index it receives is the position within group, not within the whole
        // list.
        val row = ContactItemContent(
            group, customPhotoUriLookup as (String) -> String?, contactPhotoRevision, selected as MutableState<DeviceContact?>,
        )
        scope.items(group.size, ContactItemKey({ _, contact -> contact.stableKey }, group), ContactItemContentType(group)) { index ->
            row(this, index)
        }
    }
    return Unit
}

/** The letter tabs: "All" first, then one per letter that has contacts. */
@Composable
internal fun AlphabetJumpRow(availableLetters: List<String>, selectedLetter: String?, onLetterSelected: (String?) -> Unit) {
    // The All tab is keyed "all", and the letter items pass null as key, so the lazy row keys them
    // by position.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        item(key = "all", content = AlphabetJumpRowAllItem(selectedLetter, onLetterSelected) as @Composable LazyItemScope.() -> Unit)
        items(
            availableLetters.size,
            null,
            AlphabetJumpRowContentTypeLookup(AlphabetJumpRowNullContentType, availableLetters),
            AlphabetJumpRowItemContent(availableLetters, selectedLetter, onLetterSelected) as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}

@Composable
internal fun FlatContactsTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected tab gets a 20% brandAccent fill, accent text and bold weight. clip precedes
    // background and clickable, so both the fill and the ripple follow the rounded shape.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) CallGateDesign.brandAccent.copy(alpha = 0.2f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) CallGateDesign.brandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** The compiled form the item bodies call; only the force bit applies to the replayed lambda. */
@JvmName("FlatContactsTabWithComposer")
internal fun FlatContactsTab(text: String, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    // changed and 1 keeps only the lowest bit of the flag word and drops every other bit before
    // replay.
    replay(composer, changed and 1) { FlatContactsTab(text, selected, onClick) }
}

/** The filter tabs, each with the number of contacts it keeps. */
@Composable
internal fun ContactFilterRow(
    selectedFilter: ContactFilter,
    contacts: List<DeviceContact>,
    rulesByNumber: Map<String, CallRuleEntity>,
    onFilterSelected: (ContactFilter) -> Unit,
) {
    // All filter tabs sit in one row, so it scrolls horizontally when they do not fit.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each tab makes its own pass over contacts on every recomposition, and counts ignore the
        // search and the letter.
        ContactFilter.entries.forEach { filter ->
            val count = contacts.count { contactMatches(it, filter, rulesByNumber) }
            // The label is the filter's title, a space and the count.
            FlatContactsTab("${filter.title} $count", filter == selectedFilter) { onFilterSelected(filter) }
        }
    }
}

@Composable
internal fun DeviceContactRow(contact: DeviceContact, photoUri: String?, photoRevision: Long, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CallGateDesign.panel).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(contact, photoUri, photoRevision, 44.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(contact.displayName, fontWeight = FontWeight.Bold)
            Text(contact.rawNumber, color = CallGateDesign.mutedAccent)
        }
        // The star is drawn only for favourites.
        if (contact.isFavorite) Icon(Icons.Default.Star, "Favorite", tint = CallGateDesign.warning)
    }
}

/** The photo, described as custom when it is not the address book's. */
@Composable
private fun ContactAvatar(contact: DeviceContact, photoUri: String?, photoRevision: Long, size: Dp) = PhotoAvatar(
    photoUri, photoRevision, sectionLetter(contact), size,
    photoUri?.let { "${if (it != contact.photoUri) "Custom photo" else "Photo"} of ${contact.displayName}" },
)

/** A round photo or, until it loads, [initial]. */
@Composable
internal fun PhotoAvatar(photoUri: String?, photoRevision: Long, initial: String, size: Dp, description: String? = null) {
    // The initial shows whenever photo is null, which includes every avatar with a null photoUri.
    val photo = rememberBackgroundBitmap(photoUri, maxDimension = 160, refreshKey = photoRevision)
    // contentDescription is set only when description is non-null; ContactAvatar passes null
    // whenever photoUri is null.
    Box(
        Modifier.size(size).clip(CircleShape).background(CallGateDesign.panelHigh).semantics { description?.let { contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            Image(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(initial, fontWeight = FontWeight.Bold, color = CallGateDesign.brandAccent)
        }
    }
}

@Composable
internal fun ContactSectionHeader(letter: String) {
    Text(letter, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, color = CallGateDesign.brandAccent)
}

@Composable
internal fun ContactsEmptyState(text: String) = EmptyState(text)

/** One contact, opened in place of the list: its photo, number, CallGate rule and actions; nothing while [contact] is null. */
@Composable
internal fun ContactDetail(
    contact: DeviceContact?,
    rule: CallRuleEntity?,
    customPhotoUri: String?,
    hasCustomPhoto: Boolean,
    photoRevision: Long,
    onCall: () -> Unit,
    onSms: () -> Unit,
    onWhatsApp: () -> Unit,
    onWhatsAppVideo: () -> Unit,
    onNextChat: () -> Unit,
    onCopy: () -> Unit,
    onRule: () -> Unit,
    onPhoto: () -> Unit,
    onClose: () -> Unit,
) {
    // Returning before BackHandler means system Back is intercepted only while a contact is open,
    // and onClose then returns to the list.
    if (contact == null) return
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to contacts") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A custom photo wins over the address book's. ContactAvatar calls it custom whenever
            // the URI differs from contact.photoUri.
            ContactAvatar(contact, customPhotoUri ?: contact.photoUri, photoRevision, 64.dp)
            Column(Modifier.padding(start = 14.dp)) {
                Text(contact.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(contact.rawNumber, color = CallGateDesign.mutedAccent)
                Text(rule?.let { "CallGate rule: ${it.ruleType.title}" } ?: "No CallGate rule", color = CallGateDesign.mutedAccent)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the Call tile is drawn selected, filled with brandAccent and with black text.
            ContactActionTile("Call", Modifier.weight(1f), selected = true, onClick = onCall)
            ContactActionTile("SMS", Modifier.weight(1f), onClick = onSms)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ContactActionTile("WhatsApp", Modifier.weight(1f), onClick = onWhatsApp)
            ContactActionTile("WhatsApp video", Modifier.weight(1f), onClick = onWhatsAppVideo)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ContactActionTile("NextChat", Modifier.weight(1f), onClick = onNextChat)
            ContactActionTile("Copy number", Modifier.weight(1f), onClick = onCopy)
        }
        ContactActionTile(if (rule == null) "Create CallGate rule" else "Change CallGate rule", Modifier.fillMaxWidth(), onClick = onRule)
        ContactActionTile(if (hasCustomPhoto) "Change photo" else "Set photo", Modifier.fillMaxWidth(), onClick = onPhoto)
    }
}

/**
 * Casts the nine actions back to () -> Unit in the order ContactDetail declares them; changed0 and
 * changed1 are not read.
 */
internal fun contactDetailRestart(
    contact: DeviceContact?, rule: CallRuleEntity?, customPhotoUri: String?, hasCustomPhoto: Boolean, photoRevision: Long,
    onCall: Function0<*>, onSms: Function0<*>, onWhatsApp: Function0<*>, onWhatsAppVideo: Function0<*>, onNextChat: Function0<*>,
    onCopy: Function0<*>, onRule: Function0<*>, onPhoto: Function0<*>, onClose: Function0<*>,
    @Suppress("UNUSED_PARAMETER") changed0: Int, @Suppress("UNUSED_PARAMETER") changed1: Int,
    composer: Composer, force: Int,
): Any? = replay(composer, force) {
    ContactDetail(
        contact, rule, customPhotoUri, hasCustomPhoto, photoRevision, onCall as () -> Unit, onSms as () -> Unit,
        onWhatsApp as () -> Unit, onWhatsAppVideo as () -> Unit, onNextChat as () -> Unit, onCopy as () -> Unit,
        onRule as () -> Unit, onPhoto as () -> Unit, onClose as () -> Unit,
    )
}

/**
 * The Dialer: the number (from the launch intent, refilled by a new one) with its keypad, the
 * matching contact and its rule, suggestions and the number's actions.
 */
@Composable
internal fun DialerTab(
    contacts: List<DeviceContact>,
    rulesByNumber: Map<String, CallRuleEntity>,
    customPhotoUriLookup: (String) -> String?,
    contactPhotoRevision: Long,
    dialNumber: String,
    launchIntentRevision: Long,
    onCall: (String) -> Unit,
    onSms: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onNextChat: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    // Keyed on launchIntentRevision: a new revision discards the typed number and starts again
    // from dialNumber. The same revision keeps edits across recomposition and recreation. A
    // changed dialNumber without a new revision does not refill the field.
    val numberState = rememberSaveable(launchIntentRevision) { mutableStateOf(dialNumber) }
    val ruleDialogVisible = rememberSaveable { mutableStateOf(false) }
    val number = numberState.value
    // When normalize yields null, match and rule are null and the rule dialog cannot open.
    val normalized = PhoneNumberNormalizer.normalize(number)
    val digits = number.filter(Char::isDigit)
    // Only an exact normalizedNumber match counts, and the first such contact in the list is used.
    val match = normalized?.let { n -> contacts.firstOrNull { it.normalizedNumber == n } }
    // Suggestions need at least three typed digits. A contact matches when the digits of its raw
    // number or its normalized number contain them. Example: typing "555" suggests every contact
    // containing 555, except the match itself, which is excluded by identity.
    val suggestions = if (digits.length < 3) emptyList() else contacts.filter { contact ->
        contact !== match && (contact.rawNumber.filter(Char::isDigit).contains(digits) ||
            contact.normalizedNumber.orEmpty().contains(digits))
    }
    // Looks up custom photo URIs only for the contacts this screen will show.
    val photoUris = remember(suggestions, match, contactPhotoRevision) {
        (suggestions + listOfNotNull(match)).mapNotNull { c -> customPhotoUriLookup(c.lookupKey)?.let { c.lookupKey to it } }.toMap()
    }
    val rule = normalized?.let(rulesByNumber::get)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = number,
            onValueChange = { numberState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        // Keys append their label at the end, whatever the cursor position. Backspace drops the
        // last character and leaves an empty number empty.
        DialerKeypad(onKey = { numberState.value += it }, onDelete = { numberState.value = numberState.value.dropLast(1) })
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Argument order follows contactRuleListContent: onCall lands on onDial and receives
            // sanitizeDialString's result. The other actions work from the normalized number,
            // which may be null.
            ContactRuleListContent(
                suggestions, rule, numberState, match, photoUris, contactPhotoRevision, PhoneNumberNormalizer.sanitizeDialString(number),
                onCall, normalized, onSms, onWhatsApp, onNextChat, onCopy, ruleDialogVisible,
            ).invoke(this)
        }
    }
    // Opens only with a normalized number, even when the flag is set. Closing clears the flag, and
    // because the flag is saveable, an open editor is still open after recreation.
    if (ruleDialogVisible.value && normalized != null) {
        RuleEditorDialog(normalized, match?.displayName.orEmpty(), rule) { ruleDialogVisible.value = false }
    }
}

private val keypadRows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#"))

@Composable
private fun DialerKeypad(onKey: (String) -> Unit, onDelete: () -> Unit) {
    Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (keypadRows + listOf(listOf("+"))).forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                keys.forEach { key -> ContactActionTile(key, Modifier.weight(1f), onClick = { onKey(key) }) }
                // The extra last row holds "+" alone, followed by a backspace tile of double
                // weight; the list comparison picks out that row.
                if (keys == listOf("+")) {
                    // The title is empty, so ContactActionTile draws only the icon, described as
                    // "Delete".
                    ContactActionTile("", Modifier.weight(2f), icon = { Icon(Icons.AutoMirrored.Filled.Backspace, "Delete") }, onClick = onDelete)
                }
            }
        }
    }
}

/**
 * Adds a match card when a contact or rule exists, then one row per suggestion keyed by stableKey.
 * After those come the dial, chat, copy and rule action items under fixed keys. Contact rows get
 * SetNumberFromContact built from that contact and the shared number state.
 */
internal fun contactRuleListContent(
    suggestions: List<*>, rule: CallRuleEntity?, numberState: MutableState<*>, match: DeviceContact?, photoUris: Map<*, *>,
    contactPhotoRevision: Long, dialString: String?, onDial: Function1<*, *>, normalizedNumber: String?, onSms: Function1<*, *>,
    onWhatsApp: Function1<*, *>, onNextChat: Function1<*, *>, onCopy: Function1<*, *>, ruleDialogVisible: MutableState<*>,
    scope: LazyListScope,
): Any? {
    val number = numberState as MutableState<String>
    val photos = photoUris as Map<String, String>
    if (match != null || rule != null) {
        scope.item(key = "match") {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Shows this screen's custom photo for the lookupKey when present, else the
                // address book's.
                match?.let { DeviceContactRow(it, photos[it.lookupKey] ?: it.photoUri, contactPhotoRevision, SetNumberFromContact(it, number)) }
                Text(rule?.let { "CallGate rule: ${it.ruleType.title} · ${it.label}" } ?: "No CallGate rule", color = CallGateDesign.mutedAccent)
            }
        }
    }
    (suggestions as List<DeviceContact>).forEach { contact ->
        scope.item(key = contact.stableKey) {
            DeviceContactRow(contact, photos[contact.lookupKey] ?: contact.photoUri, contactPhotoRevision, SetNumberFromContact(contact, number))
        }
    }
    scope.item(key = "dial") { DialerActionsRow(dialString, onDial as (String) -> Unit, normalizedNumber, onSms as (String) -> Unit, number)(this) }
    scope.item(key = "chat") { ChatActionsRow(normalizedNumber, onWhatsApp as (String) -> Unit, number, onNextChat as (String) -> Unit)(this) }
    scope.item(key = "copy") { CopyNumberTile(normalizedNumber, onCopy as (String) -> Unit, number)(this) }
    scope.item(key = "rule") { RuleActionTile(rule, normalizedNumber, ruleDialogVisible as MutableState<Boolean>)(this) }
    return Unit
}

@Composable
internal fun ContactActionTile(
    title: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled tile is dimmed to 40% alpha and passed enabled = false, so it neither looks nor
    // acts tappable. Every tile is at least 48dp high.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).alpha(if (enabled) 1f else 0.4f),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) CallGateDesign.brandAccent else CallGateDesign.panel,
        contentColor = if (selected) Color.Black else MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Either part may be absent; the empty-title delete key shows only its icon.
            icon?.invoke()
            if (title.isNotEmpty()) Text(title, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Creates or changes the CallGate rule of a number: Save stores it through the view model and
 * closes, or shows the repository's error; Cancel closes.
 */
@Composable
internal fun RuleEditorDialog(number: String, label: String, existingRule: CallRuleEntity?, onDismiss: () -> Unit) {
    // The view model comes from the nearest ViewModelStoreOwner, not from a parameter.
    val viewModel: CallGateViewModel = viewModel()
    // number, label and existingRule seed the fields only when the dialog first composes; later
    // values do not reset them. A new rule starts as ALLOWED.
    var ruleNumber by rememberSaveable { mutableStateOf(number) }
    var ruleLabel by rememberSaveable { mutableStateOf(existingRule?.label ?: label) }
    var ruleType by rememberSaveable { mutableStateOf(existingRule?.ruleType ?: RuleType.ALLOWED) }
    // Plain remember, so a shown error is gone after recreation, unlike the saveable fields.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existingRule == null) "Create CallGate rule" else "Change CallGate rule") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(ruleNumber, { ruleNumber = it }, label = { Text("Number") }, singleLine = true)
                OutlinedTextField(ruleLabel, { ruleLabel = it }, label = { Text("Label") }, singleLine = true)
                RuleType.entries.forEach { type ->
                    Row(
                        Modifier.fillMaxWidth().selectable(ruleType == type, onClick = { ruleType = type }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the whole row is selectable, which leaves one
                        // click target per option.
                        RadioButton(selected = ruleType == type, onClick = null)
                        Text(type.title, Modifier.padding(start = 8.dp))
                    }
                }
                error?.let { Text(it, color = CallGateDesign.danger) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.addRule(ruleNumber, ruleLabel, ruleType) { failure -> if (failure == null) onDismiss() else error = failure }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * A composable slot as the holders' Function3 and back, unchecked: a cast to a function type checks
 * the arity, and a composable lambda, which implements several, reports 2.
 */
private fun <T> slot(value: Any?): T = value as T

/**
 * Takes the first character of the trimmed name, upper-cased, when it is a letter, and "#"
 * otherwise. Examples: " émile" gives "É", "9 Lives" gives "#", and an empty name gives "#".
 */
private fun sectionLetter(contact: DeviceContact): String =
    contact.displayName.trim().firstOrNull()?.takeIf(Char::isLetter)?.uppercaseChar()?.toString() ?: "#"

/** Blocked counts both refusing kinds; a contact without a normalized number has no rule. */
private fun contactMatches(contact: DeviceContact, filter: ContactFilter, rulesByNumber: Map<String, CallRuleEntity>): Boolean {
    val rule = contact.normalizedNumber?.let(rulesByNumber::get)
    return when (filter) {
        ContactFilter.ALL -> true
        ContactFilter.FAVORITES -> contact.isFavorite
        ContactFilter.PROTECTED -> rule != null
        ContactFilter.NO_RULE -> rule == null
        ContactFilter.BLOCKED -> rule?.ruleType == RuleType.REJECTED || rule?.ruleType == RuleType.SOFT_REJECTED
    }
}

/** The name contains the query, or, for a query without letters, the number contains its digits. */
private fun contactMatches(contact: DeviceContact, query: String): Boolean {
    // A blank query matches everyone. Example: "+49 30" has no letters, so its digits "4930" are
    // looked for in the raw number's digits, while "a1" matches by name only.
    val text = query.trim()
    val digits = text.filter(Char::isDigit)
    return text.isEmpty() || contact.displayName.contains(text, ignoreCase = true) ||
        (digits.isNotEmpty() && text.none(Char::isLetter) && contact.rawNumber.filter(Char::isDigit).contains(digits))
}
