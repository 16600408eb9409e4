package it.lorrolor.app2app.data.model

import it.lorrolor.app2app.utility.App2AppDomain

/**
 * The caller's identity at the gateway. It is stored as JSON after enrolment and compared by value,
 * so a change to any field enrols again.
 */
data class AppData(
    val appId: String,
    val merchantUsername: String,
    val redirectUri: String,
    val deeplinkScheme: String,
    val domain: App2AppDomain
)
