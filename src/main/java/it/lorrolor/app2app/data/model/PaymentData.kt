/*
 * Holds a payment request's inputs as one immutable value; only the two ticket flags and autoClose
 * are non-null, and autoClose defaults to false.
 */
package it.lorrolor.app2app.data.model

data class PaymentData(
    val amount: String?,
    val callerTrxId: String?,
    val isSendTicket: Boolean,
    val isUrlTicket: Boolean,
    val callerName: String?,
    val addInfoMap: Map<String, String>?,
    val email: String?,
    val sms: String?,
    val autoClose: Boolean = false
)
