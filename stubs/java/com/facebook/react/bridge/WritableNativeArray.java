// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * The array Arguments.createArray() returns, backed by a list.
 */
public class WritableNativeArray implements WritableArray {

    final ArrayList<Object> mList = new ArrayList<>();

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mList.get(index);
    }

    @Override
    public void pushString(String value) {
        mList.add(value);
    }

    @Override
    public void pushMap(WritableMap value) {
        mList.add(value);
    }

    /**
     * A deep copy: nested maps become HashMaps and nested arrays ArrayLists.
     */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : mList) {
            out.add(ReadableNativeMap.toJava(value));
        }
        return out;
    }

    @Override
    public String toString() {
        return mList.toString();
    }
}
