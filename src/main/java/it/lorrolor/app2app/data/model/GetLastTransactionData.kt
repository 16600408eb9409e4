/*
 * Caller name, transaction id and terminal id for the last-transaction request.
 */
package it.lorrolor.app2app.data.model

data class GetLastTransactionData(
    val callerName: String?,
    val callerTrxId: String?,
    val terminalId: String?
)
