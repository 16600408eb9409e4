/*
 * Builds deep links for four operations on a point-of-sale app reached through the "neximpos"
 * scheme (payment, account closure, reversal and last-transaction lookup) and opens each with an
 * ACTION_VIEW intent. Every launcher follows the same order. It first builds a response URI from
 * appData.deeplinkScheme, using the operation name as authority, and passes that URI in the "uri"
 * query parameter. It then appends the request fields and calls operationListener.onSuccess.
 * Finally it starts the activity from the application context. onSuccess is called before the
 * activity starts, so it reports only that the link was built.
 */
package it.lorrolor.app2app.extensions

import android.content.Intent
import android.net.Uri
import it.lorrolor.app2app.App2AppIPC
import it.lorrolor.app2app.data.model.CloseAccountData
import it.lorrolor.app2app.data.model.GetLastTransactionData
import it.lorrolor.app2app.data.model.PaymentData
import it.lorrolor.app2app.data.model.ReversalData
import it.lorrolor.app2app.listener.OperationListener

/**
 * fieldKeys and fieldValues are parallel lists: index i names the pair of query parameters
 * carrying the i-th additional info key and its value, so there are five slots.
 */
val fieldKeys = listOf("addInfoKey1", "addInfoKey2", "addInfoKey3", "addInfoKey4", "addInfoKey5")
val fieldValues = listOf("addInfo1", "addInfo2", "addInfo3", "addInfo4", "addInfo5")

/** Launcher metodo di pagamento  */
@Throws(Exception::class)
internal fun App2AppIPC.launchPaymentFlow(paymentData: PaymentData, operationListener: OperationListener) {

  //Generare URI per il deeplink
  val paymentUri = Uri.Builder()
    .scheme(appData.deeplinkScheme)
    .authority("payment")
    .build().toString()

  val builder = Uri.Builder().scheme("neximpos").authority("payment")
    .appendQueryParameter("amount", paymentData.amount)
    .appendQueryParameter("callerTrxId", paymentData.callerTrxId)
    .appendQueryParameter("sendTicket", paymentData.isSendTicket.toString())
    .appendQueryParameter("urlTicket", paymentData.isUrlTicket.toString())
    .appendQueryParameter("callerName", paymentData.callerName)
    .appendQueryParameter("email", paymentData.email)
    .appendQueryParameter("sms", paymentData.sms)
    .appendQueryParameter("uri", paymentUri)

  // add additional Info key/value to query string if present
  val paymentMap = paymentData.addInfoMap ?: emptyMap()
  // Each map entry takes the next slot in map iteration order. For example, {"a" to "1", "b" to
  // "2"} adds addInfoKey1=a&addInfo1=1&addInfoKey2=b&addInfo2=2. A sixth entry would index past
  // both lists and throw IndexOutOfBoundsException, which the @Throws declaration lets through.
  var addDataIndex = 0
  for ((key, value) in paymentMap) {
    builder.appendQueryParameter(fieldKeys[addDataIndex], key)
    builder.appendQueryParameter(fieldValues[addDataIndex], value)
    addDataIndex++
  }
  // autoClose is appended after any additional info parameters, so it is always the last query
  // parameter of the payment link.
  val paymentDeeplink = builder.appendQueryParameter("autoClose", paymentData.autoClose.toString()).build()

  // The listener is notified before the intent is sent. If applicationContext is null, no activity
  // is started, yet onSuccess has already run.
  operationListener.onSuccess()
  activity.applicationContext?.run {
    with(Intent(Intent.ACTION_VIEW, paymentDeeplink)) {
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
      // context rather than an Activity, and Android requires a new task in that case.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(this)
    }
  }
}

/** Launcher metodo di chiusura conto  */
internal fun App2AppIPC.launchCloseAccountFlow(closeAccountData: CloseAccountData, operationListener: OperationListener) {

  //Generare URI per il deeplink
  val responseURI = Uri.Builder()
    .scheme(appData.deeplinkScheme)
    .authority("accounting_closure")
    .build().toString()

  val deeplinkURI = Uri.Builder().scheme("neximpos").authority("accounting_closure")
    .appendQueryParameter("callerName", closeAccountData.callerName)
    .appendQueryParameter("callerTrxId", closeAccountData.callerTrxId)
    .appendQueryParameter("uri", responseURI)
    .build()

  operationListener.onSuccess()
  activity.applicationContext?.run {
    with(Intent(Intent.ACTION_VIEW, deeplinkURI)) {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(this)
    }
  }
}

/** Launcher metodo di storno  */
internal fun App2AppIPC.launchReversalFlow(reversalData: ReversalData, operationListener: OperationListener) {

  //Generare URI per il deeplink
  val reversalUri = Uri.Builder()
    .scheme(appData.deeplinkScheme)
    .authority("reversal")
    .build().toString()

  // Unlike the payment link, the reversal link also carries timestamp and terminalId, and it has
  // no additional info slots.
  val reversalDeeplink = Uri.Builder().scheme("neximpos").authority("reversal")
    .appendQueryParameter("amount", reversalData.amount)
    .appendQueryParameter("timestamp", reversalData.timestamp)
    .appendQueryParameter("callerName", reversalData.callerName)
    .appendQueryParameter("email", reversalData.email)
    .appendQueryParameter("sms", reversalData.sms)
    .appendQueryParameter("callerTrxId", reversalData.callerTrxId)
    .appendQueryParameter("terminalId", reversalData.terminalId)
    .appendQueryParameter("sendTicket", reversalData.isSendTicket.toString())
    .appendQueryParameter("urlTicket", reversalData.isUrlTicket.toString())
    .appendQueryParameter("uri", reversalUri)
    .appendQueryParameter("autoClose", reversalData.autoClose.toString())
    .build()

  operationListener.onSuccess()
  activity.applicationContext?.run {
    with(Intent(Intent.ACTION_VIEW, reversalDeeplink)) {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(this)
    }
  }
}

/** Launcher metodo lettura ultima transazione  */
internal fun App2AppIPC.launchGetLastTransactionFlow(getLastTransactionData: GetLastTransactionData, operationListener: OperationListener) {

  //Generare URI per il deeplink
  val responseURI = Uri.Builder()
    .scheme(appData.deeplinkScheme)
    .authority("last_transaction")
    .build().toString()

  // This link carries only identifiers and the response URI, with no amount or contact fields.
  val deeplinkURI = Uri.Builder().scheme("neximpos").authority("last_transaction")
    .appendQueryParameter("callerName", getLastTransactionData.callerName)
    .appendQueryParameter("callerTrxId", getLastTransactionData.callerTrxId)
    .appendQueryParameter("terminalId", getLastTransactionData.terminalId)
    .appendQueryParameter("uri", responseURI)
    .build()

  operationListener.onSuccess()
  activity.applicationContext?.run {
    with(Intent(Intent.ACTION_VIEW, deeplinkURI)) {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(this)
    }
  }
}
