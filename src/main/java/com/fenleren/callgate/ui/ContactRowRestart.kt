package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact

// Recomposition entry that replays the captured arguments with a new composer.
class ContactRowRestart(
    val contact: DeviceContact?,
    val rule: CallRuleEntity?,
    val text: String?,
    val flag: Boolean,
    val color: Long,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val eighthAction: Function0<*>,
    val ninthAction: Function0<*>,
    val changedFlags: Int,
    val otherFlags: Int,
) : (Composer, Int) -> Any? {

    /**
     * Replays the captured flag words unchanged; all nine actions are Function0<*>, so any two can
     * be swapped in this call without a compile error.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return contactRowRestart(
            contact, rule, text, flag, color, firstAction, secondAction, thirdAction,
            fourthAction, fifthAction, sixthAction, seventhAction, eighthAction, ninthAction,
            changedFlags, otherFlags, composer, force
        )
    }
}
