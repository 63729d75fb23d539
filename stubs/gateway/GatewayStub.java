/*
 * Stand-in for the EMM gateway server, which can't be had here. It serves TLS on a free loopback port
 * with the key in stubs/gateway.p12 (a self-signed certificate for localhost), the same key store that
 * the test JVM trusts through javax.net.ssl.trustStore. For each connection it reads one request and
 * answers 403 when the "authtoken" header is missing or not its token, else 200 with the request line
 * and the body that arrived; then it closes the connection. After dropNextRequest() it resets the next
 * connection instead of answering, as a gateway that fails mid-request.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class GatewayStub implements Closeable {
    private final ServerSocket serverSocket;
    private final SSLSocketFactory sslFactory;
    private final String token;
    private volatile boolean dropNext;

    public GatewayStub(String token) throws Exception {
        this.token = token;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        sslFactory = context.getSocketFactory();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "gateway-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void dropNextRequest() {
        dropNext = true;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket raw = serverSocket.accept();
                    SSLSocket socket = (SSLSocket) sslFactory.createSocket(raw, null, raw.getPort(), false)) {
                socket.setUseClientMode(false);
                answer(raw, socket);
            } catch (IOException e) {
                // closed, or a client that left before its request was whole
            }
        }
    }

    private void answer(Socket raw, Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        String authToken = null;
        int contentLength = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("authtoken")) {
                authToken = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(value);
            }
        }
        byte[] body = new byte[contentLength];
        in.readFully(body);
        if (dropNext) {
            dropNext = false;
            raw.setSoLinger(true, 0); // reset with no TLS close_notify
            raw.close();
            return;
        }

        boolean accepted = token.equals(authToken);
        byte[] answer = accepted
                ? (requestLine + "\n" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                : "bad authtoken".getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + (accepted ? "200 OK" : "403 Forbidden") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + answer.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString("ISO-8859-1").replaceFirst("\r$", "");
    }
}
