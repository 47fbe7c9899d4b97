package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

// Recomposition entry that replays the captured arguments with a new composer.
class ContactsAndDialerTabEarlyRestart(
    val items: List<*>,
    val otherItems: List<*>,
    val color: Long,
    val firstCallback: Function1<*, *>,
    val flag: Boolean,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val fifthCallback: Function1<*, *>,
    val sixthCallback: Function1<*, *>,
    val seventhCallback: Function1<*, *>,
    val eighthCallback: Function1<*, *>,
    val content: Function3<*, *, *, *>?,
    val changedFlags: Int,
    val otherFlags: Int,
) : (Composer, Int) -> Any? {

    /**
     * Same capture as the plain restart, but it replays through contactsAndDialerTabEarlyRestart;
     * several callbacks share Function1<*, *> and both actions share Function0<*>, so order
     * mistakes compile silently.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return contactsAndDialerTabEarlyRestart(
            items, otherItems, color, firstCallback, flag, firstAction, secondAction,
            secondCallback, thirdCallback, fourthCallback, fifthCallback, sixthCallback,
            seventhCallback, eighthCallback, content, changedFlags, otherFlags, composer, force
        )
    }
}
