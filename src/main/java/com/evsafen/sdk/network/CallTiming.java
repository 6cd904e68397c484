/*
 * Records how long each phase of an OkHttp call takes. FACTORY makes one CallTiming per call,
 * stores it in the shared weak map under the call's Request object, and returns a listener whose
 * callbacks fill it in as OkHttp reports each phase. of(request) reads it back by that same
 * Request. Each duration is its end event's clock reading minus the matching start field.
 */
package com.evsafen.sdk.network;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Phase timings of one call (elapsedRealtime ms), recorded by the EventListener FACTORY installed
 * on the client and looked up by the call's request, for NetworkLogInterceptor. Unrecorded
 * phases stay 0.
 */
public class CallTiming {

    /**
     * Weak keys let an entry go once its Request is no longer reachable. WeakHashMap is not
     * thread-safe, so each access locks the map itself.
     */
    private static final Map<Request, CallTiming> timings = new WeakHashMap<>();

    public long queueWaitingStartTime;
    public long queueWaitingDuration;
    public long dnsLookupStartTime;
    public long dnsLookupDuration;
    public long socketConnectStartTime;
    public long socketConnectDuration;
    public long sslConnectStartTime;
    public long sslConnectDuration;
    public long socketWriteStartTime;
    public long socketWriteDuration;
    public long readHeaderStartTime;
    public long readHeaderDuration;

    /**
     * The timings of the call of this request; empty ones when it was not recorded.
     */
    public static CallTiming of(Request request) {
        synchronized (timings) {
            CallTiming timing = timings.get(request);
            // A call made on a client without FACTORY, or looked up with a different Request
            // instance, gets all-zero timings rather than null.
            return timing != null ? timing : new CallTiming();
        }
    }

    public static final EventListener.Factory FACTORY = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            // A fresh record per call, so concurrent calls never share fields.
            final CallTiming t = new CallTiming();
            synchronized (timings) {
                timings.put(call.request(), t);
            }
            return new EventListener() {
                @Override
                public void callStart(Call call) {
                    t.queueWaitingStartTime = now();
                }

                @Override
                public void dnsStart(Call call, String domainName) {
                    // Queue wait ends at DNS start, e.g. callStart at 1000 and dnsStart at 1012
                    // give 12. A call on a pooled connection does no DNS lookup, so its queue wait
                    // stays 0.
                    t.queueWaitingDuration = now() - t.queueWaitingStartTime;
                    t.dnsLookupStartTime = now();
                }

                @Override
                public void dnsEnd(Call call, String domainName, List<InetAddress> list) {
                    t.dnsLookupDuration = now() - t.dnsLookupStartTime;
                }

                @Override
                public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                    t.socketConnectStartTime = now();
                }

                @Override
                public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
                    // For HTTPS, the TLS handshake runs between connectStart and connectEnd, so
                    // this duration includes sslConnectDuration.
                    t.socketConnectDuration = now() - t.socketConnectStartTime;
                }

                @Override
                public void secureConnectStart(Call call) {
                    t.sslConnectStartTime = now();
                }

                @Override
                public void secureConnectEnd(Call call, Handshake handshake) {
                    t.sslConnectDuration = now() - t.sslConnectStartTime;
                }

                @Override
                public void requestHeadersStart(Call call) {
                    t.socketWriteStartTime = now();
                }

                @Override
                public void requestHeadersEnd(Call call, Request request) {
                    // Covers the request headers only; writing the body is not timed.
                    t.socketWriteDuration = now() - t.socketWriteStartTime;
                }

                @Override
                public void responseHeadersStart(Call call) {
                    t.readHeaderStartTime = now();
                }

                @Override
                public void responseHeadersEnd(Call call, Response response) {
                    t.readHeaderDuration = now() - t.readHeaderStartTime;
                }
            };
        }
    };

    /**
     * elapsedRealtime is monotonic, so a wall-clock change mid-call cannot make a duration
     * negative.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
