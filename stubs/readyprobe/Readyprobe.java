// Small working replacement for readyprobe, an outside gomobile library that cannot be had here,
// in the shape gomobile gives a Go package in Java: static functions returning result objects.
package readyprobe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public abstract class Readyprobe {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private Readyprobe() {
    }

    /** Times {@code count} TCP connects to host:port; a connect that fails counts as lost. */
    public static PingResult tcpPing(String host, long port, long count) throws Exception {
        if (port < 1 || port > 65535) throw new Exception("invalid port " + port);
        List<Double> rtts = new ArrayList<>();
        for (long i = 0; i < count; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, (int) port), CONNECT_TIMEOUT_MS);
                rtts.add((System.nanoTime() - start) / 1e6);
            } catch (IOException e) {
                // lost
            }
        }
        return new PingResult(rtts, count);
    }

    /**
     * Asks for a generate_204 page and for the Google home page through the SOCKS5 proxy at
     * 127.0.0.1:socksPort.
     */
    public static ProbeResult probeInternet(long socksPort, long timeoutMs) {
        ProbeResult result = new ProbeResult();
        result.generate204OK = httpGet(socksPort, timeoutMs, "connectivitycheck.gstatic.com", "/generate_204", result) == 204;
        result.googleOK = httpGet(socksPort, timeoutMs, "www.google.com", "/", result) > 0;
        return result;
    }

    /** Throws when the config is not a JSON object. */
    public static void testConfig(String config) throws Exception {
        new JSONObject(config);
    }

    /** One GET through the proxy: the HTTP status that came back, or -1 when none did. */
    private static int httpGet(long socksPort, long timeoutMs, String host, String path, ProbeResult result) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), (int) socksPort), (int) timeoutMs);
            socket.setSoTimeout((int) timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Greeting: SOCKS version 5, one method offered: no authentication.
            out.write(new byte[] {5, 1, 0});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) return -1;
            // CONNECT to the host by name (address type 3), port 80.
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            out.write(new byte[] {5, 1, 0, 3, (byte) name.length});
            out.write(name);
            out.write(new byte[] {0, 80});
            byte[] reply = new byte[4];
            in.readFully(reply);
            if (reply[1] != 0) return -1;
            // The bound address (IPv4, IPv6 or a name) and port follow.
            int addressLength = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[addressLength + 2]);
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            int c = in.read();
            if (c < 0) return -1;
            if (result.firstByteMs < 0) result.firstByteMs = (System.nanoTime() - start) / 1_000_000;
            StringBuilder statusLine = new StringBuilder();
            for (; c >= 0 && c != '\n'; c = in.read()) statusLine.append((char) c);
            // "HTTP/1.1 204 No Content"
            String[] parts = statusLine.toString().trim().split(" ");
            return parts.length > 1 && parts[0].startsWith("HTTP/") ? Integer.parseInt(parts[1]) : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
