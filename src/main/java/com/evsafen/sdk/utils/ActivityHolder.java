package com.evsafen.sdk.utils;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity tracker, fed by ActivityCallbacks: one record per live activity, bottom to top,
 * each with an id that ActivityStack and the view-controller ids share.
 */
public class ActivityHolder {

    private static final List<ActivityStack.Entry> records = new ArrayList<>();
    private static int nextId = 1;
    private static int mainTaskId = -1;

    /**
     * A tracked activity: its id, its class and, while it lives, the activity itself.
     */
    public static class ActivityRecord {
        public final int id;
        public final Class<? extends Activity> activityClass;
        final WeakReference<Activity> activityRef;
        boolean started;

        ActivityRecord(int id, Activity activity) {
            this.id = id;
            this.activityClass = activity.getClass();
            this.activityRef = new WeakReference<>(activity);
        }

        public Activity getActivity() {
            return activityRef.get();
        }
    }

    static synchronized void onCreated(Activity activity) {
        if (mainTaskId == -1) {
            mainTaskId = activity.getTaskId();
        }
        records.add(new ActivityStack.Entry(nextId++, activity));
    }

    static synchronized void onStarted(Activity activity, boolean started) {
        ActivityRecord record = getEntry(activity);
        if (record != null) {
            record.started = started;
        }
    }

    static synchronized void onDestroyed(Activity activity) {
        records.remove(getEntry(activity));
    }

    static synchronized ActivityStack.Entry getEntry(Activity activity) {
        for (ActivityStack.Entry entry : records) {
            if (entry.getActivity() == activity) {
                return entry;
            }
        }
        return null;
    }

    static synchronized List<ActivityStack.Entry> getEntries() {
        return new ArrayList<>(records);
    }

    public static synchronized ActivityRecord getRecord(int id) {
        for (ActivityStack.Entry entry : records) {
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The most recently created live activity, or null.
     */
    public static synchronized Activity getTopActivity() {
        for (int i = records.size() - 1; i >= 0; i--) {
            Activity activity = records.get(i).getActivity();
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }

    /**
     * The top activity, or the Application when there is none.
     */
    public static Context getContext() {
        Activity activity = getTopActivity();
        return activity != null ? activity : AppContextHolder.getContext();
    }

    /**
     * True when the activity runs in the task of the first activity of the process.
     */
    public static synchronized boolean isInMainTask(Activity activity) {
        return mainTaskId == -1 || activity.getTaskId() == mainTaskId;
    }

    /**
     * True when an activity other than the given one is started (visible).
     */
    public static synchronized boolean hasForegroundActivity(Activity self) {
        for (ActivityStack.Entry entry : records) {
            if (entry.started && entry.getActivity() != self) {
                return true;
            }
        }
        return false;
    }
}
