/*
 * Wraps a JSON log payload from JavaScript as a queued log entry. Its process step parses the
 * payload and lets UELogger add native fields. It then attaches a package_info object, built from
 * the React context's project id and the ResWizard package version, saves the result through
 * UELogHelper and writes a line to the local Logger. The React context passed at construction is
 * kept only to read the project id during process.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactContext;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.info.UELogHelper;
import com.evsafen.sdk.tool.LogEntry;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class LogTaskInfo extends LogEntry {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String json;
    public ReactContext reactContext;

    public LogTaskInfo(long timestamp, String type, String tag, String msg, String json, ReactContext ctx) {
        super(timestamp, type, tag, msg);
        this.json = json;
        reactContext = ctx;
    }

    /**
     * Same as the other constructor, but also passes flags through to LogEntry.
     */
    public LogTaskInfo(long timestamp, String type, String tag, String msg, String json, ReactContext ctx, int flags) {
        super(timestamp, type, tag, msg, flags);
        this.json = json;
        reactContext = ctx;
    }

    @Override
    public void process() {
        try {
            // A null payload makes process do nothing; any exception, such as unparsable JSON, is
            // caught below and only logged.
            if (json != null) {

                JSONObject jsonObject = new JSONObject(json);
                JSONObject logObject = UELogger.getInstance(AppContextHolder.getApplication()).addNativeFields(jsonObject);
                JSONObject pkgInfo = new JSONObject();
                String projectID = reactContext.getProjectID();
                pkgInfo.put("project_id", projectID);
                // Packages are looked up under the project id plus the _android suffix, so project
                // demo reads package demo_android; with no package found, package_info holds only
                // project_id.
                Package pkg = ResWizard.getInstance().getPackage(projectID + "_android");
                if (pkg != null) {
                    pkgInfo.put("version", pkg.version);
                }

                logObject.put("package_info", pkgInfo);
                UELogHelper.getInstance(AppContextHolder.getApplication()).saveLog(logObject);
                StringBuilder builder = new StringBuilder();
                // The local log line is headed by the app package name and the entry's tag, and
                // its body is the timestamp followed by the raw JSON, not the enriched object.
                builder.append("pkg: ").append(AppContextHolder.getApplication().getPackageName()).append(" \\ ").append(getTag());
                Logger.write(builder.toString(), timestamp + " " + json);
            }
        } catch (Exception e) {
            Logger.e("RNLogTaskInfo", "Exception" + e.getMessage());
        }
    }
}
