/*
 * Runs EMMHttpLocalProxyServer under Robolectric against a local TLS GatewayStub. Each test writes
 * http_token into emm_gateway and serverip and gateway_server_port into emm_config, builds the
 * proxy with a path prefix, and calls init. exchange then sends raw HTTP bytes over loopback and
 * reads until the proxy closes. The stub echoes the request line and body it received, so each
 * expected answer shows how the proxy rewrote the request.
 */
package com.lanretia.local.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import gateway.GatewayStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EMMHttpLocalProxyServerTest {
    /**
     * This is the token the stub gateway accepts. wrongTokenGetsForbidden provisions a different
     * one to get a 403.
     */
    private static final String TOKEN = "token-123";

    private final Application app = RuntimeEnvironment.getApplication();
    private EMMHttpLocalProxyServer proxy;
    private GatewayStub gateway;

    @After
    public void tearDown() throws IOException {
        // Either field may still be null. initWithoutTokenFails never calls start, and a test can
        // fail before start finishes.
        if (proxy != null) {
            proxy.destroy();
        }
        if (gateway != null) {
            gateway.close();
        }
    }

    /** Writes the token and the config as the EMM client app would, then starts the proxy. */
    private void start(String prefix, String token, String serverIp) throws Exception {
        // The gateway is built first because its port is picked by the system and must be in
        // emm_config before the proxy is constructed and initialized.
        gateway = new GatewayStub(TOKEN);
        app.getSharedPreferences("emm_gateway", Context.MODE_PRIVATE).edit()
                .putString("http_token", token).commit();
        app.getSharedPreferences("emm_config", Context.MODE_PRIVATE).edit()
                .putString("serverip", serverIp)
                .putString("gateway_server_port", String.valueOf(gateway.getPort())).commit();
        proxy = new EMMHttpLocalProxyServer(app, prefix);
        assertTrue(proxy.init());
    }

    /**
     * Collects everything until the proxy closes the connection. A proxy that closes without
     * answering yields the empty string, which several tests assert.
     */
    private String exchange(String request) throws IOException {
        try (Socket client = new Socket("127.0.0.1", proxy.getLocalPort())) {
            client.setSoTimeout(5000); // a proxy that never closes the client fails the test
            client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            return answer.toString("UTF-8");
        }
    }

    /**
     * Rebuilds the exact 200 answer the stub sends, so equality proves the proxy relayed the head
     * and body unchanged. Content-Length counts UTF-8 bytes: "POST /api/path HTTP/1.1\nname=ä&b"
     * is 32 characters but 33 bytes.
     */
    private static String ok(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    @Test
    public void initListensOnLoopbackWithToken() throws Exception {
        start("api", TOKEN, "localhost");

        int port = proxy.getLocalPort();
        // The proxy is expected to choose a four-digit port. The message shows the port it
        // actually chose if the check fails.
        assertTrue(String.valueOf(port), port >= 1000 && port <= 9999);
        assertEquals(TOKEN, proxy.getVerifyCode());
        // Connecting and closing at once only checks that something accepts on the loopback
        // address.
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void initWithoutTokenFails() {
        // Without start, this test's new Robolectric application has no http_token. init must then
        // return false and leave the port at 0.
        proxy = new EMMHttpLocalProxyServer(app, "api");

        assertFalse(proxy.init());
        assertEquals(0, proxy.getLocalPort());
    }

    @Test
    public void destroyClosesListener() throws Exception {
        start("api", TOKEN, "localhost");
        int port = proxy.getLocalPort();

        proxy.destroy();

        assertEquals(0, proxy.getLocalPort());
        assertEquals("", proxy.getVerifyCode());
        // the socket is let go once the accept thread has left accept(), a moment after close()
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms until a connect is refused, failing once five seconds have passed.
        // Each attempt waits at most one second.
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            } catch (ConnectException expected) {
                break;
            }
            assertTrue("port " + port + " still accepts", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void getVersionNameOfInstalledAndMissingPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.versionName = "2.5.1";
        // Registers the package through Robolectric's shadow PackageManager. A package never
        // installed must give an empty string, not null.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertEquals("2.5.1", EMMHttpLocalProxyServer.getVersionName(app, "com.example.installed"));
        assertEquals("", EMMHttpLocalProxyServer.getVersionName(app, "com.example.missing"));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void getScreenDisplayMetricsGivesPixels() {
        // The qualifiers give a 320 by 480 dp screen at mdpi, where one dp is one pixel, hence
        // "320*480". A null context gives an empty string.
        assertEquals("320*480", EMMHttpLocalProxyServer.getScreenDisplayMetrics(app));
        assertEquals("", EMMHttpLocalProxyServer.getScreenDisplayMetrics(null));
    }

    @Test
    public void getIsForwardedUnderPrefixWithToken() throws Exception {
        // The prefix is padded with spaces, yet the expected path is /api/path?query, so the proxy
        // must trim it and keep the query. The 200 also shows that the proxy sent TOKEN as the
        // authtoken header.
        start(" api ", TOKEN, "localhost");

        String answer = exchange("GET /path?query HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");

        assertEquals(ok("GET /api/path?query HTTP/1.1\n"), answer);
    }

    @Test
    public void gatewayResetMidRequestClosesClient() throws Exception {
        start("api", TOKEN, "localhost");
        // The stub will read the request and then reset the connection. The proxy must close the
        // client without writing anything.
        gateway.dropNextRequest();

        assertEquals("", exchange("GET /path HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void postWithAbsoluteUrlLosesSchemeAndHost() throws Exception {
        // The body is 8 characters but 9 UTF-8 bytes because ä takes two, which matches
        // Content-Length: 9.
        String request = "POST http://some.host/path HTTP/1.1\r\nHost: some.host\r\nContent-Length: 9\r\n\r\nname=ä&b";

        start("api", TOKEN, "localhost");
        // The absolute form's scheme and host are dropped, and the prefix is put in front of the
        // path.
        assertEquals(ok("POST /api/path HTTP/1.1\nname=ä&b"), exchange(request));
        // The first proxy is destroyed here because the next start overwrites the field that
        // tearDown cleans up.
        proxy.destroy();

        // With a null prefix, the path reaches the gateway unchanged.
        start(null, TOKEN, "localhost");
        assertEquals(ok("POST /path HTTP/1.1\nname=ä&b"), exchange(request));
    }

    @Test
    public void wrongTokenGetsForbidden() throws Exception {
        // The proxy forwards whatever token emm_gateway holds, so this wrong one reaches the stub,
        // whose 403 the proxy passes back.
        start("api", "not-the-token", "localhost");

        String answer = exchange("GET /path HTTP/1.1\r\n\r\n");

        assertTrue(answer, answer.startsWith("HTTP/1.1 403 Forbidden\r\n"));
    }

    @Test
    public void hostNotNamedByCertificateClosesClient() throws Exception {
        start("api", TOKEN, "127.0.0.1");

        assertEquals("", exchange("GET /path HTTP/1.1\r\n\r\n"));
    }
}
