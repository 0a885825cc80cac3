package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs1 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores args; the result is GaldeVio.version as returned.
   */
  override fun invoke(args: Array<out Any>): Any? = GaldeVio.version()
}
