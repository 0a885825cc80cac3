package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs3 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores args; the result is XrayVpnService.currentState as returned.
   */
  override fun invoke(args: Array<out Any>): Any? = XrayVpnService.currentState
}
