package com.evsafen.standardwormpex.generated;

import com.facebook.react.shell.MainReactPackage;
import com.obdetro.react.init.ReactPackageRegistration;
import com.obdetro.react.extension.ExtensionPackage;
import com.obdetro.react.modules.qrcode.QrCodeModule;
import com.obdetro.react.modules.qrcode.QrCodeViewManager;
import com.obdetro.react.modules.updater.UpdaterPackage;
import com.garronix.react.modules.videoplayer.VideoPlayerPackage;
import com.evsafen.lib.login.modules.LoginModule;
import com.evsafen.sdk.annotation.Generated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 该文件为代码生成的，请勿打开编辑
 * Not to open the editor for file was generated Code
 * 该文件为代码生成的，请勿打开编辑
 * Not to open the editor for file was generated Code
 * 
 */
@Generated
public class ProvideClass {

	private static HashMap map = null;

	public static List getProvideList(Class object) {
		if(map == null) {
			map = new HashMap(1);
			List pl = new ArrayList(7);
			pl.add(LoginModule.class);
			pl.add(QrCodeModule.class);
			pl.add(QrCodeViewManager.class);
			pl.add(VideoPlayerPackage.class);
			pl.add(MainReactPackage.class);
			pl.add(UpdaterPackage.class);
			pl.add(ExtensionPackage.class);
			map.put(ReactPackageRegistration.class, pl);
		}
		return (List)map.get(object);
	}
}
