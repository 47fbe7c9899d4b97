package com.fenleren.callgate.ui

/**
 * Titles are the shown labels and stay in Romanian.
 */
internal enum class Destination(val title: String) {
    HOME("Acasă"),
    RECENTS("Recente"),
    CONTACTS("Contacte"),
    DIALER("Apelare"),
    RULES("Reguli"),
    PROFILES("Profiluri"),
    FIREWALL("Firewall"),
    ACTIVITY("Activitate"),
    SETTINGS("Setări"),
    MORE("Mai mult"),
}

/** The destinations in the phone's bottom bar; the others are reached through MORE. */
internal val phoneDestinations: Set<Destination> =
    setOf(Destination.HOME, Destination.RECENTS, Destination.CONTACTS, Destination.DIALER)
