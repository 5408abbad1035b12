package com.lormevio.accounting;

/**
 * Flags of the running build: debug mode, the tinker patch in use, and whether the login gates
 * are skipped.
 */
public class AppConfig2 {

    public static final Boolean DEBUG = Boolean.FALSE;

    public static final String patchId = "0";

    public static final String PATCH_VERSION = "0";

    public static boolean skipLogin = false;
}
