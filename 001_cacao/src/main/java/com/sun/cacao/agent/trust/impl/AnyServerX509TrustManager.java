package com.sun.cacao.agent.trust.impl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A client-side trust manager that trusts any server certificate chain
 * (the <code>trustserver</code> connection option). It trusts no client.
 */
public class AnyServerX509TrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {
	throw new CertificateException("client certificates are not trusted");
    }

    /**
     * Accept the server's chain, whatever it is.
     * @throws IllegalArgumentException if the chain is null or empty
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
	if (chain == null || chain.length == 0) {
	    throw new IllegalArgumentException("empty server certificate chain");
	}
    }

    public X509Certificate[] getAcceptedIssuers() {
	return new X509Certificate[0];
    }
}
