/*
 * Forwards each state string to the module as an onStateChange event.
 */
package expo.modules.xrayvpn

class OnStateChangeHandler(private val module: XrayVpnModule) : (String) -> Unit {
    override fun invoke(state: String) {
        module.sendEvent("onStateChange", mapOf("state" to state))
    }
}
