/*
 * Stand-in for the application server admin API class of the same name: an in-memory
 * domain built by client.AppserverConnectionSource; only the members the console calls.
 */
package com.sun.appserv.management.client;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of a trust store file. With prompting on, a server certificate the
 * store does not trust is shown and accepted only if the user answers "y" on the console.
 */
public class TrustStoreTrustManager implements X509TrustManager {
    private final File file;
    private final char[] password;
    private boolean prompt;
    private X509TrustManager delegate;

    public TrustStoreTrustManager(File file, char[] password) {
        this.file = file;
        this.password = password;
    }

    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }

    private synchronized X509TrustManager delegate() throws CertificateException {
        if (delegate == null) {
            try (FileInputStream in = new FileInputStream(file)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(in, password);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        delegate = (X509TrustManager) tm;
                    }
                }
            } catch (Exception e) {
                throw new CertificateException("cannot load trust store " + file, e);
            }
        }
        return delegate;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegate().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            delegate().checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            Console c = System.console();
            if (!prompt || c == null || !c.readLine("%s%nTrust this certificate? [y/N] ",
                    chain[0].getSubjectX500Principal()).trim().equalsIgnoreCase("y")) {
                throw e;
            }
        }
    }

    /** loads the store, so an unreadable store or wrong password shows here */
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return delegate().getAcceptedIssuers();
        } catch (CertificateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
