package it.lorrolor.app2app.data.model

/**
 * Outcome of an operation; it is also the JSON that the POS app answers with.
 */
open class A2ASDKResponse(
    val isSuccess: Boolean,
    val a2aException: A2AException? = null
)
