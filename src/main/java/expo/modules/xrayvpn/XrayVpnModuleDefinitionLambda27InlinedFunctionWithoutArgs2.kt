package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs2 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores p1; the result is XrayVpnService.isRunning as returned.
   */
  override fun invoke(p1: Array<out Any>): Any? = XrayVpnService.isRunning
}
