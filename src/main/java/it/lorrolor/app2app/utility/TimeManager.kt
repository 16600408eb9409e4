/*
 * Wraps an NTP-backed TrueTime clock and reports the outcome of its initialization. Callers pass
 * an optional callback, call sync() to start synchronization, and read now(). The library calls
 * back into this listener: only initialization success or failure changes isTimeSynchronized and
 * fires the callback, while the other events are logged or ignored.
 */
package it.lorrolor.app2app.utility

import com.instacart.truetime.TrueTimeEventListener
import com.instacart.truetime.time.TrueTimeImpl
import com.instacart.truetime.time.TrueTimeParameters

import java.net.InetAddress
import java.util.Date

class TimeManager(private val onInitComplete: (Boolean) -> Unit = {}) : TrueTimeEventListener {
    companion object {
        private const val TAG = "TimeManager"
    }

    // Registers this object as the library's event listener, so the overrides below receive its
    // events.
    private val timeKeeper = TrueTimeImpl(eventListener = this)
    // This flag stays false until initializeSuccess runs, and only the two initialization
    // callbacks set it.
    var isTimeSynchronized = false
        private set

    fun now(): Date = timeKeeper.now()

    fun sync() {
        timeKeeper.sync()
    }

    override fun initialize(params: TrueTimeParameters) {
        CustomLogger.d(TAG, "initialize")
    }

    // A failure resets the flag to false even after an earlier success, then invokes the callback
    // with false.
    override fun initializeFailed(e: Exception) {
        CustomLogger.d(TAG, "initializeFailed")
        isTimeSynchronized = false
        onInitComplete(isTimeSynchronized)
    }

    override fun initializeSuccess(ntpResult: LongArray) {
        CustomLogger.d(TAG, "initializeSuccess")
        isTimeSynchronized = true
        onInitComplete(isTimeSynchronized)
    }

    override fun lastSntpRequestAttempt(ipHost: InetAddress) {}

    // Only logs the retry delay; the callback is not invoked here, so callers keep their last
    // result.
    override fun nextInitializeIn(delayInMillis: Long) {
        CustomLogger.d(TAG, "nextInitializeIn $delayInMillis")
    }

    override fun resolvedNtpHostToIPs(ntpHost: String, ipList: List<InetAddress>) {}

    override fun returningDeviceTime() {
        CustomLogger.d(TAG, "returningDeviceTime")
    }

    override fun returningTrueTime(trueTime: Date) {
        CustomLogger.d(TAG, "returningTrueTime")
    }

    override fun sntpRequest(address: InetAddress) {}

    override fun sntpRequestFailed(e: Exception) {}

    override fun sntpRequestFailed(address: InetAddress, e: Exception) {}

    override fun sntpRequestSuccessful(address: InetAddress) {}

    override fun storingTrueTime(ntpResult: LongArray) {}

    override fun syncDispatcherException(t: Throwable) {
        CustomLogger.d(TAG, "syncDispatcherException ${t.message}")
    }
}
