/*
 * Builds a TLS socket factory that presents the client key from CrashHandler's key store and
 * checks servers against the platform's default trusted roots. createSocketFactory first loads
 * that key store into a key manager factory. It then pairs those key managers with the single X509
 * trust manager from getTrustManager in a TLS SSLContext. Any failure in either step reaches the
 * caller as a KeyManagementException.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.errors.CrashHandler;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS with the app's client certificate (from the native key store of CrashHandler) and the
 * platform's trusted roots. OkHttp needs both the socket factory and its trust manager.
 */
public class ClientCertificateFactory {

    public static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is caught by name. A
            // native store that cannot be reached thus becomes the checked exception below rather
            // than escaping uncaught.
            kmf.init(CrashHandler.getKeyStore(), new char[0]);
        } catch (Exception | UnsatisfiedLinkError e) {
            throw new KeyManagementException("client key store unavailable", e);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default. getTrustManager builds a new
        // factory on each call, so the trust manager used here is a separate instance from one a
        // caller fetches for OkHttp.
        context.init(kmf.getKeyManagers(), new TrustManager[]{getTrustManager()}, null);
        return context.getSocketFactory();
    }

    /**
     * The platform's default X509 trust manager.
     */
    public static X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            // The first X509 manager found is returned; if there is none, the loop ends and the
            // exception below is thrown.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        throw new KeyManagementException("no X509 trust manager");
    }
}
