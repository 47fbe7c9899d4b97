package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

// Recomposition entry that replays the captured arguments with a new composer.
class ContactsTabRestart(
    val items: List<*>,
    val otherItems: List<*>,
    val lookup: Map<*, *>,
    val color: Long,
    val text: String?,
    val otherColor: Long,
    val firstCallback: Function1<*, *>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val fifthCallback: Function1<*, *>,
    val content: Function3<*, *, *, *>,
    val changedFlags: Int,
    val otherFlags: Int,
    val moreFlags: Int,
) : (Composer, Int) -> Any? {

    /**
     * Passes three captured flag words plus force; the two Long colors and five callbacks share
     * types, so their order here cannot be type-checked.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return contactsTabRestart(
            items, otherItems, lookup, color, text, otherColor, firstCallback, secondCallback,
            thirdCallback, fourthCallback, fifthCallback, content, changedFlags, otherFlags,
            moreFlags, composer, force
        )
    }
}
