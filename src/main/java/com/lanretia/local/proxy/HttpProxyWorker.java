/*
 * Handles one accepted client connection. It opens a TLS socket to the gateway, retrying a few
 * times, then starts one pipe thread per direction and blocks until either pipe signals that it
 * has ended. After that, both sockets are closed. The pipes read bufferSize, pathPrefix,
 * authToken, client and lock directly from this object.
 */
package com.lanretia.local.proxy;

import android.util.Log;

import com.lanretia.log.DebugLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpProxyWorker extends Thread {
    
    private final String serverHost;
    private int serverPort;

    private int retryTimes = 5;
    private int interval = 5;
    private boolean close = false;
    Socket client;
    private int socketTimeoutSeconds = 10;
    int bufferSize = 10240;
    String pathPrefix;
    String authToken;
    String clientPortText;
	/**
	 * Monitor that this worker waits on and that each pipe notifies when it stops.
	 */
	Object lock = new Object();

    public HttpProxyWorker(final String serverHost, String pathPrefix, final int serverPort, final Socket client, String verifyCode, String emmVersion, String screen) {
        this.client = client;
        this.pathPrefix = pathPrefix;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
		this.authToken = verifyCode;

        // clientPortText is the client's remote port, used as a log tag by ServerToClientPipe.
        final InetSocketAddress isa = (InetSocketAddress) client.getRemoteSocketAddress();
        clientPortText = String.valueOf(isa.getPort());
    }

    public final void run() {
        Socket server = null;
        try {
            // Try connect to the http server
            {
                // Makes up to retryTimes attempts. Each failure is logged and followed by a sleep
                // of interval milliseconds.
                int count = retryTimes;
                while (0 < count--) {
                    try {
                    	
						SSLContext sc = SSLContext
								.getInstance("SSL");
						// Null arguments select the platform's default key managers, trust
						// managers and random source.
						sc.init(null, null, null);
						SSLSocketFactory ssf = sc.getSocketFactory();
						SSLSocket sslSocket = (SSLSocket) ssf.createSocket(
								serverHost,
								serverPort);
						sslSocket.startHandshake();
						// The handshake does not check that the certificate matches serverHost, so
						// the default hostname verifier does that here. A mismatch counts as a
						// failed attempt.
						if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
								serverHost, sslSocket.getSession())) {
							sslSocket.close();
							throw new SSLPeerUnverifiedException("Host name verification failed: "
									+ serverHost);
						}
						server = sslSocket;

                        break;
                    } catch (final Exception e) {
                    	DebugLogger.log("HttplocalProxyWorker connection to server error. :", e);
                        Thread.sleep(interval);
                    }
                }
            }

            if (server != null) {
                // Reads from the gateway time out after 10 seconds, and ServerToClientPipe goes on
                // reading after each timeout while the client is open.
                server.setSoTimeout(socketTimeoutSeconds * 1000);
                final InputStream clientIn = client.getInputStream();
                final OutputStream clientOut = client.getOutputStream();
                final InputStream serverIn = server.getInputStream();
                final OutputStream serverOut = server.getOutputStream();

                // The pipes are started while this thread holds lock, and wait() releases it.
                // Neither pipe can notify before the wait begins, so the wake-up cannot be missed.
                synchronized (lock) {
                    new ClientToServerPipe(this, serverOut, clientIn).start();
                    new ServerToClientPipe(this, serverIn, clientOut).start();
                    try {
						lock.wait();
					} catch (Exception e) {
					}
				}
            }
        } catch (final Exception e) {
        	DebugLogger.log(Log.DEBUG, "HttplocalProxyWorker thread run :", e);
        } finally {
            try {
            	client.close();
            } catch (final Exception e) {
            }
            try {
                // If every connection attempt failed, server is still null. close() then throws,
                // and the empty catch absorbs it.
                server.close();
            } catch (final Exception e) {
            }
        }
    }
    
    
}
