package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunction8 : Function1<Array<out Any>, Any?> {
  override fun invoke(p1: Array<out Any>): Any? {
    // A non-String first argument throws here, outside the try.
    val arg0 = p1[0] as String
    // true when GaldeVio.test accepts the argument without throwing
    return try {
      GaldeVio.test(arg0)
      true
    } catch (e: Exception) {
      false
    }
  }
}
