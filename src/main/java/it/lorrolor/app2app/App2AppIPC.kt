/*
 * Binds to a single installed payment app over AIDL and runs payment, reversal, close-account and
 * last-transaction requests through it, enrolling first when needed. Construction opens private
 * shared preferences, builds an API client for the domain's base URL and starts a time sync.
 * connectToRemoteService binds to the app. onServiceConnected and onServiceDisconnected then keep
 * iRemoteService and isConnected in step, forwarding each change to onConnectionEvent. Each public
 * operation goes through runOperationOrEnroll, which enrolls before running the operation when the
 * stored device id is empty or the stored app data differs from appData.
 */
package it.lorrolor.app2app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import it.nexi.mpos.ILorroLorIPC
import it.lorrolor.app2app.data.model.A2AException
import it.lorrolor.app2app.data.model.A2ASDKResponse
import it.lorrolor.app2app.data.model.AppData
import it.lorrolor.app2app.data.model.CloseAccountData
import it.lorrolor.app2app.data.model.ConnectionEvent
import it.lorrolor.app2app.data.model.GetLastTransactionData
import it.lorrolor.app2app.data.model.PaymentData
import it.lorrolor.app2app.data.model.ReversalData
import it.lorrolor.app2app.extensions.launchCloseAccountFlow
import it.lorrolor.app2app.extensions.launchGetLastTransactionFlow
import it.lorrolor.app2app.extensions.launchReversalFlow
import it.lorrolor.app2app.extensions.runEnrollmentFlow
import it.lorrolor.app2app.extensions.runPaymentFlow
import it.lorrolor.app2app.listener.OperationListener
import it.lorrolor.app2app.network.RetrofitManager
import it.lorrolor.app2app.network.api.ApiService
import it.lorrolor.app2app.utility.App2AppDomain
import it.lorrolor.app2app.utility.TimeManager
import it.lorrolor.app2app.utility.clearAppData
import it.lorrolor.app2app.utility.clearDeviceId
import it.lorrolor.app2app.utility.getAppData
import it.lorrolor.app2app.utility.getDeviceId
import it.lorrolor.app2app.utility.getInstalledAppPackageIds

/**
 * Connects to the POS app's AIDL service and runs App2App operations through it
 */
class App2AppIPC(
        internal val activity: Activity,
        internal val appData: AppData,
        internal val onGetRequestUri: (String, (String) -> Unit, (String) -> Unit) -> Unit,
        internal val onConnectionEvent: (ConnectionEvent) -> Unit = {}
) : ServiceConnection {

    companion object {
        const val TAG = "App2App"
        private const val SHARED_PREF_SDK = "APP2APP_SDK_SHARED"
        const val ARG_DEVICE_ID = "APP2APP_SDK_DEVICE_ID"
        const val ARG_APP_DATA = "APP2APP_SDK_APP_DATA"

        /**
         * Action of the bind Intent; the package set in connectToRemoteService narrows it to the
         * one app found.
         */
        private const val ACTION_START_A2A_SERVICE = "aidlnexipos"

        //Errors (English language)
        const val ERROR_MESSAGE_PAR                 = "PAR error"
        const val ERROR_MESSAGE_GENERAL             = "INTERNAL error"
        const val ERROR_MESSAGE_CHALLENGE_NULL      = "CODE CHALLENGE null"
        const val ERROR_MESSAGE_STORE_KEY_FAILURE   = "StoreKey failed"
        const val ERROR_MESSAGE_AUTHORIZE_FAILURE   = "Authorize failed"
        const val ERROR_MESSAGE_AUTH_TOKEN          = "Auth Token is null"
    }

    // Becomes true only on a CONNECTED event, and any other event sets it back to false.
    var isConnected = false
        private set

    // Records whether bindService succeeded, kept apart from isConnected because a binding can
    // stay in place while the service is down.
    private var isBound = false

    // Null until onServiceConnected and again after a disconnect, so calls made through it with ?.
    // are skipped while not connected.
    internal var iRemoteService: ILorroLorIPC? = null

    internal var sharedPrefs: SharedPreferences? = null
    internal var apiService: ApiService? = null
    internal val timeManager = TimeManager()

    init {
        sharedPrefs = activity.getSharedPreferences(SHARED_PREF_SDK, Context.MODE_PRIVATE)

        // baseUrl is a getter over the constructor's appData, so reading it here, before its
        // declaration, already gives the right URL.
        val retrofit = RetrofitManager.getRetrofit(baseUrl)
        apiService = retrofit.create(ApiService::class.java)

        timeManager.sync() //Synchronize time
    }

    /**
     * Base URL of the API for the configured domain
     */
    internal val baseUrl: String
        get() {
            // STAGING and INTEGRATION map to their own URLs; every other domain value falls
            // through to the production URL.
            return when (appData.domain) {
                App2AppDomain.STAGING -> "https://staging-api.paygate.example/"
                App2AppDomain.INTEGRATION -> "https://int-api.paygate.example/mpos/mobile/api/"
                else -> "https://api.paygate.example/"
            }
        }

    /**
     * Method to update A2A connection status
     */
    private fun updateConnectionStatus(connectionEvent: ConnectionEvent) {
        // Error events also leave isConnected false, for example ERROR_APP_NOT_INSTALLED.
        isConnected = ConnectionEvent.EventType.CONNECTED == connectionEvent.type

        onConnectionEvent(connectionEvent)
    }

    /**
     * Method to get the remote service associated with the A2A library
     */
    fun connectToRemoteService() {
        val intent = Intent(ACTION_START_A2A_SERVICE)

        val packageIds = getInstalledAppPackageIds(activity)

        // Exactly one package must be found. With none or with two, only an error event is sent
        // and nothing is bound.
        when {
            packageIds.isEmpty() -> {
                updateConnectionStatus(ConnectionEvent(ConnectionEvent.EventType.ERROR_APP_NOT_INSTALLED, "Paygate app not installed"))
            }
            packageIds.size > 1 -> {
                updateConnectionStatus(ConnectionEvent(ConnectionEvent.EventType.ERROR_MULTIPLE_APPS_INSTALLED, "Multiple Paygate apps found, please remove one"))
            }
            else -> {
                intent.`package` = packageIds[0]
                // A null applicationContext or a refused bind leaves isBound false. CONNECTED is
                // reported later, from onServiceConnected, not here.
                isBound = activity.applicationContext?.bindService(intent, this, Context.BIND_AUTO_CREATE) == true
            }
        }
    }

    /**
     * Method to disconnect remote service associated with the A2A library
     */
    fun disconnectToRemoteService() {
        // unbindService throws IllegalArgumentException for a connection that was never bound or is
        // already unbound, hence the guard. The binding outlives a drop of the service.
        if(isBound) {
            // Unbinding by hand does not trigger onServiceDisconnected, so the fields are reset
            // directly and no connection event is sent.
            activity.applicationContext?.unbindService(this)
            isBound = false
            isConnected = false
            iRemoteService = null
        }
    }

    /**
     * Method to manage connection with remote service associated with the A2A library
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Wraps the raw binder so remote calls go through the ILorroLorIPC interface.
        iRemoteService = ILorroLorIPC.Stub.asInterface(service)

        updateConnectionStatus(ConnectionEvent(ConnectionEvent.EventType.CONNECTED))
    }

    /**
     * Method to manage disconnection with remote service associated with the A2A library
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        // isBound stays true here, so disconnectToRemoteService still unbinds after the service
        // drops.
        iRemoteService = null

        updateConnectionStatus(ConnectionEvent(ConnectionEvent.EventType.DISCONNECTED))
    }

    /**
     * Method to start a payment
     */
    suspend fun pay(paymentData: PaymentData, operationListener: OperationListener) {
        // The flow is passed as a lambda so runOperationOrEnroll can run it at once or only after
        // enrollment succeeds.
        runOperationOrEnroll({ runPaymentFlow(paymentData, operationListener) }, operationListener)
    }

    /**
     * Method to start a reversal
     */
    suspend fun revert(reversalData: ReversalData, operationListener: OperationListener) {
        runOperationOrEnroll({ launchReversalFlow(reversalData, operationListener) }, operationListener)
    }

    /**
     * Method to close the account
     */
    suspend fun closeAccount(closeAccountData: CloseAccountData, operationListener: OperationListener) {
        runOperationOrEnroll({ launchCloseAccountFlow(closeAccountData, operationListener) }, operationListener)
    }

    /**
     * Method to get the latest transaction
     */
    suspend fun getLastTransaction(getLastTransactionData: GetLastTransactionData, operationListener: OperationListener) {
        runOperationOrEnroll({ launchGetLastTransactionFlow(getLastTransactionData, operationListener) }, operationListener)
    }

    private suspend fun runOperationOrEnroll(operation: () -> Unit, operationListener: OperationListener) {
        try {
            val deviceId = sharedPrefs?.getDeviceId()

            // A stored id of "" forces enrollment. A null id with matching app data runs the
            // operation directly, because null?.isEmpty() is not true. AppData is compared with
            // equals.
            if (deviceId?.isEmpty() == true || sharedPrefs?.getAppData() != appData) {
                // The session is reset before enrolling. This is skipped when no service is
                // connected.
                iRemoteService?.resetSession()

                //Perform enroll
                runEnrollmentFlow({
                    // Runs only from the enrollment success callback.
                    operation()
                }, { a2aSDKResponse ->
                    //Clear Shared Preferences
                    sharedPrefs?.clearDeviceId()
                    sharedPrefs?.clearAppData()

                    // On enrollment failure the operation never runs; the listener gets the
                    // enrollment's own response after both stored values are cleared.
                    operationListener.onFailure(a2aSDKResponse)
                })
            } else {
                operation()
            }
        } catch (ex: Exception) {
            // Any exception from the check, the enrollment or the operation is turned into a
            // failure response. A null message falls back to ERROR_MESSAGE_GENERAL.
            val message = ex.message ?: ERROR_MESSAGE_GENERAL

            operationListener.onFailure(A2ASDKResponse(
                false,
                A2AException(
                    false,
                    errorMessage = message
                )
            ))
        }
    }
}
