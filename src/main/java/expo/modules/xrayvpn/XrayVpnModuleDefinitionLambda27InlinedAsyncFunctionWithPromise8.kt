package expo.modules.xrayvpn

import expo.modules.kotlin.Promise

class XrayVpnModuleDefinitionLambda27InlinedAsyncFunctionWithPromise8 : Function2<Array<out Any>, Promise, Unit> {
  override fun invoke(p1: Array<out Any>, p2: Promise) {
    val arg0 = p1[0]
    val arg1 = p1[1]
    // Casts throw before the thread starts; toInt truncates, so 8.9 becomes 8.
    val arg2 = (p1[2] as Number).toInt()
    val intArg1 = (arg1 as Number).toInt()
    val stringArg0 = arg0 as String
    // The work runs on its own thread; the runnable receives the promise.
    Thread(
      TcpPingTask(
        p2,
        stringArg0,
        intArg1,
        arg2,
      ),
    ).start()
  }
}
