// Stand-in for the TrueTime library (com.instacart.truetime), which no registry here serves:
// the events that TrueTimeImpl reports while it syncs and tells the time.
package com.instacart.truetime

import com.instacart.truetime.time.TrueTimeParameters
import java.net.InetAddress
import java.util.Date

interface TrueTimeEventListener {
    fun initialize(params: TrueTimeParameters)
    fun initializeSuccess(ntpResult: LongArray)
    fun initializeFailed(e: Exception)
    fun nextInitializeIn(delayInMillis: Long)
    fun resolvedNtpHostToIPs(ntpHost: String, ipList: List<InetAddress>)
    fun lastSntpRequestAttempt(ipHost: InetAddress)
    fun sntpRequest(address: InetAddress)
    fun sntpRequestSuccessful(address: InetAddress)
    fun sntpRequestFailed(address: InetAddress, e: Exception)
    fun sntpRequestFailed(e: Exception)
    fun storingTrueTime(ntpResult: LongArray)
    fun returningTrueTime(trueTime: Date)
    fun returningDeviceTime()
    fun syncDispatcherException(t: Throwable)
}
