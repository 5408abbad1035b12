/*
 * Fixed build metadata held in public static fields; the patch check sends the version name,
 * commit id and display name with its request.
 */
package com.lormevio.accounting.tinker.app;

public class BaseBuildInfo {

    public static String tinkerNotice = "I won't change with tinker patch!";

    public static String gitCommitId = "3cb7379";

    public static String packageName = "com.jz.rj";

    public static String buildType = "release";

    public static String appDisplayName = "记账软件";

    public static int versionCode = 58;

    public static String versionName = "2.6.2";
}
