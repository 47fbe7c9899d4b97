/*
 * Tracks whether the in-call activity is started or a launch is pending, and publishes that
 * combined flag as a StateFlow. A launch request sets the flag true at once and expires after 2000
 * ms if no activity starts. When started activities drop to zero, false is published only after
 * 350 ms. Both delayed callbacks run on the main looper and re-check the counters before clearing
 * the flag.
 */
package com.fenleren.callgate.service

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 통화 UI 액티비티가 foreground에 있거나 실행 요청 중인지 추적합니다.
 */
object InCallUiForegroundState {
    private const val LAUNCH_TIMEOUT_MILLIS = 2_000L
    private const val STOP_GRACE_MILLIS = 350L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var startedActivityCount = 0
    private var launchPending = false

    private val _isForegroundOrLaunching = MutableStateFlow(false)
    val isForegroundOrLaunching: StateFlow<Boolean> =
        _isForegroundOrLaunching.asStateFlow()

    private val expireLaunch = Runnable {
        launchPending = false
        publishBackgroundIfIdle()
    }

    private val publishStopped = Runnable { publishBackgroundIfIdle() }

    fun onLaunchRequested() {
        // Cancelling earlier timers stops a stale expiry or stop callback from clearing the flag
        // for this new launch.
        mainHandler.removeCallbacks(expireLaunch)
        mainHandler.removeCallbacks(publishStopped)
        launchPending = true
        _isForegroundOrLaunching.value = true
        mainHandler.postDelayed(expireLaunch, LAUNCH_TIMEOUT_MILLIS)
    }

    fun onLaunchFailed() {
        mainHandler.removeCallbacks(expireLaunch)
        launchPending = false
        publishBackgroundIfIdle()
    }

    fun onActivityStarted() {
        mainHandler.removeCallbacks(expireLaunch)
        mainHandler.removeCallbacks(publishStopped)
        // A started activity ends the pending launch.
        launchPending = false
        startedActivityCount++
        _isForegroundOrLaunching.value = true
    }

    fun onActivityStopped() {
        // The floor at zero keeps an unmatched stop from pushing the count negative.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        if (startedActivityCount == 0 && !launchPending) {
            // 액티비티 전환 중에 잠깐 background로 바뀌지 않도록 늦게 게시합니다.
            mainHandler.removeCallbacks(publishStopped)
            mainHandler.postDelayed(publishStopped, STOP_GRACE_MILLIS)
        }
    }

    private fun publishBackgroundIfIdle() {
        // A start or new launch arriving before a delayed callback fires leaves the flag true
        // here.
        if (startedActivityCount == 0 && !launchPending) {
            _isForegroundOrLaunching.value = false
        }
    }
}
