/*
 * Authorize result holding the returned code and OTTstoreKey; authorizeCall fills a2ASDKResponse
 * itself, and on failure leaves both strings empty.
 */
package it.lorrolor.app2app.data.model.responses

import com.google.gson.annotations.SerializedName

import it.lorrolor.app2app.data.model.A2ASDKResponse

data class AuthorizeResponse(
	@SerializedName("code") val code: String,
	@SerializedName("OTTstoreKey") val ottStoreKey: String,
	var a2ASDKResponse: A2ASDKResponse? = null
)
