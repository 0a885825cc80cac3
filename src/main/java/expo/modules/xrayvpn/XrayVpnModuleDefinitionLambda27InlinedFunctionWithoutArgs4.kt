/*
 * Returns XrayVpnService.connectedAnchorMs as a Double; the args array is never read.
 */
package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedFunctionWithoutArgs4 : Function1<Array<out Any>, Any?> {
  override fun invoke(args: Array<out Any>): Any? = XrayVpnService.connectedAnchorMs.toDouble()
}
