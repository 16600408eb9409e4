// Runs every job of the library once, as a merchant's app does, against the stand-ins in stubs/hosts
// under Robolectric: `mvn -B -q test -Pexample`.
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import it.lorrolor.app2app.App2AppIPC
import it.lorrolor.app2app.data.model.A2ASDKResponse
import it.lorrolor.app2app.data.model.AppData
import it.lorrolor.app2app.data.model.CloseAccountData
import it.lorrolor.app2app.data.model.GetLastTransactionData
import it.lorrolor.app2app.data.model.PaymentData
import it.lorrolor.app2app.data.model.ReversalData
import it.lorrolor.app2app.listener.OperationListener
import it.lorrolor.app2app.network.RetrofitManager
import it.lorrolor.app2app.utility.App2AppDomain
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStub
import stubs.PosAppStub

/**
 * Robolectric supplies the activity, the package manager and service shadows, and the main looper
 * used below.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // The host's part: the POS app installed, serving its binder, and the gateway at hand.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The application shadow records started activities and unbound connections, which
        // printDeepLink and the last line read.
        val app = shadowOf(activity.application)
        val gateway = GatewayStub()
        // Exactly one POS package is installed, because none or two would give an error event
        // instead of a binding.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "it.nexi.mpos" })
        // Binding the intent with action aidlnexipos in package it.nexi.mpos returns the
        // in-process PosAppStub, which checks payment assertions against the key the gateway kept.
        app.setComponentNameAndServiceForBindServiceForIntent(Intent("aidlnexipos").setPackage("it.nexi.mpos"),
            ComponentName("it.nexi.mpos", "PosService"), PosAppStub(gateway))
        // Points the library's gateway calls at the stub before any operation needs them.
        RetrofitManager.getRetrofit(gateway.url)

        // The caller's part.
        val ipc = App2AppIPC(activity, AppData("merchant-app", "shop01", "shop://auth", "shop", App2AppDomain.INTEGRATION),
            { deviceId, onSuccess, _ -> onSuccess("urn:shop:request_uri:$deviceId") }) { println("event: $it") }
        val listener = object : OperationListener {
            override fun onSuccess() = println("success")
            override fun onFailure(a2aSDKResponse: A2ASDKResponse) = println("failure: ${a2aSDKResponse.a2aException}")
        }
        // nextStartedActivity removes the intent it returns, so each call shows the link of the
        // operation just run, or null if it started none.
        fun printDeepLink() = println("deep link: ${app.nextStartedActivity?.data}")

        ipc.connectToRemoteService()
        // Delivers onServiceConnected before pay, which would otherwise find no service.
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is stored yet, so this first pay enrols before it starts the payment link, and
        // the later operations reuse that enrolment.
        ipc.pay(PaymentData("12.50", "trx-1", true, false, "Shop", linkedMapOf("table" to "4", "waiter" to "Ada"),
            "client@example.com", "3330000000", true), listener)
        printDeepLink()
        ipc.revert(ReversalData("12.50", "20261218101500", "Shop", "client@example.com", "3330000000", "trx-1",
            "T0001", true, false), listener)
        printDeepLink()
        ipc.closeAccount(CloseAccountData("Shop", "trx-2"), listener)
        printDeepLink()
        ipc.getLastTransaction(GetLastTransactionData("Shop", "trx-3", "T0001"), listener)
        printDeepLink()
        // After unbinding, the next line prints true if the shadow recorded this IPC as unbound.
        ipc.disconnectToRemoteService()
        println("unbound: ${ipc in app.unboundServiceConnections}")
    }
}
