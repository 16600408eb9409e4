/*
 * Exercises App2AppIPC under Robolectric, with a PosAppStub bound in process to the intent with
 * action aidlnexipos and package it.nexi.mpos, and a GatewayStub on MockWebServer answering
 * authorize and storekey. Each test connects, runs an operation with a Recorder, then checks the
 * listener's counts and texts, the gateway's request count, the device id and app data kept in
 * shared preferences, and the deep link the operation started. One gateway serves every test, so
 * request counts are compared with the count read at the start, and any replaced dispatcher is put
 * back after each test.
 */
package it.lorrolor.app2app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.SignedJWT
import it.lorrolor.app2app.data.model.A2ASDKResponse
import it.lorrolor.app2app.data.model.AppData
import it.lorrolor.app2app.data.model.CloseAccountData
import it.lorrolor.app2app.data.model.ConnectionEvent
import it.lorrolor.app2app.data.model.ConnectionEvent.EventType.CONNECTED
import it.lorrolor.app2app.data.model.ConnectionEvent.EventType.DISCONNECTED
import it.lorrolor.app2app.data.model.ConnectionEvent.EventType.ERROR_APP_NOT_INSTALLED
import it.lorrolor.app2app.data.model.ConnectionEvent.EventType.ERROR_MULTIPLE_APPS_INSTALLED
import it.lorrolor.app2app.data.model.GetLastTransactionData
import it.lorrolor.app2app.data.model.PaymentData
import it.lorrolor.app2app.data.model.ReversalData
import it.lorrolor.app2app.extensions.generatePaymentAssertion
import it.lorrolor.app2app.listener.OperationListener
import it.lorrolor.app2app.network.RetrofitManager
import it.lorrolor.app2app.utility.App2AppDomain
import it.lorrolor.app2app.utility.TimeManager
import it.lorrolor.app2app.utility.getAppData
import it.lorrolor.app2app.utility.getDeviceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStub
import stubs.PosAppStub
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class App2AppIPCTest {
    /**
     * Kept in the companion so every test instance shares one gateway and one MockWebServer, whose
     * storedKey and request count carry over between tests.
     */
    companion object {
        // The library keeps the first Retrofit it builds: it is pointed at the gateway stand-in once.
        val gateway by lazy { GatewayStub().also { RetrofitManager.getRetrofit(it.url) } }
        /**
         * Tests copy this with one field changed when they need an identity that differs from the
         * stored one, which makes the library enrol again.
         */
        val APP_DATA = AppData("merchant-app", "shop01", "shop://auth", "shop", App2AppDomain.INTEGRATION)
        /**
         * linkedMapOf keeps insertion order, which the payment link's addInfoKey1=table and
         * addInfoKey2=waiter depend on.
         */
        val PAYMENT = PaymentData("12.50", "trx-1", true, false, "Shop", linkedMapOf("table" to "4", "waiter" to "Ada"),
            "client@example.com", "333", true)
        val CLOSE = CloseAccountData("Shop", "trx-2")
    }

    /**
     * Counts successes and keeps failures in arrival order, so a test can compare the list of
     * error texts.
     */
    class Recorder : OperationListener {
        var successes = 0
        val failures = mutableListOf<A2ASDKResponse>()
        override fun onSuccess() { successes++ }
        override fun onFailure(a2aSDKResponse: A2ASDKResponse) { failures += a2aSDKResponse }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    /**
     * The tests read the library's stored device id and app data from this file, through the same
     * getDeviceId and getAppData extensions.
     */
    private val prefs = activity.getSharedPreferences("APP2APP_SDK_SHARED", Context.MODE_PRIVATE)
    private val pos = PosAppStub(gateway)
    private val events = mutableListOf<ConnectionEvent>()
    private val listener = Recorder()
    /**
     * The callback in ipc() answers with this value and the device id joined by a colon, or
     * reports failure when it is null, which gives the PAR error.
     */
    private var requestUri: String? = "urn:shop:request_uri"

    /**
     * The gateway outlives each test, so a dispatcher left by gatewayAnswers would otherwise
     * answer every later test.
     */
    @After
    fun restoreGateway() {
        gateway.server.dispatcher = gateway
    }

    /**
     * Each name becomes its own package, so two names make two POS apps visible to the library.
     */
    private fun install(vararg packageNames: String) = packageNames.forEach { name ->
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
    }

    private fun ipc(appData: AppData = APP_DATA) = App2AppIPC(activity, appData, { deviceId, onSuccess, onFailure ->
        requestUri?.let { onSuccess("$it:$deviceId") } ?: onFailure("no request uri")
    }) { events += it }

    /**
     * Installs the POS package, routes the aidlnexipos intent to this test's PosAppStub, connects,
     * then idles the main looper so onServiceConnected has run before the IPC is returned.
     */
    private fun connected(appData: AppData = APP_DATA): App2AppIPC {
        install("it.nexi.mpos")
        app.setComponentNameAndServiceForBindServiceForIntent(Intent("aidlnexipos").setPackage("it.nexi.mpos"),
            ComponentName("it.nexi.mpos", "PosService"), pos)
        return ipc(appData).apply { connectToRemoteService(); shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Each call gives the next unread link, and null once none is left; tests call it to discard a
     * link before checking that no further one started.
     */
    private fun deepLink() = app.nextStartedActivity?.data?.toString()

    /**
     * Only requests for path get the custom answer; every other path still goes to the shared
     * gateway.
     */
    private fun gatewayAnswers(path: String, answer: (RecordedRequest) -> MockResponse) {
        gateway.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == path) answer(request) else gateway.dispatch(request)
        }
    }

    @Test
    fun connectBindsTheOnePosAppInstalled() {
        val none = ipc().apply { connectToRemoteService() }
        install("it.nexi.mpos", "it.nexi.mpos.debug")
        val both = ipc().apply { connectToRemoteService() }
        assertEquals(listOf(ERROR_APP_NOT_INSTALLED, ERROR_MULTIPLE_APPS_INSTALLED), events.map { it.type })
        assertFalse(none.isConnected || both.isConnected)
        assertTrue(app.boundServiceConnections.isEmpty())

        shadowOf(activity.packageManager).deletePackage("it.nexi.mpos.debug")
        val ipc = connected()
        assertEquals(CONNECTED, events.last().type)
        assertTrue(ipc.isConnected)
    }

    /**
     * With unbind set to throw, the second disconnect must not let the exception out, and
     * onServiceDisconnected must still report DISCONNECTED.
     */
    @Test
    fun disconnectReleasesTheBindingAndReportsTheDrop() {
        val ipc = connected()
        ipc.disconnectToRemoteService()
        assertTrue(ipc in app.unboundServiceConnections)
        assertFalse(ipc.isConnected)
        // as on Android, a connection already unbound can't be unbound again
        app.setUnbindServiceShouldThrowIllegalArgument(true)
        ipc.disconnectToRemoteService()
        ipc.onServiceDisconnected(ComponentName("it.nexi.mpos", "PosService"))
        assertEquals(DISCONNECTED, events.last().type)
        assertFalse(ipc.isConnected)
    }

    /**
     * Preferences start empty, so pay first enrols with two gateway requests, authorize then
     * storekey; the uri parameter is deeplinkScheme shop plus ://payment, URL-encoded.
     */
    @Test
    fun firstPaymentEnrolsThenStartsThePaymentLink() = runBlocking {
        val requests = gateway.server.requestCount
        connected().pay(PAYMENT, listener)
        assertEquals(1, listener.successes)
        assertEquals(requests + 2, gateway.server.requestCount)
        assertFalse(prefs.getDeviceId().isNullOrEmpty())
        assertEquals(APP_DATA, prefs.getAppData())
        assertEquals("neximpos://payment?amount=12.50&callerTrxId=trx-1&sendTicket=true&urlTicket=false&callerName=Shop" +
            "&email=client%40example.com&sms=333&uri=shop%3A%2F%2Fpayment" +
            "&addInfoKey1=table&addInfo1=4&addInfoKey2=waiter&addInfo2=Ada&autoClose=true", deepLink())
    }

    @Test
    fun revertStartsTheReversalLink() = runBlocking {
        connected().revert(ReversalData("12.50", "20261218101500", "Shop", "client@example.com", "333", "trx-1",
            "T0001", false, true), listener)
        assertEquals(1, listener.successes)
        assertEquals("neximpos://reversal?amount=12.50&timestamp=20261218101500&callerName=Shop&email=client%40example.com" +
            "&sms=333&callerTrxId=trx-1&terminalId=T0001&sendTicket=false&urlTicket=true&uri=shop%3A%2F%2Freversal&autoClose=false",
            deepLink())
    }

    @Test
    fun closeAccountStartsTheAccountingClosureLink() = runBlocking {
        connected().closeAccount(CLOSE, listener)
        assertEquals(1, listener.successes)
        assertEquals("neximpos://accounting_closure?callerName=Shop&callerTrxId=trx-2&uri=shop%3A%2F%2Faccounting_closure", deepLink())
    }

    @Test
    fun getLastTransactionStartsTheLastTransactionLink() = runBlocking {
        connected().getLastTransaction(GetLastTransactionData("Shop", "trx-3", "T0001"), listener)
        assertEquals(1, listener.successes)
        assertEquals("neximpos://last_transaction?callerName=Shop&callerTrxId=trx-3&terminalId=T0001&uri=shop%3A%2F%2Flast_transaction",
            deepLink())
    }

    /**
     * closeAccount enrols first, so the gateway holds the public key the assertion must verify
     * against. Because the clock offset is shifted by an hour, the time checks rely only on
     * relations: expiry five minutes after issue, and not-before equal to issue. The audience is
     * the INTEGRATION baseUrl without its trailing slash.
     */
    @Test
    fun paymentAssertionIsSignedWithTheStoredKey() = runBlocking {
        val ipc = connected().apply { closeAccount(CLOSE, listener) }
        // the device clock runs an hour ahead of the time that TimeManager synced with
        val timeKeeper = TimeManager::class.java.getDeclaredField("timeKeeper").apply { isAccessible = true }.get(ipc.timeManager)
        timeKeeper.javaClass.getDeclaredField("offsetInMillis").apply { isAccessible = true }.set(timeKeeper, -TimeUnit.HOURS.toMillis(1))
        val jwt = SignedJWT.parse(ipc.generatePaymentAssertion(SecurityUtil.getPrivateKey(), PAYMENT))
        val claims = jwt.jwtClaimsSet
        assertEquals(JWSAlgorithm.RS512, jwt.header.algorithm)
        assertTrue(jwt.verify(RSASSAVerifier(gateway.storedKey as RSAPublicKey)))
        assertEquals(listOf("merchant-app", "merchant-app"), listOf(claims.subject, claims.issuer))
        assertEquals(listOf("https://int-api.paygate.example/mpos/mobile/api"), claims.audience)
        assertEquals(prefs.getDeviceId(), claims.getStringClaim("app_deviceid"))
        assertEquals("shop01", claims.getStringClaim("app_username_merchant"))
        assertEquals(TimeUnit.MINUTES.toMillis(5), claims.expirationTime.time - claims.issueTime.time)
        assertEquals(claims.issueTime, claims.notBeforeTime)
    }

    /**
     * The second closeAccount on the same IPC adds no requests because the stored app data
     * matches; a new IPC as shop02 adds another authorize and storekey, four requests in all.
     */
    @Test
    fun enrolsOnlyWhenAppDataIsNewOrChanged() = runBlocking {
        val requests = gateway.server.requestCount
        connected().run { closeAccount(CLOSE, listener); closeAccount(CLOSE, listener) }
        assertEquals(requests + 2, gateway.server.requestCount)
        connected(APP_DATA.copy(merchantUsername = "shop02")).closeAccount(CLOSE, listener)
        assertEquals(requests + 4, gateway.server.requestCount)
        assertEquals(3, listener.successes)
    }

    /** Enrols as APP_DATA, breaks one step, then enrols as [appData]: gives the failure's text. */
    private suspend fun failedEnrolment(appData: AppData = APP_DATA.copy(merchantUsername = "shop02"), breakStep: () -> Unit): String? {
        // The default appData differs from APP_DATA in merchantUsername, so the second connected()
        // must enrol again and meets the broken step.
        connected().closeAccount(CLOSE, Recorder())
        // Discards the first closeAccount's link so the null check below sees only the second
        // attempt.
        deepLink()
        assertFalse(prefs.getDeviceId().isNullOrEmpty())
        breakStep()
        val result = Recorder().also { connected(appData).closeAccount(CLOSE, it) }
        // Restored here and not only in @After, because one test calls this helper several times
        // and each first enrolment needs the normal gateway.
        gateway.server.dispatcher = gateway
        assertEquals(0, result.successes)
        // The first enrolment had stored both values, yet after the failure the device id must
        // read as an empty string and the app data as null.
        assertEquals("", prefs.getDeviceId())
        assertNull(prefs.getAppData())
        assertNull(deepLink())
        return result.failures.single().a2aException?.errorMessage
    }

    @Test
    fun failedEnrolmentClearsTheStoredValuesAndStartsNothing() = runBlocking {
        // With requestUri null the callback reports failure, so enrolment stops before any gateway
        // call.
        assertEquals("PAR error", failedEnrolment { requestUri = null })
        // Put back so the remaining cases get past the request-uri step.
        requestUri = "urn:shop:request_uri"
        // An empty appId is expected to fail at authorize; breakStep does nothing here.
        assertEquals("Authorize failed", failedEnrolment(APP_DATA.copy(appId = "")) {})
        assertEquals("StoreKey failed", failedEnrolment { gatewayAnswers("/softpos/storekey") { MockResponse().setResponseCode(503) } })
        // resetSession drops the verifier made for this enrolment once authorize has answered, so
        // the POS stub's token answer fails and its own text reaches the listener unchanged.
        assertEquals("no code challenge in this session", failedEnrolment {
            gatewayAnswers("/softpos/authorize") { gateway.dispatch(it).also { pos.resetSession() } }
        })
    }

    /**
     * The three expected texts follow the three failing operations in order: the unbound first pay
     * gets no code challenge, the unbound second pay finds stored values and meets no service at
     * the payment call, and the IPC that drops during storekey meets no service at the token call.
     */
    @Test
    fun operationWithoutTheServiceReachesTheListener() = runBlocking {
        // started apart, so that an operation left waiting can't hold the test up
        CoroutineScope(Dispatchers.Unconfined).launch { ipc().pay(PAYMENT, listener) }
        connected().closeAccount(CLOSE, listener)
        ipc().pay(PAYMENT, listener)
        // the POS app drops while the gateway stores the key
        val dropping = connected(APP_DATA.copy(merchantUsername = "shop02"))
        // The hook runs on MockWebServer's thread while storekey is answered, removing the service
        // before the token request.
        gatewayAnswers("/softpos/storekey") { dropping.onServiceDisconnected(null); gateway.dispatch(it) }
        dropping.closeAccount(CLOSE, listener)
        assertEquals(listOf("CODE CHALLENGE null", "Auth Token is null", "Auth Token is null"),
            listener.failures.map { it.a2aException?.errorMessage })
        assertEquals(1, listener.successes)
    }

    /**
     * Once storedKey is null the POS stub refuses the assertion; the refusal must clear both
     * stored values and start no link.
     */
    @Test
    fun refusedPaymentClearsTheStoredValues() = runBlocking {
        val ipc = connected().apply { pay(PAYMENT, listener) }
        deepLink()
        gateway.storedKey = null
        ipc.pay(PAYMENT, listener)
        assertEquals(1, listener.successes)
        assertEquals("no key stored for this device", listener.failures.single().a2aException?.errorMessage)
        assertEquals("", prefs.getDeviceId())
        assertNull(prefs.getAppData())
        assertNull(deepLink())
    }

    /**
     * Six extra info pairs are expected to fail with index five against length five; the
     * exception's message must reach the listener as errorMessage, and no link may start.
     */
    @Test
    fun exceptionInsideAnOperationReachesTheListener() = runBlocking {
        connected().pay(PAYMENT.copy(addInfoMap = (1..6).associate { "key$it" to "value$it" }), listener)
        assertEquals(0, listener.successes)
        assertEquals("Index 5 out of bounds for length 5", listener.failures.single().a2aException?.errorMessage)
        assertNull(deepLink())
    }

    /**
     * values() follows declaration order; every base URL ends in a slash, which
     * generatePaymentAssertion drops for the audience.
     */
    @Test
    fun baseUrlFollowsTheDomain() {
        assertEquals(listOf("https://int-api.paygate.example/mpos/mobile/api/", "https://staging-api.paygate.example/",
            "https://api.paygate.example/"), App2AppDomain.values().map { ipc(APP_DATA.copy(domain = it)).baseUrl })
    }

    /**
     * The test expects sync to report false within 20 seconds, and now() then to fall within a
     * second of the device clock.
     */
    @Test
    fun timeManagerGivesDeviceTimeWhenSyncFails() {
        val synced = LinkedBlockingQueue<Boolean>()
        val timeManager = TimeManager { synced += it }
        timeManager.sync()
        assertEquals(false, synced.poll(20, TimeUnit.SECONDS))
        assertEquals(System.currentTimeMillis().toDouble(), timeManager.now().time.toDouble(), 1000.0)
    }
}
