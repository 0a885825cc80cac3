package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs1 : Function1<Array<out Any>, Any?> {
  /**
   * Ignores p1; the result is GaldeVio.version as returned.
   */
  override fun invoke(p1: Array<out Any>): Any? = GaldeVio.version()
}
