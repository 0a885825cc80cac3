package expo.modules.xrayvpn

import expo.modules.kotlin.Promise

class XrayVpnModuleDefinitionLambda27InlinedAsyncFunctionWithPromise8 : Function2<Array<out Any>, Promise, Unit> {
  override fun invoke(args: Array<out Any>, promise: Promise) {
    // Casts throw before the thread starts; toInt truncates, so 8.9 becomes 8.
    val timeoutMs = (args[2] as Number).toInt()
    val port = (args[1] as Number).toInt()
    val host = args[0] as String
    // The work runs on its own thread; the runnable receives the promise.
    Thread(
      TcpPingTask(
        promise,
        host,
        port,
        timeoutMs,
      ),
    ).start()
  }
}
