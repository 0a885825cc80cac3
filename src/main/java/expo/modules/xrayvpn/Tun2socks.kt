/*
 * Declares native start, stop and stats functions from the hev-socks5-tunnel library, which loads
 * the first time the object is accessed.
 */
package expo.modules.xrayvpn

/**
 * JNI bridge to hev-socks5-tunnel.
 */
object Tun2socks {
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    external fun TProxyStartService(configPath: String, fd: Int)
    external fun TProxyStopService()
    external fun TProxyGetStats(): LongArray?
}
