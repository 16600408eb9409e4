/*
 * Request body that wraps a single PublicKeyData under the JSON name publicKey.
 */
package it.lorrolor.app2app.data.model.requests

import com.google.gson.annotations.SerializedName

data class PublicKeyRequest(
	@SerializedName("publicKey") val publicKey: PublicKeyData
)
