/*
 * Plain data holder for a public key, serialized by Gson under the exact JSON names annotated
 * below.
 */
package it.lorrolor.app2app.data.model.requests

import com.google.gson.annotations.SerializedName

data class PublicKeyData(
	@SerializedName("kty") val kty: String,
	@SerializedName("kid") val kid: String,
	@SerializedName("use") val use: String,
	@SerializedName("e9b") val e9b: String
)
