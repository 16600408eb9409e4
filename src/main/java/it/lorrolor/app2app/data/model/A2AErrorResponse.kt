package it.lorrolor.app2app.data.model

/**
 * A failed response raised by the library itself, carrying its error text.
 */
class A2AErrorResponse(errorMessage: String) : A2ASDKResponse(false, A2AException(false, errorMessage = errorMessage))
