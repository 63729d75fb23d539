/*
 * Copies bytes from the local client to the gateway connection, rewriting any read that begins
 * with "GET " or "POST". The method is kept, the path prefix is put before the request path, any
 * scheme and host are dropped, and an authtoken header line is added after the request line. Other
 * reads pass through unchanged. Read timeouts are retried while the worker's client socket stays
 * open. End of stream or any other error ends the thread, which then notifies the worker's lock so
 * the worker can close both sockets.
 */
package com.lanretia.local.proxy;

import com.lanretia.log.DebugLogger;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final class ClientToServerPipe extends Thread {

    private final InputStream is;
    private final OutputStream os;

	private HttpProxyWorker parent;

    ClientToServerPipe(final HttpProxyWorker parent, final OutputStream os,
            final InputStream is) {
        this.parent = parent;
        this.os = os;
        this.is = is;
    }

    @Override
    public final void run() {

        BufferedOutputStream out = new BufferedOutputStream(os);
        byte[] buf = new byte[parent.bufferSize];
        int len;
        String head;
        int urlEnd;
        int pathStart;
        int headEnd;
        StringBuffer sbuf;
        String line;
        while (true) {
        try {
            while (true) {
                len = is.read(buf);
                if (len > 0) {
                    
                	head = new String(buf, 0, 4);
                	
                	if ("GET ".equals(head) || "POST".equals(head)) {
                		sbuf = new StringBuffer();    
                		sbuf.append(new String(buf, 0, 4));
                		out.write(buf, 0, 4);
                		// For "POST" the fourth byte is 'T', so a separating space is written. For
                		// "GET " the space is already among the four copied bytes.
                		if (buf[3]!=' ') {
                			out.write(' ');
                			sbuf.append(" ");
                		}
                		out.write(parent.pathPrefix.getBytes("ISO-8859-1"));
                		sbuf.append(parent.pathPrefix);
                		
                		
                		line = new String(buf, 0, len);
	                	// line holds the request line after the method, including its CRLF, so an
	                	// index in line plus 4 is the same position in buf.
	                	line = line.substring(4, line.indexOf("\r\n")+2);
	                	urlEnd = line.indexOf("://");
                		// A "://" found past index 5 is not taken as a scheme, so the slash search
                		// starts from the beginning of line (a negative start index counts as 0).
                		if (urlEnd > 5) {
                			urlEnd = -1;
                		}
                		// skip scheme and host of an absolute URL
                		pathStart = line.indexOf('/', urlEnd > 0 ? urlEnd+3 : urlEnd) + 4;
                		headEnd = line.indexOf("\r\n") + 6;
                			
                		
    	            	sbuf.append(new String(buf, pathStart, headEnd - pathStart, "UTF-8"));
                		out.write(buf, pathStart, headEnd - pathStart);
                		
                		String verifyStr = "authtoken: "+parent.authToken+"\r\n";
                		sbuf.append(verifyStr);
                		out.write(verifyStr.getBytes("ISO-8859-1"));
                		
                		// write data
					    out.write(buf, headEnd, len - headEnd);   
                    }
                	else { 
                		out.write(buf, 0, len);
                	}
                } else if (len < 0) {
                    break;
                }
                out.flush();
            }
        } catch (final Exception e) {
        	if (parent.client!=null && !parent.client.isClosed()) {	            
	            if (e instanceof SocketTimeoutException) {
	            	continue;
				}
				DebugLogger.log("HttplocalProxyWorker pipe7 :", e);
        	}
        }
        // Either pipe ending wakes the worker. The worker then closes both sockets, which also
        // makes the other pipe's read fail.
        synchronized (parent.lock) {
        	parent.lock.notify();
		}
        return;
        }
    }
}
