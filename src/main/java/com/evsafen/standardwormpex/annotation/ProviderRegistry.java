package com.evsafen.standardwormpex.annotation;

import com.evsafen.standardwormpex.generated.ProvideClass;
import com.evsafen.standardwormpex.generated.ProvideMethod;

import java.util.List;

/**
 * Reads the generated provider tables; each getter returns null for a key with no entries.
 */
public final class ProviderRegistry {

    private ProviderRegistry() { }

    /** The methods annotated with {@code key}, in their generated order. */
    public static List<MethodProvider> getProvideList(Class<?> key) {
        return ProvideMethod.getProvideList(key);
    }

    /** The classes registered under the service annotation {@code key}. */
    public static List<Class> getProviders(Class<?> key) {
        return ProvideClass.getProvideList(key);
    }
}
