/*
 * Dispatches links to interceptors matched by string prefix and keeps the callbacks of pending
 * links until they are answered. sendScheme stores the caller's callback under a random UUID,
 * walks the static interceptor list longest prefix first, and stops at the first interceptor that
 * returns true; if none does, the callback is answered with code 0 and no data. Answers come back
 * through handleCallback, which removes the entry before running it. sendBackData and
 * appendCallbackParams build the callbackId and backScheme query pair used to answer a link later.
 */
package com.obdetro.react.modules.scheme;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * scheme 分发：按前缀从长到短匹配拦截器处理 scheme，并管理 scheme 的回调。
 * 带有 callbackId 和 backScheme 两个参数的 scheme 可以通过 backScheme 回传结果，回调只执行一次。
 */

public class SchemeManager {
    public static final String TAG = "SchemeManager";
    public static final String CALLBACK_ID_KEY = "callbackId";
    public static final String BACK_SCHEME_KEY = "backScheme";
    public static final String CODE_KEY = "code";
    public static final String SCHEME_GARRONIX = "garronix";
    public static final String SCHEME_SEPARATOR = "://";
    public static final String RNX_PREFIX = "rnx-";
    public static final String BACK_DATA_CALLBACK_URL = SCHEME_SEPARATOR + "backData/callback";
    public static final String NATIVE_URL = SCHEME_GARRONIX + SCHEME_SEPARATOR + "native";

    private static volatile SchemeManager instance;
    /**
     * Static and re-sorted by prefix length, longest first, after every addInterceptor call.
     */
    private static List<Pair<String, SchemeInterceptor>> interceptors = new ArrayList<>(); // 每个元素是个(scheme, interceptor)对
    /**
     * Pending callbacks keyed by the UUID made in sendScheme; package-visible, and
     * SchemeInternalInterceptor removes entries directly when it rewrites a react/ link.
     */
    Map<String, SchemeCallback> callbacks = new HashMap<>();

    private SchemeManager() {
    }

    public static SchemeManager getInstance() {
        if (instance == null) {
            synchronized (SchemeManager.class) {
                if (instance == null) {
                    instance = new SchemeManager();
                    // The built-in interceptors are registered when the singleton is first
                    // created.
                    new SchemeInternalInterceptor().registerInterceptors();
                }
            }
        }
        return instance;
    }


    /**
     * @param scheme      逗号分隔的scheme前缀, eg.: https://a.example, http://b.example/path/
     * @param interceptor
     */
    public static void addInterceptor(String scheme, SchemeInterceptor interceptor) {
        // Example: "garronix, rnx-" yields the two prefixes garronix and rnx-, each paired with
        // the same interceptor.
        List<String> schemes = splitTrimmed(scheme, ",");
        if (schemes.isEmpty()) {
            return;
        }
        Logger.info(TAG, String.format("addInterceptor(%s, %s)", scheme, interceptor));

        for (String schemeOne : schemes) {
            interceptors.add(new Pair<>(schemeOne, interceptor));
        }
        // Collections.sort is stable, so prefixes of equal length keep registration order; longer
        // prefixes come first, so a specific route wins over a shorter prefix of the same link.
        Collections.sort(interceptors, new Comparator<Pair<String, SchemeInterceptor>>() {
            @Override
            public int compare(Pair<String, SchemeInterceptor> o1, Pair<String, SchemeInterceptor> o2) {
                return comparePairs(o1, o2);
            }

            public int comparePairs(Pair<String, SchemeInterceptor> p1, Pair<String, SchemeInterceptor> p2) {
                return p2.first.length() - p1.first.length();
            }
        });
    }

    private static List<String> splitTrimmed(String str, String sep) {
        List<String> result;
        if (TextUtils.isEmpty(str)) {
            result = Collections.emptyList();
        } else {
            // String.split drops trailing empty items, so "a,b," gives a and b, but a leading
            // comma keeps an empty item, and an empty prefix matches every link through
            // startsWith.
            String[] items = str.split(sep);
            result = new ArrayList<>(items.length);
            for (String s : items) {
                result.add(s.trim());
            }
        }
        return result;
    }

    public void sendScheme(String scheme, @Nullable SchemeCallback callback) {
        Logger.info(TAG, "sendScheme: " + scheme);
        // Empty or unparseable input answers the callback directly, before it is stored, with code
        // 0 and no data.
        if (TextUtils.isEmpty(scheme)) {
            invokeCallback(callback, 0, null);
            return;
        }
        Uri uri = Uri.parse(scheme);
        if (uri == null) {
            Logger.e(TAG, "Illegal scheme format: " + scheme);
            invokeCallback(callback, 0, null);
            return;
        }

        // An id is always generated, but interceptors receive null instead when there is no
        // callback, which tells them no result is expected.
        String callbackId = UUID.randomUUID().toString();
        if (null != callback) {
            Logger.info(TAG, String.format("Add scheme %s, CallbackId=%s ,CurrentSchemeNum=%s", scheme, callbackId, callbacks.size()));
            callbacks.put(callbackId, callback);
        }

        for (Pair<String, SchemeInterceptor> it : interceptors) {
            // The * entry matches any link, but it is reached only after every longer matching
            // prefix has declined.
            if (scheme.startsWith(it.first) || "*".equals(it.first)) {
                if (it.second.intercept(uri, callback == null ? null : callbackId)) {
                    return;
                }
            }
        }
        // no interceptor took the scheme: its callback is answered without data
        invokeCallback(callbacks.remove(callbackId), 0, null);
    }

    // 通过backScheme把结果回传给发起scheme的一方
    public void sendBackData(int code, JSONObject data, String callbackLink) {
        if (isBackDataUrl(callbackLink)) {
            Uri uri = Uri.parse(callbackLink);
            if (null != uri) {
                String backProject = RNX_PREFIX + uri.getQueryParameter(SchemeManager.BACK_SCHEME_KEY);
                String backScheme = backProject + SchemeManager.BACK_DATA_CALLBACK_URL
                        + "?" + SchemeManager.CODE_KEY + "=" + code + "&" + SchemeManager.CALLBACK_ID_KEY
                        + "=" + Uri.encode(uri.getQueryParameter(SchemeManager.CALLBACK_ID_KEY)) + "&" + "data" + "="
                        + ((data != null) ? Uri.encode(data.toString()) : "");
                // Dispatched without a callback, so no answer to this reply is awaited.
                sendScheme(backScheme, null);
            }
        }
    }

    public boolean isBackDataUrl(String link) {
        boolean backDataValid = false;
        if (!TextUtils.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            if (null != uri) {
                String callBackId = uri.getQueryParameter(SchemeManager.CALLBACK_ID_KEY);
                String backScheme = uri.getQueryParameter(SchemeManager.BACK_SCHEME_KEY);
                if (!TextUtils.isEmpty(callBackId) && !TextUtils.isEmpty(backScheme)) {
                    backDataValid = true;
                }
            }
        }
        return backDataValid;
    }

    private void invokeCallback(SchemeCallback callback, int code, JSONObject data) {
        if (null != callback) {
            callback.onResult(code, data);
        }
    }

    public boolean handleCallback(String callbackId, int code, JSONObject data) {
        boolean success = false;
        // Removing before running means a second call with the same id finds nothing and returns
        // false.
        SchemeCallback callback = callbacks.remove(callbackId);
        if (null == callback) {
            Logger.info(TAG, String.format("Cannot find callback for callbackId %s, code=%s, data=%s", callbackId, code, (data != null) ? data.toString() : "null"));
        } else {
            Logger.info(TAG, String.format("Callback for callbackId %s, code=%s, data=%s", callbackId, code, (data != null) ? data.toString() : "null"));
            callback.onResult(code, data);
            success = true;

        }
        return success;
    }


    public interface SchemeCallback {
        void onResult(int code, JSONObject data);
    }

    /**
     * 拦截器。
     * <p>
     *     需要callback的，请在处理完成时调用finishCallback。
     */
    public abstract static class SchemeInterceptor {
        /**
         * 拦截scheme, 发送到js或者直接打开。
         * @param uri      解析后的scheme
         * @param callbackId 如果为null, 则不需要回调
         * @return true - 已经拦截，不再捕获。 false - 未处理，继续捕获
         */
        public abstract boolean intercept(Uri uri, String callbackId);

        /**
         * 转发回调结果到发起scheme的一方
         * @return true - SchemeCallback被执行了。
         *         false - SchemeCallback未执行，可能已经被别人或自己执行过了
         */
        public boolean finishCallback(String callbackId, int code, JSONObject data) {
            return SchemeManager.getInstance().handleCallback(callbackId, code, data);
        }
    }

    public static Uri appendCallbackParams(Uri uri, String callbackId, String backScheme) {
        String backurl = String.format("callbackId=%s&backScheme=%s", callbackId, backScheme);
        String uriStr = uri.toString();
        uriStr += (uriStr.indexOf("?") < 0) ? "?" : "&";
        uriStr += backurl;
        return Uri.parse(uriStr);
    }
}
