package com.evsafen.soupdate.model;

import com.evsafen.sdk.annotation.Generated;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.utils.AppContextHolder;

import java.io.Serializable;

@Generated
public class SoUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SO_PID = "20001";
    public static final int SO_VID = 8010001;

    /**
     * 应用ID. so:20001
     */
    public String pid;

    /**
     * 应用版本ID.
     */
    public int vid;

    /**
     * 设备ID.
     */
    public String gid;


    public SoUpdateParam(int vid) {
        this.pid = SO_PID;
        this.vid = vid;
        this.gid = GidHelper.getInstance(AppContextHolder.getContext()).getGid();
    }

}
