/*
 * Supplies a client certificate for mutual TLS inside a WebView and refuses any page whose server
 * certificate raises an SSL error. The constructor runs loadClientCertificate once. That fills
 * clientKey and clientCertChain from the key store returned by CrashHandler.getKeyStore(). Every
 * later client-certificate request reuses those two fields unchanged.
 */
package com.evsafen.lib.login;

import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Desc  : 支持HTTPS的WebViewClient,支持双向认证
 */
public class ClientCertWebViewClient extends WebViewClient {
  private static final String TAG = ClientCertWebViewClient.class.getSimpleName();

  /**
   * Both fields stay null when no alias holds a private key or when loading fails before they are
   * set.
   */
  private PrivateKey clientKey = null;
  private X509Certificate[] clientCertChain = null;

  public ClientCertWebViewClient() {
    loadClientCertificate();
  }

  /**
   * The callback and ClientCertRequest exist only from Lollipop, so older systems never call this
   * method.
   */
  @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    // Every request gets the same key and chain, whichever host asks for them.
    request.proceed(clientKey, clientCertChain);
    Logger.debug(TAG, "onReceivedClientCertRequest url:" + request.toString());
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    handler.cancel(); // Reject connections with invalid server certificates
    Logger.debug(TAG, "onReceivedSslError url:" + error.toString());
  }

  /**
   * Loads the client private key and its certificate chain from the app key store.
   */
  private void loadClientCertificate() {
    try {
      // The first alias that has a private key gives clientKey and clientCertChain.
      KeyStore ks = CrashHandler.getKeyStore();
      Enumeration<String> aliases = ks.aliases();
      while (clientKey == null && aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        // KeyStore.getKey returns null for an entry without a key, so the loop moves on to the
        // next alias.
        clientKey = (PrivateKey) ks.getKey(alias, "".toCharArray());
        if (clientKey != null) {
          Certificate[] certificates = ks.getCertificateChain(alias);
          // The chain is cast element by element because proceed takes X509Certificate[]. A
          // non-X.509 entry throws ClassCastException, which the last catch handles.
          clientCertChain = new X509Certificate[certificates.length];
          for (int i = 0; i < clientCertChain.length; i++) {
            clientCertChain[i] = (X509Certificate) certificates[i];
          }
        }
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
