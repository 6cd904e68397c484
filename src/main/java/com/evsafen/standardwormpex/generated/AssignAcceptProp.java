package com.evsafen.standardwormpex.generated;

import com.obdetro.react.init.ReactInitializer;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.config.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.CrashInitializer;
import com.evsafen.sdk.annotation.Generated;
import com.evsafen.sdk.update.UpdateInitHelper;

/**
 * 该文件为代码生成的，请勿打开编辑 Not to open the editor for file was generated Code 该文件为代码生成的，请勿打开编辑 Not to open the editor for file
 * was generated Code
 */
@Generated
public class AssignAcceptProp {

    public static void assign() {
        GlobalEnvInitHelper.variantName = "release";
        GlobalEnvInitHelper.pid = "80110";
        GlobalEnvInitHelper.vid = "8010003";
        CrashInitializer.nativeCrashEnabled = true;
        CrashInitializer.versionName = "1.0.3";
        CrashInitializer.versionCode = "3";
        CrashInitializer.encodedValue = "eHJ+a20nODo7MjoyOD4nOz87Pzo6J2Z/JHtjZA==";
        ConfigCenterInitHelper.repeatRequestTime = 0;
        ReactInitializer.mainProjectId = "tms-driver-app";
        ReactInitializer.keepScreenOn       = false    ;
        ReactInitializer.betaJsBranch       = "master" ;
        ReactInitializer.defaultJsLoadMode  = "beta"   ;
        ReactInitializer.scheme             = ""       ;
        ReactInitializer.backgroundTimerEnable     = false    ;
        ReactInitializer.v8EngineEnable = false    ;
        SdkInitHelper.trafficControlEnabled     = false ;
        SdkInitHelper.clientAuthEnabled     = true ;
        SdkInitHelper.logStrategy           = "Default" ;
        SdkInitHelper.jsUeLogEnabled        = true ;
        SdkInitHelper.ueLogSendInterval     = 10000 ;
        SdkInitHelper.networkWmonitorLogEnabled =false ;
        SdkInitHelper.networkDetailLogEnabled   =false ;
        SdkInitHelper.crType     = "SIZE" ;
        SdkInitHelper.crDirSize     = (int)(2.0f * 1024 * 1024) ;
        ResWizardInitHelper.resourceWizardUpdate = true;
        UpdateInitHelper.enabled = false;

    }
}
