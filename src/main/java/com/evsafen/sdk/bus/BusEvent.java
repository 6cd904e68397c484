/*
 * Carries an integer code and a payload through the bus. The one-argument constructor uses the
 * shared EMPTY object instead of null, and toString prints the text registered for the code.
 */
package com.evsafen.sdk.bus;

public class BusEvent {

    public final int code;

    public final Object value;

    public static final Object EMPTY = new Object();

    public BusEvent(int code) {
        this.code = code;
        this.value = EMPTY;
    }

    public BusEvent(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String toString() {
        return "t:" + StringRegistry.lookup(code) + "\td:" + value;
    }
}
