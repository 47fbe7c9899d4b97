/*
 * Keeps a proximity screen-off wake lock only on devices that support that level, and turns each
 * in-call UI state into an acquire or release through CallProximityPolicy. If the PowerManager is
 * missing, the level is unsupported or creation throws, the lock is null and both update and close
 * return without doing anything. Errors from acquire or release are logged and swallowed, so a
 * failed screen change never reaches the caller.
 */
package com.fenleren.callgate.service

import android.content.Context
import android.os.PowerManager
import android.telecom.Call
import android.util.Log

/** 근접 센서 화면 끄기 WakeLock을 지원하는 단말에서만 별도 WakeLock을 사용합니다. */
class CallProximityController(context: Context) : AutoCloseable {
    /**
     * Reference counting is turned off, so a single release drops the lock however many acquire
     * calls came before it.
     */
    private val wakeLock: PowerManager.WakeLock? = try {
        context.getSystemService(PowerManager::class.java)
            ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            ?.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                WAKE_LOCK_TAG,
            )
            ?.apply { setReferenceCounted(false) }
    } catch (throwable: Throwable) {
        Log.w(TAG, "Could not initialize proximity screen control", throwable)
        null
    }

    fun update(state: CallGateInCallUiState) {
        val wakeLock = wakeLock ?: return
        try {
            when (CallProximityPolicy.action(state)) {
                // The isHeld checks make repeated updates with the same state do nothing.
                CallProximityAction.ACQUIRE -> if (!wakeLock.isHeld) wakeLock.acquire()
                CallProximityAction.RELEASE_IMMEDIATELY -> if (wakeLock.isHeld) {
                    wakeLock.release(0)
                }
                CallProximityAction.RELEASE_WHEN_FAR -> if (wakeLock.isHeld) {
                    // This flag keeps the screen off until the sensor no longer reports an object
                    // nearby.
                    wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                }
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "Could not update proximity screen control", throwable)
        }
    }

    /**
     * Releases at once, without waiting for the sensor to clear.
     */
    override fun close() {
        val wakeLock = wakeLock ?: return
        try {
            if (wakeLock.isHeld) {
                wakeLock.release(0)
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "Could not release proximity screen control", throwable)
        }
    }

    private companion object {
        const val TAG = "CallGateProximity"
        const val WAKE_LOCK_TAG = "CallGate:InCallProximity"
    }
}

/**
 * Only active, dialing and connecting calls return true; holding, ringing, disconnected and every
 * other state return false.
 */
fun isProximityEligibleCallState(state: Int): Boolean = when (state) {
    Call.STATE_ACTIVE,
    Call.STATE_DIALING,
    Call.STATE_CONNECTING,
    -> true
    else -> false
}
