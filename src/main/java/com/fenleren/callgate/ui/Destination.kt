package com.fenleren.callgate.ui

/**
 * Titles are the shown labels and stay in Romanian.
 */
private enum class Destination(val title: String) {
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
