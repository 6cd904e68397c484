/*
 * Hands out sequential int ids starting at 1 for texts and maps them back. lookup of an id that
 * was never registered gives null.
 */
package com.evsafen.sdk.bus;

import android.util.SparseArray;

public class StringRegistry {

    private static int nextId = 1;
    private static SparseArray<String> strings = new SparseArray<>();

    public static synchronized int register(String string) {
        int id = nextId++;
        strings.put(id, string);
        return id;
    }

    public static synchronized String lookup(int id) {
        return strings.get(id);
    }
}
