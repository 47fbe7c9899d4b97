@file:Suppress("UNCHECKED_CAST")

package com.fenleren.callgate.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.data.CallScreenBackgroundMedia
import com.fenleren.callgate.data.DeviceCallLogEntry
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.ScreeningAction
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/** Runs a composable lambda with an explicit composer (its compiled form is (Composer, Int) -> Any?). */
internal fun replay(composer: Composer, force: Int, content: @Composable () -> Unit): Any? {
    (content as (Composer, Int) -> Unit)(composer, force)
    return Unit
}

internal fun callGateScreenContent(
    viewModel: CallGateViewModel, appearance: AppearanceSettings,
    onThemePackSelected: Function1<*, *>, onMotionEnabledChanged: Function1<*, *>, onHighContrastChanged: Function1<*, *>,
    onChooseAppBackground: Function0<*>, onClearAppBackground: Function0<*>, contactPhotoRevision: Long,
    customPhotoUriLookup: Function1<*, *>, onChooseContactPhoto: Function1<*, *>, onRemoveContactPhoto: Function1<*, *>,
    startDestinationName: String, dialNumber: String, launchIntentRevision: Long,
    contactsGranted: Boolean, callLogGranted: Boolean, smsGranted: Boolean, notificationGranted: Boolean,
    callScreeningGranted: Boolean, defaultDialer: Boolean, callPhoneGranted: Boolean,
    onRequestContacts: Function0<*>, onRequestCallLog: Function0<*>, onRequestSms: Function0<*>,
    onRequestNotifications: Function0<*>, onRequestCallScreening: Function0<*>, onRequestDialerRole: Function0<*>,
    onOpenNotificationSettings: Function0<*>,
    onCall: Function1<*, *>, onSms: Function1<*, *>, onWhatsApp: Function1<*, *>, onWhatsAppVideo: Function1<*, *>,
    onNextChat: Function1<*, *>, onCopy: Function1<*, *>,
    callScreenBackground: CallScreenBackgroundMedia?, onChooseCallScreenBackground: Function0<*>,
    onClearCallScreenBackground: Function0<*>, onOpenDialer: Function1<*, *>,
    @Suppress("UNUSED_PARAMETER") changed0: Int, @Suppress("UNUSED_PARAMETER") changed1: Int,
    @Suppress("UNUSED_PARAMETER") changed2: Int, @Suppress("UNUSED_PARAMETER") changed3: Int,
    @Suppress("UNUSED_PARAMETER") changed4: Int, @Suppress("UNUSED_PARAMETER") changed5: Int,
    composer: Composer, force: Int,
): Any? = replay(composer, force) {
    CallGateRoot(
        RootActions(
            viewModel, appearance, onThemePackSelected as (ThemePack) -> Unit, onMotionEnabledChanged as (Boolean) -> Unit,
            onHighContrastChanged as (Boolean) -> Unit, onChooseAppBackground as () -> Unit, onClearAppBackground as () -> Unit,
            contactPhotoRevision, customPhotoUriLookup as (String) -> String?,
            onChooseContactPhoto as (com.fenleren.callgate.data.DeviceContact) -> Unit,
            onRemoveContactPhoto as (com.fenleren.callgate.data.DeviceContact) -> Unit,
            startDestinationName, dialNumber, launchIntentRevision,
            contactsGranted, callLogGranted, smsGranted, notificationGranted, callScreeningGranted, defaultDialer, callPhoneGranted,
            onRequestContacts as () -> Unit, onRequestCallLog as () -> Unit, onRequestSms as () -> Unit,
            onRequestNotifications as () -> Unit, onRequestCallScreening as () -> Unit, onRequestDialerRole as () -> Unit,
            onOpenNotificationSettings as () -> Unit,
            onCall as (String) -> Unit, onSms as (String) -> Unit, onWhatsApp as (String) -> Unit,
            onWhatsAppVideo as (String) -> Unit, onNextChat as (String) -> Unit, onCopy as (String) -> Unit,
            callScreenBackground, onChooseCallScreenBackground as () -> Unit, onClearCallScreenBackground as () -> Unit,
            onOpenDialer as (String) -> Unit,
        ),
    )
}

/** What the composition root hands to the screens: state, grants and the actions on them. */
internal class RootActions(
    val viewModel: CallGateViewModel,
    val appearance: AppearanceSettings,
    val onThemePackSelected: (ThemePack) -> Unit,
    val onMotionEnabledChanged: (Boolean) -> Unit,
    val onHighContrastChanged: (Boolean) -> Unit,
    val onChooseAppBackground: () -> Unit,
    val onClearAppBackground: () -> Unit,
    val contactPhotoRevision: Long,
    val customPhotoUriLookup: (String) -> String?,
    val onChooseContactPhoto: (com.fenleren.callgate.data.DeviceContact) -> Unit,
    val onRemoveContactPhoto: (com.fenleren.callgate.data.DeviceContact) -> Unit,
    val startDestinationName: String,
    val dialNumber: String,
    val launchIntentRevision: Long,
    val contactsGranted: Boolean,
    val callLogGranted: Boolean,
    val smsGranted: Boolean,
    val notificationGranted: Boolean,
    val callScreeningGranted: Boolean,
    val defaultDialer: Boolean,
    val callPhoneGranted: Boolean,
    val onRequestContacts: () -> Unit,
    val onRequestCallLog: () -> Unit,
    val onRequestSms: () -> Unit,
    val onRequestNotifications: () -> Unit,
    val onRequestCallScreening: () -> Unit,
    val onRequestDialerRole: () -> Unit,
    val onOpenNotificationSettings: () -> Unit,
    val onCall: (String) -> Unit,
    val onSms: (String) -> Unit,
    val onWhatsApp: (String) -> Unit,
    val onWhatsAppVideo: (String) -> Unit,
    val onNextChat: (String) -> Unit,
    val onCopy: (String) -> Unit,
    val callScreenBackground: CallScreenBackgroundMedia?,
    val onChooseCallScreenBackground: () -> Unit,
    val onClearCallScreenBackground: () -> Unit,
    val onOpenDialer: (String) -> Unit,
)

/** Photo URIs of the given numbers, by normalized number, reloaded when a custom photo changes. */
@Composable
internal fun rememberPhotoUris(numbers: List<String?>, revision: Long): Map<String, String> {
    val store = (LocalContext.current.applicationContext as CallGateApp).contactPhotoStore
    return produceState(emptyMap(), numbers, revision) {
        value = numbers.filterNotNull().distinct().mapNotNull { number -> store.photoUriForNumber(number)?.let { number to it } }.toMap()
    }.value
}

@Composable
internal fun CallGateRoot(root: RootActions) {
    val viewModel = root.viewModel
    val context = LocalContext.current
    val navigationStore = remember { CallGateNavigationStore(context) }
    var destination by rememberSaveable {
        mutableStateOf(navigationStore.restoreDestination(root.startDestinationName.ifBlank { null }))
    }
    // A new launch intent with a start destination (DIAL, VIEW tel:, CALL or the extra) moves there.
    LaunchedEffect(root.launchIntentRevision) {
        if (root.launchIntentRevision > 0 && root.startDestinationName.isNotBlank()) {
            destination = navigationStore.restoreDestination(root.startDestinationName)
        }
    }
    val navigate: (Destination) -> Unit = { destination = it; navigationStore.saveDestination(it) }
    LaunchedEffect(root.contactsGranted) { if (root.contactsGranted) viewModel.refreshDeviceContacts() }
    LaunchedEffect(root.callLogGranted) { if (root.callLogGranted) viewModel.refreshDeviceRecentCalls() }
    val background = rememberBackgroundBitmap(root.appearance.appBackgroundUri)

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        background?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f) }
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            val wide = maxWidth >= 840.dp
            Row(Modifier.fillMaxSize()) {
                if (wide) {
                    NavigationRail(containerColor = Color.Transparent) {
                        Destination.entries.filter { it != Destination.MORE }.forEach { item ->
                            NavigationRailItem(
                                selected = destination == item,
                                onClick = { navigate(item) },
                                icon = { Icon(destinationIcon(item), null) },
                                label = { Text(item.title) },
                            )
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CallGateTopBarWordmark()
                        Box(Modifier.weight(1f))
                        CallGateSettingsButton(onClick = { navigate(Destination.SETTINGS) })
                    }
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        DestinationContent(destination, wide, root, navigate)
                    }
                    if (!wide) {
                        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                            (Destination.entries.filter { it in phoneDestinations } + Destination.MORE).forEach { item ->
                                NavigationBarItem(
                                    selected = destination == item || (item == Destination.MORE && destination !in phoneDestinations),
                                    onClick = { navigate(item) },
                                    icon = { Icon(destinationIcon(item), null) },
                                    label = { Text(item.title) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun destinationIcon(destination: Destination): ImageVector = when (destination) {
    Destination.HOME -> Icons.Outlined.Home
    Destination.RECENTS -> Icons.Outlined.Call
    Destination.CONTACTS -> Icons.Outlined.Contacts
    Destination.DIALER -> Icons.Outlined.Dialpad
    else -> Icons.Outlined.MoreHoriz
}

@Composable
private fun DestinationContent(destination: Destination, wide: Boolean, root: RootActions, navigate: (Destination) -> Unit) {
    val viewModel = root.viewModel
    when (destination) {
        Destination.HOME -> HomeContent(wide, root, navigate)
        Destination.MORE -> MoreScreen(navigate)
        Destination.RECENTS -> {
            val recentCalls by viewModel.deviceRecentCalls.collectAsStateWithLifecycle()
            val loading by viewModel.recentCallsLoading.collectAsStateWithLifecycle()
            val callLog = com.fenleren.callgate.CallLogPermissionController(root.callLogGranted, root.onRequestCallLog)
            RecentsContentLambda(
                recentCalls, rememberPhotoUris(recentCalls.map { it.normalizedNumber }, root.contactPhotoRevision), root.contactPhotoRevision,
                loading, callLog.granted, callLog.request, { viewModel.refreshDeviceRecentCalls() },
                { viewModel.clearDeviceRecentCalls(recentCalls.map { it.id }) },
                root.onCall, root.onSms, root.onWhatsApp, root.onWhatsAppVideo, root.onNextChat, root.onCopy, root.onOpenDialer, 0, 0,
            ).invoke(currentComposer, 0)
        }
        Destination.FIREWALL -> FirewallScreen(viewModel)
        Destination.ACTIVITY -> ActivityScreen(viewModel)
        Destination.SETTINGS -> {
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            val autoReply by viewModel.autoReplySettings.collectAsStateWithLifecycle()
            // Switching on asks for what it needs: protection the notification settings, Soft Reply SEND_SMS.
            SettingsContentLambda(
                root.appearance, root.onThemePackSelected, root.onMotionEnabledChanged, root.onHighContrastChanged,
                root.onChooseAppBackground, root.onClearAppBackground,
                { navigate(Destination.CONTACTS) }, { navigate(Destination.FIREWALL) }, { navigate(Destination.ACTIVITY) },
                settings.enabled, settings.hideBlockedFromSystemLog, autoReply.softRejectSmsEnabled, autoReply.message,
                autoReply.cooldownHours, root.smsGranted,
                { on: Boolean -> viewModel.setProtectionEnabled(on); if (on && !root.notificationGranted) root.onOpenNotificationSettings() },
                { on: Boolean -> viewModel.setHideBlockedCalls(on) },
                { on: Boolean -> viewModel.setSoftRejectSmsEnabled(on); if (on && !root.smsGranted) root.onRequestSms() },
                { message: String, onError: (String) -> Unit -> viewModel.saveSoftRejectMessage(message) { it?.let(onError) } },
                { hours: Int -> viewModel.setSoftRejectCooldownHours(hours) },
                root.callScreenBackground, root.onChooseCallScreenBackground, root.onClearCallScreenBackground, 0, 0, 0,
            ).invoke(currentComposer, 0)
        }
        Destination.RULES -> RulesScreen(viewModel)
        Destination.PROFILES -> ProfilesScreen(viewModel)
        Destination.CONTACTS, Destination.DIALER -> ContactsAndDialer(destination, root)
        else -> Unit
    }
}

@Composable
private fun HomeContent(wide: Boolean, root: RootActions, navigate: (Destination) -> Unit) {
    val viewModel = root.viewModel
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    val events by viewModel.events.collectAsStateWithLifecycle()
    val recentCalls by viewModel.deviceRecentCalls.collectAsStateWithLifecycle()
    val effectiveProfile by viewModel.effectiveProfile.collectAsStateWithLifecycle()
    val today = remember { LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    val blockedToday = events.count { it.action == ScreeningAction.REJECT && it.createdAt >= today }
    val activeRules = rules.count { it.enabled }
    val engineEnabled = settings.enabled
    if (!wide) {
        val photoUris = rememberPhotoUris(recentCalls.take(1).map { it.normalizedNumber }, root.contactPhotoRevision)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeItemsLambda(
                root.appearance.themePack, root.callScreeningGranted, root.defaultDialer, root.notificationGranted, engineEnabled,
                root.onRequestCallScreening, root.onRequestDialerRole, root.onRequestNotifications,
                blockedToday, activeRules, recentCalls, photoUris, root.contactPhotoRevision, { navigate(Destination.RECENTS) },
            ).invoke(this)
        }
    } else {
        val profiles by viewModel.profiles.collectAsStateWithLifecycle()
        WideHomeContentLambda(
            root.appearance.themePack, events, rules, profiles, recentCalls,
            root.callScreeningGranted, root.defaultDialer, root.notificationGranted, engineEnabled, effectiveProfile,
            root.onRequestCallScreening, root.onRequestDialerRole, root.onRequestNotifications,
            { navigate(Destination.PROFILES) }, { navigate(Destination.ACTIVITY) },
            { number: String, minutes: Int -> viewModel.grantTemporaryAccess(number, "Acces temporar", minutes) },
            { number: String, minutes: Int -> viewModel.addTemporaryBlock(number, "Blocare temporară", minutes) },
            0, 0,
        ).invoke(currentComposer, 0)
    }
}

/** Phone Home: the protection hero, the two counters and the latest device call. */
internal fun homeItems(
    themePack: ThemePack, isProtected: Boolean, dialerReady: Boolean, notificationGranted: Boolean, engineEnabled: Boolean,
    onRequestCallScreening: Function0<*>, onRequestDialerRole: Function0<*>, onRequestNotifications: Function0<*>,
    blockedToday: Int, activeRules: Int, recentCalls: List<*>, photoUris: Map<*, *>, photoRevision: Long,
    onOpenRecents: Function0<*>, scope: LazyListScope,
): Any? {
    val hero = MobileHomeHeroItem(
        themePack, isProtected, dialerReady, notificationGranted, engineEnabled,
        onRequestCallScreening as () -> Unit, onRequestDialerRole as () -> Unit, onRequestNotifications as () -> Unit,
    )
    val metrics = MobileHomeMetricsItem(blockedToday, activeRules)
    val recent = MobileHomeRecentCallItem(
        recentCalls as List<DeviceCallLogEntry>, photoUris as Map<String, String>, photoRevision, onOpenRecents as () -> Unit,
    )
    scope.item(key = "hero") { with(hero) { Content() } }
    scope.item(key = "metrics") { with(metrics) { Content() } }
    scope.item(key = "recent") { with(recent) { Content() } }
    return Unit
}

@Composable
internal fun MobileProtectionHero(
    themePack: ThemePack,
    isProtected: Boolean,
    dialerReady: Boolean,
    notificationPermissionGranted: Boolean,
    engineEnabled: Boolean,
    onRequestCallScreening: () -> Unit,
    onRequestDialerRole: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
) {
    val ready = isProtected && dialerReady && notificationPermissionGranted && engineEnabled
    Card(
        colors = CardDefaults.cardColors(containerColor = CallGateDesign.panelHigh),
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (ready) "Protecție activă" else "Protecție incompletă",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (ready) CallGateDesign.success else CallGateDesign.warning,
            )
            Text("Tema: ${themePack.name.lowercase().replace('_', ' ')}", color = CallGateDesign.mutedAccent)
            StatusLine("Filtrare apeluri", isProtected)
            StatusLine("Aplicație telefon implicită", dialerReady)
            StatusLine("Notificări", notificationPermissionGranted)
            StatusLine("Motor CallGate", engineEnabled)
            if (!isProtected) Button(onClick = onRequestCallScreening) { Text("Activează filtrarea") }
            if (!dialerReady) OutlinedButton(onClick = onRequestDialerRole) { Text("Setează ca telefon implicit") }
            if (!notificationPermissionGranted) OutlinedButton(onClick = onRequestNotificationPermission) { Text("Permite notificările") }
        }
    }
}

@Composable
private fun StatusLine(label: String, on: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (on) "●" else "○", color = if (on) CallGateDesign.success else CallGateDesign.danger)
        Text("  $label: ${if (on) "da" else "nu"}")
    }
}

@Composable
internal fun MobileMetricCard(icon: ImageVector, value: String, label: String, accent: Color, modifier: Modifier = Modifier) {
    Card(modifier, colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
        Column(Modifier.padding(14.dp)) {
            Icon(icon, null, tint = accent, modifier = Modifier.size(22.dp))
            Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(label, color = CallGateDesign.mutedAccent)
        }
    }
}

@Composable
internal fun MobileRecentCallCard(
    call: DeviceCallLogEntry?,
    contactPhotoUri: String?,
    contactPhotoRevision: Long,
    onOpenRecents: () -> Unit,
) {
    val photo = rememberBackgroundBitmap(contactPhotoUri, maxDimension = 160, refreshKey = contactPhotoRevision)
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onOpenRecents),
        colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            photo?.let { Image(it, null, Modifier.size(40.dp), contentScale = ContentScale.Crop) }
            Column(Modifier.padding(start = 10.dp)) {
                Text("Ultimul apel", color = CallGateDesign.mutedAccent)
                if (call == null) {
                    Text("Niciun apel recent")
                } else {
                    Text(call.displayName.ifBlank { call.rawNumber }, fontWeight = FontWeight.Bold)
                    Text("${call.type.name.lowercase()} · ${DateFormat.getDateTimeInstance().format(Date(call.occurredAt))}")
                }
            }
        }
    }
}

/** Wide Home: the dashboard. */
internal fun wideHomeContent(
    themePack: ThemePack, events: List<*>, rules: List<*>, profiles: List<*>, recentCalls: List<*>,
    isProtected: Boolean, dialerReady: Boolean, notificationGranted: Boolean, engineEnabled: Boolean,
    effectiveProfile: EffectiveProfile,
    onRequestCallScreening: Function0<*>, onRequestDialerRole: Function0<*>, onRequestNotifications: Function0<*>,
    onOpenProfiles: Function0<*>, onOpenActivity: Function0<*>,
    onGrantAccess: Function2<*, *, *>, onBlockTemporarily: Function2<*, *, *>,
    @Suppress("UNUSED_PARAMETER") changed: Int, @Suppress("UNUSED_PARAMETER") defaults: Int,
    composer: Composer, force: Int,
): Any? = replay(composer, force) {
    val callEvents = events as List<CallEventEntity>
    val activeRules = (rules as List<com.fenleren.callgate.data.CallRuleEntity>).count { it.enabled }
    val profileList = profiles as List<CallProfileEntity>
    val profile = profileList.firstOrNull { it.profileId == effectiveProfile.profileId }
        ?: CallProfileEntity(effectiveProfile.profileId, effectiveProfile.displayName, com.fenleren.callgate.domain.ProfileAction.ALLOW,
            com.fenleren.callgate.domain.ProfileAction.ALLOW, com.fenleren.callgate.domain.ProfileAction.ALLOW, com.fenleren.callgate.domain.ProfileAction.ALLOW)
    val today = remember { LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    val todays = callEvents.filter { it.createdAt >= today }
    val photoUris = rememberPhotoUris(callEvents.take(20).map { it.normalizedNumber }, recentCalls.size.toLong())
    LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CallEventItemsLambda(
            callEvents.firstOrNull(), callEvents.take(20), themePack, isProtected, dialerReady, notificationGranted, engineEnabled,
            onRequestCallScreening, onRequestDialerRole, onRequestNotifications, effectiveProfile, profile, onOpenProfiles,
            todays.count { it.action == ScreeningAction.REJECT }, effectiveProfile.isScheduled, activeRules,
            todays.count { it.action == ScreeningAction.ALLOW }, photoUris, onGrantAccess, onBlockTemporarily, onOpenActivity,
        ).invoke(this)
    }
}

/** The dashboard list: hero, active profile, counters, the latest and the recent decisions. */
internal fun callEventItems(
    latest: CallEventEntity?, events: List<*>, themePack: ThemePack,
    isProtected: Boolean, dialerReady: Boolean, notificationGranted: Boolean, engineEnabled: Boolean,
    onRequestCallScreening: Function0<*>, onRequestDialerRole: Function0<*>, onRequestNotifications: Function0<*>,
    effectiveProfile: EffectiveProfile, profile: CallProfileEntity, onOpenProfiles: Function0<*>,
    blockedToday: Int, scheduled: Boolean, activeRules: Int, allowedToday: Int, photoUris: Map<*, *>,
    onGrantAccess: Function2<*, *, *>, onBlockTemporarily: Function2<*, *, *>, onOpenActivity: Function0<*>,
    scope: LazyListScope,
): Any? {
    val hero = MobileHomeHeroItem(
        themePack, isProtected, dialerReady, notificationGranted, engineEnabled,
        onRequestCallScreening as () -> Unit, onRequestDialerRole as () -> Unit, onRequestNotifications as () -> Unit,
    )
    val grant = onGrantAccess as (String, Int) -> Unit
    val block = onBlockTemporarily as (String, Int) -> Unit
    scope.item(key = "hero") { with(hero) { Content() } }
    scope.item(key = "profile") {
        Card(Modifier.fillMaxWidth().clickable(onClick = onOpenProfiles as () -> Unit), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
            Column(Modifier.padding(14.dp)) {
                Text("Profil activ: ${effectiveProfile.displayName}", fontWeight = FontWeight.Bold)
                Text(if (scheduled) "${effectiveProfile.sourceLabel} · program" else effectiveProfile.sourceLabel, color = CallGateDesign.mutedAccent)
                Text("Necunoscuți: ${profile.unknownAction.name.lowercase()} · Privați: ${profile.privateAction.name.lowercase()}")
            }
        }
    }
    scope.item(key = "metrics") {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            MobileMetricCard(Icons.Outlined.Call, blockedToday.toString(), "blocate azi", CallGateDesign.danger, Modifier.weight(1f))
            MobileMetricCard(Icons.Outlined.Call, allowedToday.toString(), "permise azi", CallGateDesign.success, Modifier.weight(1f))
            MobileMetricCard(Icons.Outlined.Home, activeRules.toString(), "reguli active", CallGateDesign.brandAccent, Modifier.weight(1f))
        }
    }
    scope.item(key = "latest") {
        Text(
            latest?.let { "Ultima decizie: ${it.displayNumber} · ${it.action.title}" } ?: "Nicio decizie încă",
            fontWeight = FontWeight.Bold,
        )
    }
    scope.items(events as List<CallEventEntity>, key = { it.id }) { event ->
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
            Column(Modifier.padding(12.dp)) {
                val photo = rememberBackgroundBitmap(event.normalizedNumber?.let { (photoUris as Map<String, String>)[it] }, maxDimension = 160)
                photo?.let { Image(it, null, Modifier.size(36.dp), contentScale = ContentScale.Crop) }
                Text("${event.displayNumber} · ${event.action.title}", fontWeight = FontWeight.Bold)
                Text(event.note, color = CallGateDesign.mutedAccent)
                event.normalizedNumber?.let { number ->
                    Row {
                        TextButton(onClick = { grant(number, 60) }) { Text("Permite 1 oră") }
                        TextButton(onClick = { block(number, 60) }) { Text("Blochează 1 oră") }
                    }
                }
            }
        }
    }
    scope.item(key = "activity") { TextButton(onClick = onOpenActivity as () -> Unit) { Text("Toată activitatea") } }
    return Unit
}

@Composable
private fun MoreScreen(navigate: (Destination) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(Destination.entries.filter { it !in phoneDestinations && it != Destination.MORE }) { item ->
            Card(Modifier.fillMaxWidth().clickable { navigate(item) }, colors = CardDefaults.cardColors(containerColor = CallGateDesign.panel)) {
                Text(item.title, Modifier.padding(18.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
