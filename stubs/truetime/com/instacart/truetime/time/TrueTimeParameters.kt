// Stand-in for the TrueTime library (com.instacart.truetime), which no registry here serves:
// where and how long TrueTimeImpl asks for the time. The system property truetime.ntp.host
// points it elsewhere (the tests point it at this machine).
package com.instacart.truetime.time

data class TrueTimeParameters(
    val ntpHost: String = System.getProperty("truetime.ntp.host", "time.google.com"),
    val timeoutInMillis: Int = 5000,
)
