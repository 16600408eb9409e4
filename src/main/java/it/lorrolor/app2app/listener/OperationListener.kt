package it.lorrolor.app2app.listener

import it.lorrolor.app2app.data.model.A2ASDKResponse

/**
 * Implemented by the library's caller to learn how an operation ended.
 */
interface OperationListener {
    fun onSuccess()
    fun onFailure(a2aSDKResponse: A2ASDKResponse)
}
