/*
 * Holds a config, a SOCKS port and a server remark, and calls module.startService with them when
 * invoked.
 */
package expo.modules.xrayvpn

class StartServiceAction(
    private val module: XrayVpnModule,
    private val config: String,
    private val socksPort: Int,
    private val serverRemark: String
) : () -> Unit {
    override fun invoke() = module.startService(config, socksPort, serverRemark)
}
