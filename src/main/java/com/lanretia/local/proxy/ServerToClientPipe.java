/*
 * Copies gateway responses to the local client unchanged, flushing after each chunk. A read
 * timeout is retried while the worker's client socket is open. End of stream or any other error
 * ends the copy, logging the error only if the client is still open, and then notifies the
 * worker's lock so it closes both sockets.
 */
package com.lanretia.local.proxy;

import android.util.Log;

import com.lanretia.log.DebugLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final class ServerToClientPipe extends Thread {

    private final InputStream is;
    private final OutputStream os;
    private HttpProxyWorker parent;

    ServerToClientPipe(final HttpProxyWorker parent, final InputStream is,
            final OutputStream os) {
        this.parent = parent;

        this.is = is;
        this.os = os;
    }

    @Override
    public final void run() {
        final byte[] buffer = new byte[parent.bufferSize];
        int read;
        while (true) {
        try {
            while (true) {
                read = is.read(buffer);
                if (read > 0) {
                	os.write(buffer, 0, read);
                    if(false)Log.i( parent.clientPortText," read server < " + new String(buffer, 0, read));
                    os.flush();
                } else if (read < 0) {
                    if(false)Log.i( parent.clientPortText," read server < " + read + " break.");
                    break;
                } else {
                    if(false)Log.i( parent.clientPortText, " read server < " + read);
                }
            }
        } catch (final SocketTimeoutException ste) {
        	// When the client is already closed, the timeout falls through to the notify and this
        	// thread ends.
        	if (parent.client!=null && !parent.client.isClosed()) {
        		continue;
        	}
        } catch (final Exception e) {
        	if (parent.client!=null && !parent.client.isClosed()) {	            
				DebugLogger.log(Log.DEBUG, "HttplocalProxyWorker read server:", e);
        	}
        }
        synchronized (parent.lock) {
        	parent.lock.notify();
		}
        return;
        }
    }
}
