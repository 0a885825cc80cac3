package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunction8 : Function1<Array<out Any>, Any?> {
  override fun invoke(args: Array<out Any>): Any? {
    // A non-String first argument throws here, outside the try.
    val config = args[0] as String
    // true when GaldeVio.test accepts the argument without throwing
    return try {
      GaldeVio.test(config)
      true
    } catch (e: Exception) {
      false
    }
  }
}
