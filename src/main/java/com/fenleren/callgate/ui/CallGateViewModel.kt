/*
 * Connects the UI to call-screening data. Flows from CallGateRepository become StateFlows that
 * keep collecting for five seconds after the last observer leaves. Device contacts and the call
 * log are loaded on demand into private MutableStateFlows, each paired with a loading flag. Every
 * write runs as a coroutine in viewModelScope. Writes whose repository call returns a Result send
 * the failure message, or null on success, to a callback; the others return their Job without
 * reporting an outcome.
 */
package com.fenleren.callgate.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenleren.callgate.CallGateApp
import com.fenleren.callgate.data.AutoReplyJobEntity
import com.fenleren.callgate.data.AutoReplySettingsEntity
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.data.CallGateRepository
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.CallSettingsEntity
import com.fenleren.callgate.data.DeviceCallLogEntry
import com.fenleren.callgate.data.DeviceCallLogRepository
import com.fenleren.callgate.data.DeviceContact
import com.fenleren.callgate.data.DeviceContactsRepository
import com.fenleren.callgate.data.FirewallSettingsEntity
import com.fenleren.callgate.data.PrefixBlockRuleEntity
import com.fenleren.callgate.data.TemporaryAccessEntity
import com.fenleren.callgate.data.TemporaryBlockEntity
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.RuleType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CallGateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the running Application to be CallGateApp; with any other Application
     * class, constructing this ViewModel throws ClassCastException.
     */
    private val repository: CallGateRepository = (application as CallGateApp).repository
    private val deviceContactsRepository = DeviceContactsRepository(application.applicationContext)
    private val deviceCallLogRepository = DeviceCallLogRepository(application.applicationContext)
    /**
     * Each device list is held in a private mutable flow and exposed read-only through
     * asStateFlow, so only the refresh methods below can change it.
     */
    private val _deviceContacts = MutableStateFlow<List<DeviceContact>>(emptyList())
    val deviceContacts = _deviceContacts.asStateFlow()
    private val _deviceRecentCalls = MutableStateFlow<List<DeviceCallLogEntry>>(emptyList())
    val deviceRecentCalls = _deviceRecentCalls.asStateFlow()
    private val _contactsLoading = MutableStateFlow(false)
    val contactsLoading = _contactsLoading.asStateFlow()
    private val _recentCallsLoading = MutableStateFlow(false)
    val recentCallsLoading = _recentCallsLoading.asStateFlow()
    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for 5 seconds after the last
     * collector leaves, so a short gap in observation does not restart it. Until the repository
     * emits, observers see the emptyList initial value.
     */
    val rules = repository.rules.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val events = repository.events.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val profiles = repository.profiles.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val autoReplyJobs = repository.autoReplyJobs.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val temporaryAccesses = repository.temporaryAccesses.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val temporaryBlocks = repository.temporaryBlocks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val prefixBlockRules = repository.prefixBlockRules.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    // Missing rows fall back to default settings
    val settings = repository.settings.map { it ?: CallSettingsEntity() }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CallSettingsEntity())
    /**
     * Like settings, a null emission is replaced with a default entity, so observers never receive
     * null.
     */
    val firewallSettings = repository.firewallSettings.map { it ?: FirewallSettingsEntity() }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FirewallSettingsEntity())
    /**
     * The placeholder is shown only until the repository's first emission. It uses
     * ProfileId.NORMAL for both profile arguments and labels the source "Manual".
     */
    val effectiveProfile = repository.effectiveProfile.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), EffectiveProfile(ProfileId.NORMAL, ProfileId.NORMAL.title, false, "Manual"))
    val autoReplySettings = repository.autoReplySettings.map { it ?: AutoReplySettingsEntity() }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AutoReplySettingsEntity())

    init {
        // Seeding defaults runs in its own coroutine, and the contact load is started right after
        // it. While the seeding runs, the null-to-default mapping above covers any settings rows
        // that are still missing.
        viewModelScope.launch { repository.ensureDefaults() }
        refreshDeviceContacts()
    }

    /**
     * The flag is set before the load and cleared in finally, so it drops back to false even if
     * load throws or the coroutine is cancelled. On failure, the previously loaded list stays in
     * place.
     */
    fun refreshDeviceContacts() = viewModelScope.launch {
        _contactsLoading.value = true
        try {
            _deviceContacts.value = deviceContactsRepository.load()
        } finally {
            _contactsLoading.value = false
        }
    }

    /**
     * Recent calls are not loaded in init, so this list stays empty until this method is first
     * called.
     */
    fun refreshDeviceRecentCalls() = viewModelScope.launch {
        _recentCallsLoading.value = true
        try {
            _deviceRecentCalls.value = deviceCallLogRepository.load()
        } finally {
            _recentCallsLoading.value = false
        }
    }

    fun deleteDeviceRecentCall(id: Long) = viewModelScope.launch {
        // Refreshing after the delete keeps the list in step with the device log. The refresh
        // launches a separate coroutine, so the Job returned here does not wait for the reload to
        // finish.
        deviceCallLogRepository.deleteCall(id)
        refreshDeviceRecentCalls()
    }

    fun clearDeviceRecentCalls(ids: List<Long>) = viewModelScope.launch {
        // deleteCalls gets the full id list in one call, followed by a single refresh rather than
        // one refresh per id.
        deviceCallLogRepository.deleteCalls(ids)
        refreshDeviceRecentCalls()
    }

    /**
     * The Result from the repository is reduced to its exception message. The callback receives
     * null when the rule was added and the message text when it failed.
     */
    fun addRule(number: String, label: String, type: RuleType, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.addRule(number, label, type).exceptionOrNull()?.message)
        }
    }

    /**
     * This and the similar one-line setters below are fire-and-forget: they return the launched
     * Job and report no outcome to the caller.
     */
    fun deleteRule(id: Long) = viewModelScope.launch { repository.deleteRule(id) }

    fun setProtectionEnabled(value: Boolean) = viewModelScope.launch { repository.updateEnabled(value) }

    fun setHideBlockedCalls(value: Boolean) = viewModelScope.launch { repository.updateHideBlockedFromSystemLog(value) }
    fun selectProfile(profileId: ProfileId) = viewModelScope.launch { repository.setActiveProfile(profileId) }
    fun setAutomaticProfilesEnabled(value: Boolean) = viewModelScope.launch { repository.setAutomaticProfilesEnabled(value) }
    fun setSoftRejectSmsEnabled(value: Boolean) = viewModelScope.launch { repository.updateSoftRejectSmsEnabled(value) }
    /**
     * The hour count is passed through as given; this class does no range check on it.
     */
    fun setSoftRejectCooldownHours(value: Int) = viewModelScope.launch { repository.updateSoftRejectCooldownHours(value) }
    fun saveProfile(profile: CallProfileEntity, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.saveProfile(profile).exceptionOrNull()?.message)
        }
    }
    fun saveSoftRejectMessage(value: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.updateSoftRejectMessage(value).exceptionOrNull()?.message)
        }
    }

    fun setRepeatBypassEnabled(enabled: Boolean) = viewModelScope.launch { repository.updateRepeatBypassEnabled(enabled) }

    /**
     * The window is given in minutes; this method passes it straight to the repository without
     * converting it.
     */
    fun setRepeatBypassWindow(minutes: Int) = viewModelScope.launch { repository.updateRepeatBypassWindowMinutes(minutes) }

    fun setFloodShieldEnabled(enabled: Boolean) = viewModelScope.launch { repository.updateFloodShieldEnabled(enabled) }

    fun setFloodThreshold(threshold: Int) = viewModelScope.launch { repository.updateFloodThreshold(threshold) }

    fun setFloodBlockMinutes(minutes: Int) = viewModelScope.launch { repository.updateFloodBlockMinutes(minutes) }

    /**
     * Follows the same pattern as addRule: the callback gets null on success or the failure's
     * message.
     */
    fun addPrefixBlock(prefix: String, label: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(repository.addPrefixBlock(prefix, label).exceptionOrNull()?.message)
        }
    }

    fun deletePrefixBlock(id: Long) = viewModelScope.launch { repository.deletePrefixBlock(id) }

    /**
     * The default no-op callback lets callers grant access without handling the result.
     */
    fun grantTemporaryAccess(number: String, label: String, durationMinutes: Int, onResult: (String?) -> Unit = {}) {
        viewModelScope.launch {
            onResult(repository.grantTemporaryAccess(number, label, durationMinutes).exceptionOrNull()?.message)
        }
    }

    /**
     * Revocation is keyed by the phone number, not by a row id as in deleteRule and
     * deletePrefixBlock.
     */
    fun revokeTemporaryAccess(number: String) = viewModelScope.launch { repository.revokeTemporaryAccess(number) }
    /**
     * Mirrors grantTemporaryAccess: it takes the same number, label and minute duration, and its
     * callback is also optional.
     */
    fun addTemporaryBlock(number: String, label: String, durationMinutes: Int, onResult: (String?) -> Unit = {}) {
        viewModelScope.launch {
            onResult(repository.addTemporaryBlock(number, label, durationMinutes).exceptionOrNull()?.message)
        }
    }
    fun removeTemporaryBlock(number: String) = viewModelScope.launch { repository.removeTemporaryBlock(number) }

    /**
     * Delegates entirely to the repository; the events flow above then delivers whatever state the
     * repository emits after clearing.
     */
    fun clearActivity() = viewModelScope.launch { repository.clearActivity() }
}
