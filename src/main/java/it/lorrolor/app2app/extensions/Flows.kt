/*
 * Extension functions on App2AppIPC run enrollment and payment against a bound IPC service.
 * Enrollment goes through a request URI, a code challenge, authorization, key storage and a token
 * request, stopping at the first failed step. Only a successful token answer saves the new device
 * id and appData to sharedPrefs. Payment reads that stored device id into a signed assertion and
 * clears both stored values when the service rejects the payment, so enrollment is expected to run
 * first.
 */
package it.lorrolor.app2app.extensions

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT

import it.nexi.mpos.ILorroLorIPCCallback
import it.lorrolor.app2app.App2AppIPC
import it.lorrolor.app2app.SecurityUtil
import it.lorrolor.app2app.data.model.A2AErrorResponse
import it.lorrolor.app2app.data.model.A2ASDKResponse
import it.lorrolor.app2app.data.model.PaymentData
import it.lorrolor.app2app.listener.OperationListener
import it.lorrolor.app2app.utility.CustomLogger
import it.lorrolor.app2app.utility.clearAppData
import it.lorrolor.app2app.utility.clearDeviceId
import it.lorrolor.app2app.utility.getDeviceId
import it.lorrolor.app2app.utility.setAppData
import it.lorrolor.app2app.utility.setDeviceId

import java.security.PrivateKey
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.coroutineScope

private fun generateDeviceId(): String = UUID.randomUUID().toString()

/**
 * Suspends until onGetRequestUri calls one of its two lambdas: the first resumes with the URI, the
 * second resumes with null, which enrollment reports as a PAR error.
 */
internal suspend fun App2AppIPC.getRequestUriFromApp(deviceId: String) = suspendCoroutine<String?> { coroutine ->
    onGetRequestUri.invoke(deviceId,
        { requestUri ->
            coroutine.resume(requestUri)
        },
        {
            coroutine.resume(null)
        })
}

/**
 * When iRemoteService is null the elvis branch resumes at once with null; otherwise the coroutine
 * waits for the service to call onResponse.
 */
internal suspend fun App2AppIPC.getCodeChallenge() = suspendCoroutine<String?> { coroutine ->
    iRemoteService?.generateCodeChallenge(object : ILorroLorIPCCallback.Stub() {
        override fun onResponse(ipcResult: String?) {
            coroutine.resume(ipcResult)
        }
    }) ?: coroutine.resume(null)
}

suspend fun App2AppIPC.runEnrollmentFlow(onSuccess: () -> Unit, onError: (A2ASDKResponse) -> Unit) {
    // Each enrollment gets a fresh random id, which is persisted only after the token call
    // succeeds.
    val deviceId = generateDeviceId()
    CustomLogger.d("App2App", "Init Enrollment")
    CustomLogger.d("App2App", "DeviceId: $deviceId")
    // Each return@coroutineScope ends the flow after a failed step, so onError runs once and later
    // steps are skipped.
    coroutineScope {
        val requestUri = getRequestUriFromApp(deviceId)
        if (requestUri == null) {
            onError.invoke(A2AErrorResponse("PAR error"))
            return@coroutineScope
        }

        val codeChallenge = getCodeChallenge()
        if (codeChallenge == null) {
            onError.invoke(A2AErrorResponse("CODE CHALLENGE null"))
            return@coroutineScope
        }

        val authResult = authorizeCall(codeChallenge, requestUri)
        // A missing response counts as a failure just like one whose isSuccess is false.
        if (authResult.a2ASDKResponse == null || authResult.a2ASDKResponse?.isSuccess == false) {
            onError.invoke(A2AErrorResponse("Authorize failed"))
            return@coroutineScope
        }

        val storeKeyResult = storeKeyCall(authResult.ottStoreKey)

        CustomLogger.d("App2App", "RequestUri: $requestUri")
        CustomLogger.d("App2App", "Code Challenge: $codeChallenge")
        if (storeKeyResult.isSuccess) {
            CustomLogger.d("App2App", "StoreKey success")
            // The token arrives by callback, so runEnrollmentFlow can return before onSuccess or
            // onError runs; with no bound service the caller gets the same error as for a null
            // token.
            iRemoteService?.getAuthorizationToken(
                appData.appId,
                authResult.code,
                requestUri,
                object : ILorroLorIPCCallback.Stub() {
                    override fun onResponse(ipcResult: String?) {
                        if (ipcResult == null)
                            onError.invoke(A2AErrorResponse("Auth Token is null"))
                        else {
                            val a2aResponse = getA2AResponse(ipcResult)
                            if (a2aResponse.isSuccess) {

                                // Both values are written only here, after a successful token
                                // answer, so a failed enrollment never stores its generated device
                                // id.
                                sharedPrefs?.setDeviceId(deviceId)

                                sharedPrefs?.setAppData(appData)

                                onSuccess.invoke()
                            } else
                                onError.invoke(a2aResponse)
                        }
                    }
                }) ?: onError.invoke(A2AErrorResponse("Auth Token is null"))
        } else {
            onError.invoke(A2AErrorResponse("StoreKey failed"))
        }
    }
}

/**
 * Does not suspend; the outcome reaches the caller only through operationListener, possibly after
 * this function returns.
 */
fun App2AppIPC.runPaymentFlow(
    paymentData: PaymentData,
    operationListener: OperationListener,
) {
    val privateKey = SecurityUtil.getPrivateKey()
    // The assertion is built and signed before the IPC call, and it carries the device id stored
    // by enrollment.
    val paymentAssertion = generatePaymentAssertion(privateKey, paymentData)
    // Without a bound service the listener hears the same failure as for a null answer.
    iRemoteService?.softposPayment(
        appData.appId,
        sharedPrefs?.getDeviceId(),
        paymentData.toString(),
        appData.merchantUsername,
        paymentAssertion,
        object : ILorroLorIPCCallback.Stub() {
            override fun onResponse(ipcResult: String?) {
                if (ipcResult == null)
                    operationListener.onFailure(A2AErrorResponse("Auth Token is null"))
                else {
                    val a2aResponse = getA2AResponse(ipcResult)
                    if (a2aResponse.isSuccess) {
                        launchPaymentFlow(paymentData, operationListener)
                    } else {
                        // A rejected payment discards the device id and app data saved by
                        // runEnrollmentFlow.
                        sharedPrefs?.clearDeviceId()
                        sharedPrefs?.clearAppData()
                        operationListener.onFailure(a2aResponse)
                    }
                }
            }
        },
    ) ?: operationListener.onFailure(A2AErrorResponse("Auth Token is null"))
}

fun App2AppIPC.generatePaymentAssertion(privateKey: PrivateKey, paymentData: PaymentData): String {
    val now = timeManager.now()
    // The token is valid for five minutes: with now at 1,000,000 ms, exp is 1,300,000 ms, while
    // nbf and iat both equal now.
    val exp = Date(now.time + TimeUnit.MINUTES.toMillis(5))
    // The audience drops one trailing slash from baseUrl, so "api/" becomes "api" while "api//"
    // only becomes "api/".
    val signedJwt = SignedJWT(
        JWSHeader.Builder(JWSAlgorithm.RS512).build(),
        JWTClaimsSet.Builder()
            .subject(appData.appId)
            .issuer(appData.appId)
            .audience(baseUrl.let { if (it.endsWith("/")) it.dropLast(1) else it })
            .expirationTime(exp)
            .notBeforeTime(now)
            .issueTime(now)
            .jwtID(UUID.randomUUID().toString())
            .claim("app_username_merchant", appData.merchantUsername)
            .claim("app_deviceid", sharedPrefs?.getDeviceId())
            .claim("app_payment_data", paymentData.toString())
            .build(),
    )
    // Signing must happen before serialize, which Nimbus refuses for an unsigned JWT; the key has
    // to be an RSA key to fit the RS512 header.
    signedJwt.sign(RSASSASigner(privateKey))
    return signedJwt.serialize()
}
