package com.obdetro.react.activityfork;

import com.facebook.react.ReactActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chooses the activity that a project's screens run in (the splash forks to it), and finds the
 * project of such an activity again. Every project runs in ReactActivity unless one is set.
 */
public class ActivityForkManager {
    private static final ActivityForkManager INSTANCE = new ActivityForkManager();

    private final Map<String, Class> activityClasses = new LinkedHashMap<>();

    public static ActivityForkManager getInstance() {
        return INSTANCE;
    }

    public synchronized Class getActivityClass(String projectId) {
        Class activityClass = activityClasses.get(projectId);
        if (activityClass == null) {
            activityClass = ReactActivity.class;
            activityClasses.put(projectId, activityClass);
        }
        return activityClass;
    }

    /**
     * The first project forked to {@code activityClass}, or "" when none was.
     */
    public synchronized String getProjectId(Class activityClass) {
        for (Map.Entry<String, Class> entry : activityClasses.entrySet()) {
            if (entry.getValue() == activityClass) {
                return entry.getKey();
            }
        }
        return "";
    }
}
