/*
 * Casts the first two arguments to numbers for the SOCKS port and the timeout, then runs
 * SocksProbeTask on a new thread.
 */
package expo.modules.xrayvpn

import expo.modules.kotlin.Promise

class SocksProbeLauncher : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        val socksPort = (args[0] as Number).toInt()
        val timeoutMs = (args[1] as Number).toInt()
        Thread(SocksProbeTask(promise, socksPort, timeoutMs)).start()
    }
}
