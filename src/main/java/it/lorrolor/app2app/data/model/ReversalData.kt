/*
 * Holds a reversal request's inputs as one immutable value; unlike PaymentData it adds timestamp
 * and terminalId and has no addInfoMap.
 */
package it.lorrolor.app2app.data.model

data class ReversalData(
    val amount: String?,
    val timestamp: String?,
    val callerName: String?,
    val email: String?,
    val sms: String?,
    val callerTrxId: String?,
    val terminalId: String?,
    val isSendTicket: Boolean,
    val isUrlTicket: Boolean,
    val autoClose: Boolean = false
)
