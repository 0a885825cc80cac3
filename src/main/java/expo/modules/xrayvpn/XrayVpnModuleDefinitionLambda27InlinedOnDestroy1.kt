/*
 * Each call clears XrayVpnService.stateListener by setting it to null.
 */
package expo.modules.xrayvpn

class XrayVpnModuleDefinitionLambda27InlinedOnDestroy1 : Function0<Unit> {
  override fun invoke() {
    XrayVpnService.stateListener = null
  }
}
