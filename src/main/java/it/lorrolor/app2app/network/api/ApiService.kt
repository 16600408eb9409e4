/*
 * Declares the Retrofit endpoints, resolved against the base URL given to RetrofitManager: a
 * form-encoded authorization request returning AuthorizeResponse and a JSON key upload that
 * expects no body back.
 */
package it.lorrolor.app2app.network.api

import it.lorrolor.app2app.data.model.requests.PublicKeyRequest
import it.lorrolor.app2app.data.model.responses.AuthorizeResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiService {

  @FormUrlEncoded
  @POST("softpos/authorize")
  fun authorize(@Field("response_type") responseType: String?,
                @Field("state") state: String?,
                @Field("nonce") nonce: String?,
                @Field("code_challenge_method") codeChallengeMethod: String?,
                @Field("code_challenge") codeChallenge: String?,
                @Field("request_uri") requestUri: String?,
                @Field("scope") scope: String?,
                @Field("redirect_uri") redirectUri: String?,
                @Field("client_id") clientId: String?): Call<AuthorizeResponse>

  /**
   * The PublicKeyRequest body is serialized by the Gson converter. Call<Void> means only the
   * response status is used, and the caller supplies the full Authorization header value.
   */
  @Headers("Content-Type: application/json")
  @POST("softpos/storekey")
  fun storeKey(@Header("Authorization") authentication: String,
               @Body publicKeyRequest: PublicKeyRequest): Call<Void>
}
