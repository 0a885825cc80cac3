// Stand-in for hev-socks5-tunnel, the native tun-to-SOCKS5 bridge behind Tun2socks, which cannot
// load here: a Robolectric shadow of its native methods (registered in robolectric.properties).
// It starts from the config file that the service wrote and counts the traffic that
// passTraffic sends through it, as [txPackets, txBytes, rxPackets, rxBytes].
package shadows;

import expo.modules.xrayvpn.Tun2socks;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Tun2socks.class)
public class ShadowTun2socks {
    private static final long[] stats = new long[4];
    private static boolean running;

    @Implementation
    protected void TProxyStartService(String configPath, int fd) {
        try {
            Files.readAllBytes(Paths.get(configPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (stats) {
            Arrays.fill(stats, 0);
            running = true;
        }
    }

    @Implementation
    protected void TProxyStopService() {
        synchronized (stats) {
            running = false;
        }
    }

    @Implementation
    protected long[] TProxyGetStats() {
        synchronized (stats) {
            return stats.clone();
        }
    }

    /** Sends bytes up and down through the running bridge, a packet each way that has any. */
    public static void passTraffic(long txBytes, long rxBytes) {
        synchronized (stats) {
            if (!running) return;
            stats[0] += txBytes > 0 ? 1 : 0;
            stats[1] += txBytes;
            stats[2] += rxBytes > 0 ? 1 : 0;
            stats[3] += rxBytes;
        }
    }
}
