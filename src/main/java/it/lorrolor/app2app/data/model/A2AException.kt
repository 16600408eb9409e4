package it.lorrolor.app2app.data.model

/**
 * Why an operation failed: isNetworkError marks a gateway call's failure, code its HTTP status.
 */
data class A2AException(
    val isNetworkError: Boolean,
    val code: String? = null,
    val errorMessage: String? = null
)
