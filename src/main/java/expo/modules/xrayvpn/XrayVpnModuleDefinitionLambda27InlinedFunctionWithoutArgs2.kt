package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs2 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores args; the result is XrayVpnService.isRunning as returned.
   */
  override fun invoke(args: Array<out Any>): Any? = XrayVpnService.isRunning
}
