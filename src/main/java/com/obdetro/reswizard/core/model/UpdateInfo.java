/*
 * Jackson model of an update response, holding a status, a message and a Data object that ignores
 * unknown fields.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.update.NewAppInfo;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {

    public int status;
    public String msg;
    public Data data;

    /**
     * Carries the app update info and the list of package updates, each parsed into a Package.
     */
    public static class Data {

        public NewAppInfo appUpdateInfo;
        public List<Package> packageUpdateInfo;

    }
}
