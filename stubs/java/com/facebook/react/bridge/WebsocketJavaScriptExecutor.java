// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The connection to the remote JavaScript debugger (the dev server's debugger proxy).
 */
public class WebsocketJavaScriptExecutor implements JavaJSExecutor {

    public interface JSExecutorConnectCallback {
        void onSuccess();

        void onFailure(Throwable cause);
    }

    /**
     * Opens the WebSocket; the callback hears whether it opened.
     */
    public void connect(String url, final JSExecutorConnectCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
        client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            private boolean mOpened;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mOpened = true;
                callback.onSuccess();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!mOpened) {
                    callback.onFailure(t);
                }
            }
        });
    }
}
