package it.lorrolor.app2app.data.model

/**
 * A change of the connection to the POS app; the error events carry a message.
 */
data class ConnectionEvent(val type: EventType, val message: String? = null) {
    enum class EventType {
        CONNECTED,
        DISCONNECTED,
        ERROR_APP_NOT_INSTALLED,
        ERROR_MULTIPLE_APPS_INSTALLED,
    }
}
