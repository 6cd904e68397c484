/*
 * Mutable static defaults for the developer tools (project, bundle mode, entry, version, port,
 * channel, debug switches and start environment); none is final, so code anywhere can change them
 * at run time.
 */
package com.obdetro.react.devsupport;

public class DevConfig {

    public static String defaultProjectName = "rnxDemo";

    public static String defaultBundleMode = "naive";

    public static String defaultEntryName = "index";

    public static String defaultVersion = "10.1.2";

    public static String defaultPort = "8081";

    public static String defaultChannel = "beta";

    public static boolean useCustomDebugServer = false;

    public static boolean enableRedBox = true;

    public static boolean forceOfflineBundle = false;

    public static InitEnvironment environment = InitEnvironment.RELEASE;
}
