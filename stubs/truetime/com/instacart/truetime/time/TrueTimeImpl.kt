// Stand-in for the TrueTime library (com.instacart.truetime), which no registry here serves:
// syncs with an NTP server over SNTP (commons-net) in the background and gives the corrected time,
// or the device's time until a sync has succeeded.
package com.instacart.truetime.time

import com.instacart.truetime.TrueTimeEventListener
import org.apache.commons.net.ntp.NTPUDPClient
import java.net.InetAddress
import java.util.Date
import kotlin.concurrent.thread

class TrueTimeImpl(
    private val params: TrueTimeParameters = TrueTimeParameters(),
    private val eventListener: TrueTimeEventListener,
) {
    @Volatile
    private var offsetInMillis: Long? = null

    fun sync() {
        thread(isDaemon = true, name = "TrueTime sync") {
            try {
                eventListener.initialize(params)
                val ntpResult = requestTime()
                eventListener.storingTrueTime(ntpResult)
                offsetInMillis = ntpResult[0]
                eventListener.initializeSuccess(ntpResult)
            } catch (e: Exception) {
                eventListener.initializeFailed(e)
            } catch (t: Throwable) {
                eventListener.syncDispatcherException(t)
            }
        }
    }

    fun now(): Date {
        val offset = offsetInMillis ?: return Date().also { eventListener.returningDeviceTime() }
        return Date(System.currentTimeMillis() + offset).also { eventListener.returningTrueTime(it) }
    }

    /** Asks each address of the host in turn; gives [clock offset, round-trip delay] in ms. */
    private fun requestTime(): LongArray {
        val addresses = InetAddress.getAllByName(params.ntpHost).toList()
        eventListener.resolvedNtpHostToIPs(params.ntpHost, addresses)
        val client = NTPUDPClient().apply { setDefaultTimeout(java.time.Duration.ofMillis(params.timeoutInMillis.toLong())) }
        var failure: Exception? = null
        for (address in addresses) {
            eventListener.lastSntpRequestAttempt(address)
            eventListener.sntpRequest(address)
            try {
                val info = client.getTime(address).apply { computeDetails() }
                eventListener.sntpRequestSuccessful(address)
                return longArrayOf(info.offset ?: 0L, info.delay ?: 0L)
            } catch (e: Exception) {
                eventListener.sntpRequestFailed(address, e)
                failure = e
            } finally {
                client.close()
            }
        }
        // getAllByName gives at least one address or throws, so a failure is known here
        eventListener.sntpRequestFailed(failure!!)
        throw failure
    }
}
