/*
 * Caller name and transaction id sent with an accounting-closure request.
 */
package it.lorrolor.app2app.data.model

data class CloseAccountData(
    val callerName: String?,
    val callerTrxId: String?
)
