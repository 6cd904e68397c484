package com.evsafen;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app environment. Every getter reads GlobalEnvInitHelper directly, so the answer is right even
 * while other classes' static fields initialise, before initEnvironment has run.
 */
public class GlobalEnv {

    public static final String VARIANT_RELEASE = "release";
    public static final String VARIANT_BETA = "beta";

    private static final Map<String, String> environments = new ConcurrentHashMap<>();

    public static boolean isProduct() {
        return VARIANT_RELEASE.equalsIgnoreCase(GlobalEnvInitHelper.variantName);
    }

    public static boolean isBeta() {
        return VARIANT_BETA.equalsIgnoreCase(GlobalEnvInitHelper.variantName);
    }

    public static String getPid() {
        return GlobalEnvInitHelper.pid;
    }

    public static String getVid() {
        return GlobalEnvInitHelper.vid;
    }

    /**
     * Run-time values such as "UDID"; empty until GlobalEnvInitHelper.initEnvironment.
     */
    public static Map<String, String> getEnvironments() {
        return Collections.unmodifiableMap(environments);
    }

    public static String getEnvironment(String key) {
        return environments.get(key);
    }

    static void putEnvironment(String key, String value) {
        if (key != null && value != null) {
            environments.put(key, value);
        }
    }
}
