/*
 * Reports connectivity details from the Android connectivity, Wi-Fi and network-interface APIs.
 * The two getNetworkType methods share activeNetworkInfo and mobileGeneration and differ only in
 * returning a label or a number. The subnet, gateway and DNS getters share linkProperties of the
 * active network. The Wi-Fi getters share wifiInfo, and download sends a GET through the shared
 * client from HttpClientHolder. The private lookups catch runtime failures and return null, which
 * the public getters turn into "", 0, null or an empty list.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Connectivity details: the network type, addresses of the active network and the Wi-Fi
 * connection. Every getter answers without throwing when a service or permission is missing.
 */
public class NetworkTypeUtils {

    public static final String WIFI = "WiFi";
    public static final String ETHERNET = "Ethernet";

    /**
     * "" when offline, otherwise "WiFi", "Ethernet", "2G", "3G", "4G" or "Mobile".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Network types not matched below are reported by their system type name.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // A subtype outside the table gives 0, reported as "Mobile" rather than a
                // generation.
                int generation = mobileGeneration(info.getSubtype());
                return generation > 0 ? generation + "G" : "Mobile";
            default:
                return info.getTypeName();
        }
    }

    /**
     * 0 offline, 1 Wi-Fi, 2/3/4 for 2G/3G/4G, -1 for anything else.
     */
    public static int getNetworkType() {
        // Takes the context from AppContextHolder, so it relies on that holder having been set,
        // for example by PrefUtils.init.
        NetworkInfo info = activeNetworkInfo(AppContextHolder.getContext());
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int generation = mobileGeneration(info.getSubtype());
            return generation > 0 ? generation : -1;
        }
        return -1;
    }

    /**
     * Groups radio subtypes into generations 2, 3 and 4; every other subtype, including unknown,
     * gives 0, which callers turn into "Mobile" or -1.
     */
    private static int mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 0;
        }
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        try {
            // A null connectivity service gives null; a runtime failure, such as a missing
            // permission, is caught the same way.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LinkProperties linkProperties(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null service here throws NullPointerException, which the catch below turns into
            // null.
            Network network = cm.getActiveNetwork();
            return network == null ? null : cm.getLinkProperties(network);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static WifiInfo wifiInfo(Context context) {
        try {
            // The Wi-Fi service is taken from the application context rather than the given one.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The Wi-Fi name without quotes, or "" when unknown.
     */
    public static String getSsid(Context context) {
        WifiInfo info = context == null ? null : wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // The unknown-SSID marker the platform reports when the name is hidden is treated like no
        // name.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Quoted names lose every quote: "\"HomeNet\"" becomes HomeNet.
        return ssid.replace("\"", "");
    }

    public static String getBssid(Context context) {
        WifiInfo info = context == null ? null : wifiInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "" : bssid;
    }

    public static int getRssi(Context context) {
        WifiInfo info = context == null ? null : wifiInfo(context);
        // RSSI is in dBm and normally negative, so 0 marks no Wi-Fi information.
        return info == null ? 0 : info.getRssi();
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6, or "".
     */
    public static String getIpAddress(boolean ipv4) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The flag chooses the family: true keeps only Inet4Address, false keeps only
                    // the others, which are IPv6.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) {
                        return formatAddress(address);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing is logged and yields "", so callers never see an
            // exception.
            Logger.error("NetworkTypeUtils", "Cannot list addresses", e);
        }
        return "";
    }

    public static List<InetAddress> getDnsServers(Context context) {
        LinkProperties lp = linkProperties(context);
        // With no active network an empty, new list is returned instead of null.
        return lp == null ? new ArrayList<InetAddress>() : lp.getDnsServers();
    }

    /**
     * The dotted mask of the first IPv4 address of the active network, or "".
     */
    public static String getSubnetMask(Context context) {
        LinkProperties lp = linkProperties(context);
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    // The zero check is needed because Java masks shift counts to five bits, so -1
                    // << 32 would stay -1. Prefix 24 gives -1 << 8, which is 0xFFFFFF00.
                    int mask = la.getPrefixLength() == 0 ? 0 : -1 << (32 - la.getPrefixLength());
                    // Splits the mask into four bytes from the top down: 0xFFFFFF00 becomes
                    // 255.255.255.0.
                    return ((mask >>> 24) & 0xff) + "." + ((mask >>> 16) & 0xff) + "." + ((mask >>> 8) & 0xff) + "." + (mask & 0xff);
                }
            }
        }
        return "";
    }

    public static InetAddress getGateway(Context context) {
        LinkProperties lp = linkProperties(context);
        if (lp != null) {
            for (RouteInfo route : lp.getRoutes()) {
                // Only a default route that names a gateway counts; the first such route is
                // returned.
                if (route.isDefaultRoute() && route.getGateway() != null) {
                    return route.getGateway();
                }
            }
        }
        return null;
    }

    public static String formatAddress(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    public static String formatAddresses(List<InetAddress> addresses) {
        StringBuilder sb = new StringBuilder();
        for (InetAddress address : addresses) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(formatAddress(address));
        }
        return sb.toString();
    }

    public interface DownloadCallback {
        /**
         * The body stream; it is closed once this returns.
         */
        void onSuccess(InputStream inputStream);

        void onFailure();
    }

    /**
     * GETs the URL with the shared client; the callback runs on OkHttp's thread.
     */
    public static void download(String url, final DownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status or a missing body both count as failure.
                    if (response.isSuccessful() && response.body() != null) {
                        callback.onSuccess(response.body().byteStream());
                    } else {
                        callback.onFailure();
                    }
                } finally {
                    // The response is closed right after onSuccess returns, so the stream must be
                    // read fully inside the callback.
                    response.close();
                }
            }
        });
    }
}
