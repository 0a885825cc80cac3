package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs3 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores p1; the result is XrayVpnService.getCurrentState as returned.
   */
  override fun invoke(p1: Array<out Any>): Any? = XrayVpnService.currentState
}
