// Stand-in for the POS payment app, a host program that is not rebuilt here: serves ILorroLorIPC in
// process, answering from its input and from what the gateway stand-in issued and kept.
package stubs

import com.google.gson.Gson
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.SignedJWT
import it.nexi.mpos.ILorroLorIPC
import it.nexi.mpos.ILorroLorIPCCallback
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date

class PosAppStub(private val gateway: GatewayStub) : ILorroLorIPC.Stub() {
    private var codeVerifier: String? = null

    override fun resetSession() {
        codeVerifier = null
    }

    override fun generateCodeChallenge(callback: ILorroLorIPCCallback) {
        val verifier = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })
        codeVerifier = verifier
        callback.onResponse(challengeOf(verifier))
    }

    override fun getAuthorizationToken(appId: String?, code: String?, requestUri: String?, callback: ILorroLorIPCCallback) {
        val verifier = codeVerifier
        callback.onResponse(when {
            verifier == null -> failure("no code challenge in this session")
            gateway.challengeOf(code) != challengeOf(verifier) -> failure("code was not issued for this session's challenge")
            else -> success()
        })
    }

    override fun softposPayment(appId: String?, deviceId: String?, paymentData: String?, merchantUsername: String?,
                                paymentAssertion: String?, callback: ILorroLorIPCCallback) {
        val refusal = try {
            val key = gateway.storedKey as RSAPublicKey?
            val jwt = SignedJWT.parse(paymentAssertion)
            val claims = jwt.jwtClaimsSet
            when {
                key == null -> "no key stored for this device"
                jwt.header.algorithm != JWSAlgorithm.RS512 || !jwt.verify(RSASSAVerifier(key)) -> "assertion not signed by the stored key"
                claims.expirationTime?.after(Date()) != true -> "assertion expired"
                claims.subject != appId || claims.getStringClaim("app_deviceid") != deviceId ||
                    claims.getStringClaim("app_username_merchant") != merchantUsername -> "assertion does not match the payment"
                else -> null
            }
        } catch (e: Exception) {
            "assertion unreadable: ${e.message}"
        }
        callback.onResponse(refusal?.let { failure(it) } ?: success())
    }

    private fun challengeOf(verifier: String) =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun success() = Gson().toJson(mapOf("isSuccess" to true))

    private fun failure(text: String) =
        Gson().toJson(mapOf("isSuccess" to false, "a2aException" to mapOf("isNetworkError" to false, "errorMessage" to text)))
}
