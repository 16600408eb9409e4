// Stand-in for the payment gateway, a sign-in service that is not rebuilt here: serves
// softpos/authorize and softpos/storekey on okhttp's MockWebServer, answering from what it is sent.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GatewayStub : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }

    /** The base URL to hand to RetrofitManager.getRetrofit */
    val url: String get() = server.url("/").toString()

    /** The key that the last storekey kept; the POS app checks payment assertions with it */
    @Volatile
    var storedKey: PublicKey? = null

    private val challengeOfCode = ConcurrentHashMap<String, String>()
    private val openStoreKeys = ConcurrentHashMap.newKeySet<String>()

    /** The code challenge that authorize issued [code] for, if it did */
    fun challengeOf(code: String?): String? = code?.let { challengeOfCode[it] }

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/softpos/authorize" -> authorize(form(request.body.readUtf8()))
        "/softpos/storekey" -> storeKey(request.getHeader("Authorization"), request.body.readUtf8())
        else -> MockResponse().setResponseCode(404)
    }

    private fun authorize(fields: Map<String, String>): MockResponse {
        val valid = fields["response_type"] == "code" && fields["code_challenge_method"] == "S256" &&
            listOf("code_challenge", "request_uri", "client_id").all { !fields[it].isNullOrEmpty() }
        if (!valid) return MockResponse().setResponseCode(400)
        val code = UUID.randomUUID().toString()
        val storeKeyToken = UUID.randomUUID().toString()
        challengeOfCode[code] = fields.getValue("code_challenge")
        openStoreKeys += storeKeyToken
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(Gson().toJson(mapOf("code" to code, "OTTstoreKey" to storeKeyToken)))
    }

    private fun storeKey(authorization: String?, body: String): MockResponse {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (token == null || !openStoreKeys.remove(token)) return MockResponse().setResponseCode(401)
        storedKey = try {
            val e9b = JsonParser.parseString(body).asJsonObject["publicKey"].asJsonObject["e9b"].asString
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(e9b)))
        } catch (e: Exception) {
            return MockResponse().setResponseCode(400)
        }
        return MockResponse().setResponseCode(200)
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}
