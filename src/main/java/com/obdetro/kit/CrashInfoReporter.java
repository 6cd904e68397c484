/*
 * Registers one listener with the SDK CrashReporter that tags each crash report with a crash type
 * and, when a JS project can be identified, that project's id and version. Native crashes arrive
 * with a null thread and throwable, JavascriptException marks a JS crash, and anything else is
 * treated as Java. For Java crashes, the project id comes from the active React context. The
 * version is looked up in ResWizard under the project id plus "_android".
 */
package com.obdetro.kit;

import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.JavascriptException;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.errors.CrashReporter;

import java.util.Map;

/**
 * 用于在 Crash 日志中添加崩溃类型以及当前 js 项目的 id 和版本号
 */
public class CrashInfoReporter {

    /**
     * Built eagerly when the class loads, so the private constructor, and with it the listener
     * registration, runs once per class loader.
     */
    static CrashInfoReporter instance = new CrashInfoReporter();

    public static CrashInfoReporter getInstance() {
        return instance;
    }

    private CrashInfoReporter() {
        CrashReporter.getInstance().addListener(createCrashCallback());
    }

    private CrashReporter.CrashListener createCrashCallback() {
        return new CrashReporter.CrashListener() {
            @Override
            public void onCrash(Thread thread, Throwable throwable,
                    Map<String, String> out) {
                //thread和throwable都为null时视为native崩溃
                if (thread == null && throwable == null) {
                    // Native crashes get type "3" and carry no project data.
                    out.put("crashType", "3");
                } else {
                    boolean isJSError = throwable instanceof JavascriptException;
                    // js异常为2, java异常为1
                    out.put("crashType", (isJSError ? 2 : 1) + "");

                    if (isJSError) {
                        JavascriptException exception = (JavascriptException) throwable;
                        // The + "" concatenation writes a null message or stack as the text "null"
                        // rather than a null value.
                        out.put("crashMsg", exception.mMessage + "");
                        out.put("crashStack", exception.mStackTrace + "");
                        // mProjectID is stored as given, while getProjectVersion returns "" for a
                        // null or empty id.
                        out.put("jsProjectId", exception.mProjectID);
                        out.put("jsVid",
                                getProjectVersion(exception.mProjectID));
                    } else {//java异常
                        // A Java crash carries no project id, so the id is taken from the active
                        // React manager's current context, if there is one.
                        ReactInstanceManager instanceManager = ReactInitManager.getInstance().getActiveManager();
                        if (instanceManager != null) {
                            ReactContext context = instanceManager.getCurrentReactContext();
                            if (context != null) {
                                String pId = context.getProjectID();
                                // The keys are added only when the context has a non-empty project
                                // id; otherwise the report has no project fields.
                                if (!TextUtils.isEmpty(pId)) {
                                    out.put("jsProjectId", pId);
                                    out.put("jsVid",
                                            getProjectVersion(pId));
                                }

                            }
                        }
                    }
                }
            }
        };
    }

    private String getProjectVersion(String projectId) {
        // Returns "" for an empty id or an unknown package; for example, id "home" looks up
        // package "home_android" and yields its version as a string.
        String projectVid = "";
        if (!TextUtils.isEmpty(projectId)) {
            com.obdetro.reswizard.core.model.Package pkg = ResWizard.getInstance()
                    .getPackage(projectId + "_android");
            projectVid = pkg == null ? "" : pkg.version + "";
        }

        return projectVid;
    }

}
