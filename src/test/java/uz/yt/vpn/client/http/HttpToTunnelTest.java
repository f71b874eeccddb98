/*
 * Drives the HTTP tunnel from outside with plain sockets: requests go to HttpToTunnel, through the
 * VPN server that standIn starts, to a local HttpServer that records each request's headers and
 * answers by path, so tests can see what was rewritten on the way in and out. Every server runs on
 * a daemon thread on fresh ports and is never stopped, and since received is shared by all tests,
 * they read it by its last entry or by its size before.
 */
package uz.yt.vpn.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import uz.yt.vpn.client.session.ClientSessionHandler;
import uz.yt.vpn.client.util.NetworkInfoUtil;
import uz.yt.vpn.common.ProxyServer;
import uz.yt.vpn.common.factory.CrypterCodecFactory;
import uz.yt.vpn.common.provider.CryptApiProvider;
import uz.yt.vpn.stub.VpnServerStandIn;

/** The tunnel end to end: client, VPN server stand-in (stubs/), and an HTTP target. */
public class HttpToTunnelTest {

    /**
     * Written by the HttpServer's handler threads and read by the test thread, hence a thread-safe
     * list.
     */
    private static final List<Headers> received = new CopyOnWriteArrayList<>();
    private static HttpServer target;

    @BeforeClass
    public static void startTarget() throws IOException {
        target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        target.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/")) {
                // Any path but / is a redirect: /absolute to a full URL on intranet.local, any
                // other to the relative /landing.
                exchange.getResponseHeaders().set("Location", path.equals("/absolute") ? "http://intranet.local/landing" : "/landing");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("hello".getBytes(StandardCharsets.US_ASCII));
            }
            exchange.close();
        });
        target.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void start(ProxyServer server) {
        Thread thread = new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException ignored) {
                // the test ends
            }
        });
        // Daemon threads let the JVM exit although start() blocks until its server closes.
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits for the port to listen. Each connection counts: the tunnel makes one to the VPN server. */
    private static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException notYet) {
                // 100 refused tries 50 ms apart give a server about five seconds to bind.
                if (tries == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int standIn(String alias) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("stubs/vpn-server.properties")) {
            settings.load(reader);
        }
        int port = freePort();
        settings.setProperty("listen.port", String.valueOf(port));
        settings.setProperty("target.port", String.valueOf(target.getAddress().getPort()));
        settings.setProperty("keystore.alias", alias);
        start(new VpnServerStandIn(settings));
        // Returns only once the server accepts connections, so a tunnel started after this can
        // reach it.
        connect(port).close();
        return port;
    }

    private static int tunnel(int... connectPorts) throws Exception {
        InetSocketAddress[] connect = new InetSocketAddress[connectPorts.length];
        for (int i = 0; i < connectPorts.length; i++) {
            connect[i] = new InetSocketAddress(InetAddress.getLoopbackAddress(), connectPorts[i]);
        }
        int port = freePort();
        start(new HttpToTunnel(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), connect,
                new InetSocketAddress("intranet.local", 80), "stubs/keys/client.p12", "changeit", "client",
                "stubs/keys/client-trust.p12", "changeit"));
        return port;
    }

    /** The whole answer, or "" when the tunnel closes (or resets) the connection without one. */
    private static String request(int port, String path) throws Exception {
        try (Socket socket = connect(port)) {
            // A timeout is a SocketTimeoutException, not a SocketException, so a hung tunnel fails
            // the test instead of reading as an empty answer.
            socket.setSoTimeout(10000);
            // Connection: close makes the server end the answer by closing, so readAllBytes
            // returns all of it; the Referer carries a path and query to check that only its host
            // part is rewritten.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nReferer: http://127.0.0.1:" + port + "/page?q=1\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        } catch (SocketException reset) {
            return "";
        }
    }

    @Test
    public void requestsGoThroughTheTunnelRewritten() throws Exception {
        int port = tunnel(standIn("server"));

        String answer = request(port, "/");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("\r\n\r\nhello"));
        Headers headers = received.get(received.size() - 1);
        // Host and the Referer's origin arrive with the tunnel's target name instead of the local
        // address and port.
        assertEquals("intranet.local", headers.getFirst("Host"));
        assertEquals("http://intranet.local/page?q=1", headers.getFirst("Referer"));
        String[] interfaces = NetworkInfoUtil.getInfo();
        // Each entry from NetworkInfoUtil must arrive, in order, as X-Network-Interface-0, -1 and
        // so on.
        for (int i = 0; i < interfaces.length; i++) {
            assertEquals(interfaces[i], headers.getFirst("X-Network-Interface-" + i));
        }

        // An absolute Location on intranet.local comes back with the tunnel's port added, while a
        // relative one is left alone.
        assertTrue(request(port, "/absolute").contains("\r\nLocation: http://intranet.local:" + port + "/landing\r\n"));
        assertTrue(request(port, "/relative").contains("\r\nLocation: /landing\r\n"));
    }

    @Test
    public void aFailedConnectMovesToTheNextAddress() throws Exception {
        int port = tunnel(freePort(), standIn("server"));
        // Nothing listens on the first address, so the first request is closed without an answer;
        // the second is served through the next address.
        assertEquals("", request(port, "/"));
        assertTrue(request(port, "/").endsWith("hello"));
    }

    @Test
    public void untrustedExpiredOrNotYetValidServersAndNonCertificatesAreRefused() throws Exception {
        int before = received.size();
        for (String alias : new String[]{"untrusted", "expired", "future"}) {
            assertEquals(alias, "", request(tunnel(standIn(alias)), "/"));
        }
        // No refused tunnel may have let a request reach the target.
        assertEquals(before, received.size());

        CryptApiProvider cap = new CryptApiProvider();
        cap.openKeystoreFile("stubs/keys/client.p12", "changeit", "client");
        EmbeddedChannel inbound = new EmbeddedChannel();
        inbound.config().setAutoRead(false);
        EmbeddedChannel session = new EmbeddedChannel(new ClientSessionHandler(inbound.config(), new CrypterCodecFactory(), cap));
        try {
            // With no PackageCodec on this channel, the one-byte ByteBuf reaches
            // ClientSessionHandler as its first message, where a CertificatePackage belongs.
            session.writeInbound(Unpooled.wrappedBuffer(new byte[]{1}));
            fail("a first message that is no certificate was taken");
        } catch (Exception expected) {
            assertFalse(session.isOpen());
            assertFalse(inbound.config().isAutoRead());
        }
    }
}
