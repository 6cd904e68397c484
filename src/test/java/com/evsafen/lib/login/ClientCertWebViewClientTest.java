/*
 * Robolectric test that checks that ClientCertWebViewClient answers a client certificate request
 * with the key and chain from the store that CrashHandler.getKeyStore returns. The shadow swaps
 * that static method for one returning a store the test builds from the client.p12 resource. That
 * store holds one key entry and one certificate-only entry, so the client has to pick the alias
 * that carries a key. The arguments passed to proceed are captured and compared with the loaded
 * key and the first certificate of the chain.
 */
package com.evsafen.lib.login;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.ClientCertRequest;

import com.evsafen.sdk.errors.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The sign-in page's client certificate comes from the app key store (here a test one in place of
 * the native store).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ClientCertWebViewClientTest.ShadowCrashHandler.class,
        instrumentedPackages = "com.evsafen.sdk.errors")
public class ClientCertWebViewClientTest {

    /** The key store the native library would hand over. */
    @Implements(CrashHandler.class)
    public static class ShadowCrashHandler {
        /**
         * Static, so it must be set before the client runs, and it keeps its value across tests in
         * this class.
         */
        static KeyStore keyStore;

        @Implementation
        protected static KeyStore getKeyStore() {
            return keyStore;
        }
    }

    @Test
    public void answersWithTheKeyEntryWhenALaterAliasHasNoKey() throws Exception {
        KeyStore file = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("client.p12")) {
            file.load(in, "changeit".toCharArray());
        }
        PrivateKey key = (PrivateKey) file.getKey("client", "changeit".toCharArray());
        Certificate[] chain = file.getCertificateChain("client");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store instead of reading one.
        store.load(null, null);
        // The key is stored under an empty password, unlike the changeit password of the resource
        // file.
        store.setKeyEntry("client", key, "".toCharArray(), chain);
        // The certificate-only alias that the test name refers to; it has no private key.
        store.setCertificateEntry("server-ca", chain[0]);
        ShadowCrashHandler.keyStore = store;

        // An array, because the anonymous request below can only write to captured state through a
        // final reference.
        final Object[] answer = new Object[2];
        new ClientCertWebViewClient().onReceivedClientCertRequest(null, new ClientCertRequest() {
            @Override
            public void proceed(PrivateKey privateKey, X509Certificate[] certificates) {
                answer[0] = privateKey;
                answer[1] = certificates;
            }

            @Override
            public String[] getKeyTypes() {
                return null;
            }

            @Override
            public Principal[] getPrincipals() {
                return null;
            }

            @Override
            public String getHost() {
                return "sso.example";
            }

            @Override
            public int getPort() {
                return 443;
            }

            @Override
            public void ignore() {
            }

            @Override
            public void cancel() {
            }
        });
        // answer stays null when proceed is never called, so both assertions fail in that case.
        assertEquals(key, answer[0]);
        assertEquals(chain[0], ((X509Certificate[]) answer[1])[0]);
    }
}
