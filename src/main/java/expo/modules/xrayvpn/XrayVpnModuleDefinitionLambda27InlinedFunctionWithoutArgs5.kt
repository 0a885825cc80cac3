package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs5 : Function1<Array<out Any>, Any?> {
  override fun invoke(args: Array<out Any>): Any? {
    // Entries 1 and 3 of the tun2socks stats are reported as up and down.
    // Zeros when not running or on any failure.
    try {
      if (!XrayVpnService.isRunning) {
        // Every path returns both keys.
        return mapOf("up" to 0.0, "down" to 0.0)
      }
      // A short array still works: with size 2, up is s[1] and down is 0.
      val s = Tun2socks.TProxyGetStats() ?: LongArray(0)
      return mapOf(
        "up" to (if (1 < s.size) s[1] else 0L).toDouble(),
        "down" to (if (3 < s.size) s[3] else 0L).toDouble(),
      )
    }
    catch (e: Exception) {
      return mapOf("up" to 0.0, "down" to 0.0)
    }
  }
}
