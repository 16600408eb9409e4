/*
 * Holds shared constants: OAuth-style authorization parameter names, storage and JSON key names,
 * per-environment base URLs, and the URI scheme, authorities and query keys for the payment,
 * reversal, last-transaction and accounting-closure commands. Keys are grouped by command, and
 * several groups reuse the same literal values, such as amount, callerTrxId, uri and callerName.
 */
package it.lorrolor.app2app.utility

internal object Constants {
    /**
     * The unit is set by whatever consumes this value and is not fixed here.
     */
    const val TIME_OUT = 15L

    /**
     * These names match the OAuth 2.0 authorization request and PKCE parameters, so their spelling
     * must not change.
     */
    const val RESPONSE_TYPE = "response_type"
    const val STATE = "state"
    const val NONCE = "nonce"
    const val CODE_CHALLENGE_METHOD = "code_challenge_method"
    const val CODE_CHALLENGE = "code_challenge"
    const val REQUEST_URI = "request_uri"
    const val SCOPE = "scope"
    const val REDIRECT_URI = "redirect_uri"
    const val CLIENT_ID = "client_id"
    const val CODE = "code"

    const val OTT_STORE_KEY = "OTTstoreKey"

    const val PUBLIC_KEY = "publicKey"
    const val KTY = "kty"
    const val KID = "kid"
    const val USE = "use"
    const val E9B = "e9b"

    /**
     * The integration URL includes an API path, while the staging and production URLs are bare
     * hosts.
     */
    const val BASE_URL_INT = "https://integration.pos.example/mpos/mobile/api/"
    const val BASE_URL_STG = "https://staging.pos.example/"
    const val BASE_URL_PROD = "https://pos.example/"

    // Payment Command

    const val SCHEME = "neximpos"
    /**
     * The scheme plus one of the authority constants forms a command URI, for example scheme
     * payment.
     */
    const val PAYMENT_AUTHORITY = "payment"

    const val PAYMENT_AMOUNT = "amount"
    const val PAYMENT_CALLER_TRX_ID = "callerTrxId"
    const val PAYMENT_SEND_TICKET = "sendTicket"
    const val PAYMENT_URL_TICKET = "urlTicket"
    const val PAYMENT_CALLER_NAME = "callerName"
    const val PAYMENT_URI = "uri"

    /**
     * The five numbered info values pair by index with the five info keys below.
     */
    const val PAYMENT_ADD_INFO_1 = "addInfo1"
    const val PAYMENT_ADD_INFO_2 = "addInfo2"
    const val PAYMENT_ADD_INFO_3 = "addInfo3"
    const val PAYMENT_ADD_INFO_4 = "addInfo4"
    const val PAYMENT_ADD_INFO_5 = "addInfo5"

    const val PAYMENT_ADD_INFO_KEY_1 = "addInfoKey1"
    const val PAYMENT_ADD_INFO_KEY_2 = "addInfoKey2"
    const val PAYMENT_ADD_INFO_KEY_3 = "addInfoKey3"
    const val PAYMENT_ADD_INFO_KEY_4 = "addInfoKey4"
    const val PAYMENT_ADD_INFO_KEY_5 = "addInfoKey5"

    const val PAYMENT_EMAIL = "email"
    const val PAYMENT_SMS = "sms"

    const val AUTO_CLOSE = "autoClose"

    // Reversal Command

    const val REVERSAL_AUTHORITY = "reversal"

    /**
     * These keys share their strings with the payment keys, so only the authority tells a reversal
     * URI apart from a payment URI.
     */
    const val REVERSAL_AMOUNT = "amount"
    const val REVERSAL_CALLER_TRX_ID = "callerTrxId"
    const val REVERSAL_SEND_TICKET = "sendTicket"
    const val REVERSAL_URL_TICKET = "urlTicket"
    const val REVERSAL_CALLER_NAME = "callerName"
    const val REVERSAL_URI = "uri"
    const val REVERSAL_TIMESTAMP = "timestamp"
    const val REVERSAL_TERMINAL_ID = "terminalId"
    const val REVERSAL_EMAIL = "email"
    const val REVERSAL_SMS = "sms"

    // Get Last Transaction Command

    const val GET_LAST_TRANSACTION_TERMINAL_ID = "terminalId"
    const val GET_LAST_TRANSACTION_AUTHORITY = "last_transaction"
    const val GET_LAST_TRANSACTION_CALLER_NAME = "callerName"
    const val GET_LAST_TRANSACTION_URI = "uri"

    // Close Period Command
    const val ACCOUNTING_CLOSURE_AUTHORITY = "accounting_closure"

    const val APP_USERNAME_MERCHANT = "app_username_merchant"
    const val APP_DEVICE_ID = "app_deviceid"

    const val APP_PAYMENT_DATA = "app_payment_data"

}
