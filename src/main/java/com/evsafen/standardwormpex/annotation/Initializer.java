package com.evsafen.standardwormpex.annotation;

import com.evsafen.standardwormpex.generated.AssignAcceptProp;

/**
 * Sets the build-time values of every {@link ConfigEntry} field before the init providers run.
 */
public final class Initializer {

    private Initializer() { }

    public static void init() {
        AssignAcceptProp.assign();
    }
}
