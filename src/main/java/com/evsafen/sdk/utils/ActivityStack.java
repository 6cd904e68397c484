package com.evsafen.sdk.utils;

import android.app.Activity;

import java.util.List;

/**
 * The view-controller stack as React code sees it: the records of ActivityHolder, bottom to top.
 */
public class ActivityStack {

    public static class Entry extends ActivityHolder.ActivityRecord {
        Entry(int id, Activity activity) {
            super(id, activity);
        }
    }

    public static List<Entry> getEntries() {
        return ActivityHolder.getEntries();
    }

    public static Entry getEntry(Activity activity) {
        return ActivityHolder.getEntry(activity);
    }

    /**
     * The id of the top entry, -1 when there is none.
     */
    public static int getVcTag() {
        List<Entry> entries = getEntries();
        return entries.isEmpty() ? -1 : entries.get(entries.size() - 1).id;
    }
}
