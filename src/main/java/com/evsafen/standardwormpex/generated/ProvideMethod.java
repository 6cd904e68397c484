package com.evsafen.standardwormpex.generated;

import com.obdetro.debugbutton.DebugButtonInitializer;
import com.obdetro.react.extension.ExtensionInitializer;
import com.obdetro.react.init.ReactInitializer;
import com.obdetro.react.modules.qrcode.QrCodeInitializer;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.GpsSdkInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.config.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.CrashInitializer;
import com.evsafen.sdk.annotation.Generated;
import com.evsafen.sdk.info.SdkInitializer;
import com.evsafen.sdk.info.ServerTimeInit;
import com.evsafen.sdk.update.UpdateInitHelper;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.NetworkInitHelper;
import com.evsafen.standardwormpex.annotation.MethodProvider;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该文件为代码生成的，请勿打开编辑
 * Not to open the editor for file was generated Code
 * 该文件为代码生成的，请勿打开编辑
 * Not to open the editor for file was generated Code
 * 
 */
@Generated
public class ProvideMethod implements MethodProvider{

	private static Map map = null;
	private int id;

	private ProvideMethod(int id) {
		this.id = id;
	}

	public static List getProvideList(Class object) {
		if(map == null) {
			map = new HashMap(1);
			List pl = new ArrayList(15);
			pl.add(new ProvideMethod(0));
			pl.add(new ProvideMethod(1));
			pl.add(new ProvideMethod(2));
			pl.add(new ProvideMethod(3));
			pl.add(new ProvideMethod(4));
			pl.add(new ProvideMethod(5));
			pl.add(new ProvideMethod(6));
			pl.add(new ProvideMethod(7));
			pl.add(new ProvideMethod(8));
			pl.add(new ProvideMethod(9));
			pl.add(new ProvideMethod(10));
			pl.add(new ProvideMethod(11));
			pl.add(new ProvideMethod(12));
			pl.add(new ProvideMethod(13));
			pl.add(new ProvideMethod(14));
			map.put(ApplicationInit.class, pl);
		}
		return (List)map.get(object);
	}

	@Override
	public Object invoke(Object[] args) {
		switch(id) {
			case 0:
				GlobalEnvInitHelper.initEnvironment((android.app.Application)args[0]);
				break;
			case 1:
				SdkInitHelper.initSdk((android.app.Application)args[0]);
				break;
			case 2:
				AppContextHolder.init((android.app.Application)args[0]);
				break;
			case 3:
				NetworkInitHelper.init((android.app.Application)args[0]);
				break;
			case 4:
				SdkInitializer.init((android.app.Application)args[0]);
				break;
			case 5:
				UpdateInitHelper.init((android.app.Application)args[0]);
				break;
			case 6:
				ResWizardInitHelper.init((android.app.Application)args[0]);
				break;
			case 7:
				DebugButtonInitializer.init((android.app.Application)args[0]);
				break;
			case 8:
				CrashInitializer.init((android.app.Application)args[0]);
				break;
			case 9:
				ConfigCenterInitHelper.initConfigCenter((android.app.Application)args[0]);
				break;
			case 10:
				ServerTimeInit.init((android.app.Application)args[0]);
				break;
			case 11:
				ReactInitializer.initialize((android.app.Application)args[0]);
				break;
			case 12:
				GpsSdkInitHelper.initGpsReporting((android.app.Application)args[0]);
				break;
			case 13:
				ExtensionInitializer.init((android.app.Application)args[0]);
				break;
			case 14:
				QrCodeInitializer.init((android.app.Application)args[0]);
				break;
		}
		return null;
	}
}
