/*
 * Implements X509TrustManager with client and server checks that return without throwing and an
 * accepted-issuer list of null. The constructor ignores its parent argument.
 */
package com.lanretia.local.proxy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	TrustAllManager(HttpProxyWorker parent) {
	}

	public final void checkClientTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
	}

	public final void checkServerTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
