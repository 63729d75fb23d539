/*
 * Sends one GET and one POST through a running proxy and prints each status and body. It
 * provisions the token and gateway address the way the unit tests do, and starts
 * EMMHttpLocalProxyServer with the prefix mobile/api. The gateway must exist before emm_config is
 * written, because its port comes from it. The try block closes the gateway after the proxy is
 * destroyed.
 */
package example;

import android.app.Application;
import android.content.Context;

import com.lanretia.local.proxy.EMMHttpLocalProxyServer;

import gateway.GatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The README's example: an app sends a GET and a POST through the local proxy to the EMM gateway
 * stand-in. Run it with: mvn -B test -Dtest=ProxyExample
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (GatewayStub gateway = new GatewayStub("example-token")) {
            // what the EMM client app provisions on a device
            app.getSharedPreferences("emm_gateway", Context.MODE_PRIVATE).edit()
                    .putString("http_token", "example-token").commit();
            app.getSharedPreferences("emm_config", Context.MODE_PRIVATE).edit()
                    .putString("serverip", "localhost")
                    .putString("gateway_server_port", String.valueOf(gateway.getPort())).commit();

            EMMHttpLocalProxyServer proxy = new EMMHttpLocalProxyServer(app, "mobile/api");
            // init reports failure by returning false rather than throwing, so the example raises
            // an exception itself before any request is sent.
            if (!proxy.init()) {
                throw new IllegalStateException("the proxy did not start");
            }
            // The client speaks plain HTTP to the loopback listener, and the port is only known
            // after init succeeds.
            String base = "http://127.0.0.1:" + proxy.getLocalPort();
            send("GET", base + "/users?page=1", null);
            send("POST", base + "/users", "name=alice");
            proxy.destroy();
        }
    }

    /**
     * A null body sends no payload. A non-null one turns on output mode, which HttpURLConnection
     * requires before getOutputStream.
     */
    private static void send(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode is what sends the request, including any body already written, and waits
        // for the status.
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so a 403
        // from the gateway is read through the error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            answer.write(buf, 0, n);
        }
        System.out.println(method + " " + url + " -> " + status + "\n" + answer.toString("UTF-8") + "\n");
        connection.disconnect();
    }
}
