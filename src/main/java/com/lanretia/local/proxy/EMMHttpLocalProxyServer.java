/*
 * Runs a loopback listener that hands each accepted connection to a new HttpProxyWorker thread,
 * which forwards it to the gateway host and port read from configuration. init() must succeed
 * before getLocalPort() and getVerifyCode() return useful values. It reads the gateway token,
 * binds a random local port, normalises the path prefix and starts the accept thread. destroy()
 * clears the port and token and closes the listening socket, and closing that socket is what ends
 * the accept loop.
 */
package com.lanretia.local.proxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanretia.config.util.ConfigInfoUtils;
import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.container.DataContainer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * EMM 本地代理服务
 */
public class EMMHttpLocalProxyServer {
	private Context context;
	private String prefix;
	private ServerSocket ssock;
	private String verifyCode;
	private int localPort;
	private AcceptThread serverThread;
	private String server;
	private String serverPort;

    /**
     * @param prefix
     *            是代理转发时，URI前加上的路径。
     */
	public EMMHttpLocalProxyServer(Context context, String prefix) {
		this.context = context;
		this.prefix = prefix;
	}

    /**
     * Returns false without opening a socket when no token is found, and a repeat call closes the
     * previous listener first. If no data container comes back, a token kept from an earlier call
     * is used again.
     */
    public boolean init() {
        if (ssock != null) {
            try {
                ssock.close();
            } catch (Exception e) {
            }
        }

        //获取网关验证码
        DataContainer dc = EMMInternalUtil.getDataContainer(context, "emm_gateway");
        if (dc != null) {
			String code = dc.getString("http_token", "");
			verifyCode = code;
        }

        if (TextUtils.isEmpty(verifyCode)) {
        	DebugLogger.log(Log.DEBUG, HttpProxyWorker.class.getSimpleName(), "未初始化网关,本地代理初始化失败,包名：" + context.getPackageName());
            return false;
		}

        // 启动服务器监听
        try {
            ServerSocket socket = new ServerSocket();
            bindPort(socket);
            ssock = socket;
            // The prefix ends up either empty or starting with a slash. For example, " api "
            // becomes "/api".
            if (prefix == null) {
                prefix = "";
            } else {
                prefix = prefix.trim();
            }
            if (!"".equals(prefix) && !prefix.startsWith("/")) {
                prefix = "/" + prefix;
            }
            server = ConfigInfoUtils.getConfigValue(context, "serverip");
            serverPort = ConfigInfoUtils.getConfigValue(context, "gateway_server_port");
            serverThread  = new AcceptThread(server, prefix, serverPort, verifyCode, getVersionName(context, EMMInternalUtil.getEMMPackageName()), getScreenDisplayMetrics(context));
            serverThread.start();

            return true;
        } catch (Exception e) {
        	DebugLogger.log(Log.DEBUG, HttpProxyWorker.class.getSimpleName(), "本地代理初始化失败,包名：" + context.getPackageName(), e);
            return false;
        }
    }

    private final class AcceptThread extends Thread {
		private String serverHost;
		private String pathPrefix;
		private String serverPort;
		private String verifyCode;
		private String emmVersion;
		private String screen;

		public AcceptThread(String serverHost, String pathPrefix, String serverPort,
				String verifyCode, String emmVersion, String screen) {
			this.serverHost = serverHost;
			this.pathPrefix = pathPrefix;
			this.serverPort = serverPort;
			this.verifyCode = verifyCode;
			this.emmVersion = emmVersion;
			this.screen = screen;
		}

		public final void run() {
            final ServerSocket ssock = EMMHttpLocalProxyServer.this.ssock; // its own: init() may replace the field
            try {
                while (true) {
                    try {
                        Socket sock = ssock.accept();
                        Log.i("http-proxy", "a client accept on " + sock.getLocalPort());
                        new HttpProxyWorker(serverHost, pathPrefix, Integer.valueOf(serverPort), sock, verifyCode, emmVersion, screen)
                                .start();
                    } catch (Exception e) {
                        Log.i("http-proxy", "running on exception " + e.getMessage());
                        // Errors from accept or from building a worker, such as a serverPort that
                        // is null or not numeric, are logged and the loop goes on. Only a closed
                        // socket ends it.
                        if (ssock == null || ssock.isClosed()) {
                            break;
                        }
                    }
                }
            } finally {
				try {
                    if (ssock != null) {
                        ssock.close();
                    }
                } catch (Exception e) {
                }
			}
		}
	}

    /**
     * Tries ports until one binds: a BindException recurses with a new random port. Any other
     * error is logged and returns with the socket unbound.
     */
    private void bindPort(ServerSocket socket){

        try {
            localPort = getRandomPort();
            socket.bind(new InetSocketAddress("127.0.0.1", localPort));
        } catch (BindException e) {
            bindPort(socket);
        } catch (Exception e) {
        	DebugLogger.log(Log.DEBUG, HttpProxyWorker.class.getSimpleName(), "bindPort", e);
        }
    }

    /**
     * Math.random() * 9 + 1 lies in [1, 10), so the result is 1000 to 9999. For example, 0.5 gives
     * 5.5 * 1000 = 5500.
     */
    private int getRandomPort(){
        return ((int)((Math.random() * 9 + 1) * 1000));
    }

	public int getLocalPort() {
		return localPort;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	/**
	 * interrupt() alone does not stop a blocked accept(). Closing the socket makes accept() throw,
	 * and the accept thread then exits because its socket is closed.
	 */
	public void destroy() {
		try {
			if (serverThread!=null) {
				serverThread.interrupt();
			}
			localPort = 0;
			verifyCode = "";
			if (ssock != null) {
				ssock.close();
			}
			ssock = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Formats the display size as width*height, such as "1080*1920", and returns "" for a null
	 * context.
	 */
	protected static String getScreenDisplayMetrics(Context context) {
		if (context==null) {
			return "";
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int width = dm.widthPixels; // 宽度
		int height = dm.heightPixels;

		StringBuilder b = new StringBuilder();
		b.append(width).append("*").append(height);
		return b.toString();
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo pk;
        try {
            pk = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pk = null;
        }
        return pk;
    }

    /**
     * Returns "" when the package is not installed.
     */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo pk = getPackageInfo(context, packageName);
        if (pk == null) {
            return "";
        } else {
            return pk.versionName;
        }
    }

}
