/*
 * Extension functions on App2AppIPC that turn callback-style Retrofit calls on apiService into
 * suspending calls. Each call enqueues a request and resumes the coroutine from onResponse or
 * onFailure. HTTP and network errors come back as a result holding an A2AException, not as a
 * thrown exception. getA2AResponse only parses a JSON string.
 */
package it.lorrolor.app2app.extensions

import com.google.gson.Gson

import it.lorrolor.app2app.App2AppIPC
import it.lorrolor.app2app.SecurityUtil
import it.lorrolor.app2app.data.model.A2AException
import it.lorrolor.app2app.data.model.A2ASDKResponse
import it.lorrolor.app2app.data.model.requests.PublicKeyData
import it.lorrolor.app2app.data.model.requests.PublicKeyRequest
import it.lorrolor.app2app.data.model.responses.AuthorizeResponse
import it.lorrolor.app2app.utility.CustomLogger

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends SecurityUtil's public key with fixed kty, kid and use values and the token as a Bearer
 * header; it resumes with success only for a 2xx status.
 */
suspend fun App2AppIPC.storeKeyCall(token: String) = suspendCancellableCoroutine<A2ASDKResponse> { cont ->
	val publicKey = SecurityUtil.getPublicKey()
	val publicKeyData = PublicKeyData("RSA", "k2bdc", "sig", publicKey)
	CustomLogger.d("App2App", "Public Key: $publicKey")
	val publicKeyRequest = PublicKeyRequest(publicKey = publicKeyData)
	apiService?.storeKey("Bearer $token", publicKeyRequest)
		?.enqueue(object : Callback<Void> {
			override fun onResponse(call: Call<Void>, response: Response<Void>) {
				when {
					response.isSuccessful -> {
						cont.resume(A2ASDKResponse(true))
					}
					else -> {
						// For a non-2xx reply, the status code is stored as text, so 401 becomes
						// "401", along with the HTTP message.
						cont.resume(A2ASDKResponse(false, A2AException(true, response.code().toString(), response.message())))
					}
				}

			}

			override fun onFailure(call: Call<Void>, t: Throwable) {
				// A transport failure has no status code, so only the throwable's message is kept.
				cont.resume(A2ASDKResponse(false, A2AException(true, errorMessage = t.message)))
			}

		})
}

suspend fun App2AppIPC.authorizeCall(codeChallenge: String, requestUri: String) =
	suspendCancellableCoroutine<AuthorizeResponse> { cont ->
		val call = apiService?.authorize(
			"code",
			UUID.randomUUID().toString(),
			UUID.randomUUID().toString(),
			"S256",
			codeChallenge,
			requestUri,
			"oidc",
			appData.redirectUri,
			appData.appId,
		)
		CustomLogger.d(">>> App2AppIPC", "requestUri $requestUri")
		CustomLogger.d(">>> App2AppIPC", "redirectUri ${appData.redirectUri}")
		call?.enqueue(object : Callback<AuthorizeResponse> {
				override fun onResponse(call: Call<AuthorizeResponse>, response: Response<AuthorizeResponse>) {
					when {
						// A success with an empty body takes the failure branch, so the !! below
						// only sees a non-null body.
						response.isSuccessful && response.body() != null -> {
							val bodyResponse: AuthorizeResponse? = response.body()
							// The success marker is attached here, after Gson has parsed the body.
							bodyResponse?.a2ASDKResponse = A2ASDKResponse(true)
							cont.resume(bodyResponse!!)
						}
						else -> {
							// Failures return empty code and key strings, so callers must check
							// a2ASDKResponse instead of the strings.
							cont.resume(
								AuthorizeResponse(
									"",
									"",
									A2ASDKResponse(
										false,
										A2AException(true, response.code().toString(), response.message())
									)
								)
							)
						}
					}

				}

				override fun onFailure(call: Call<AuthorizeResponse>, t: Throwable) {
					cont.resume(
						AuthorizeResponse(
							"",
							"",
							A2ASDKResponse(false, A2AException(true, errorMessage = t.message))
						)
					)
				}

			})
	}

/**
 * Uses a new Gson instance for each parse; malformed JSON makes Gson throw.
 */
fun App2AppIPC.getA2AResponse(response: String): A2ASDKResponse =
	Gson().fromJson(response, A2ASDKResponse::class.java)
