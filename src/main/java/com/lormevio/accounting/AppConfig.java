package com.lormevio.accounting;

/**
 * Build flags of the app.
 */
public class AppConfig {

    public static final boolean DEBUG = false;

    public static final String CHANNEL = "jzrj";

    public static final boolean SKIP_INTRO = false;

    public static final boolean ONLY_ALIPAY = false;

    public static final boolean hideDadashang = false;

    public static final boolean useShareDialog = true;

    public static final boolean SHARE_DIALOG_ENABLED = true;

    public static final boolean HIDE_SHARE = false;

    public static final boolean shareWithSdk = false;

    public static final boolean useSystemShare = false;

    public static final boolean thirdPartyEnabled = false;

    public static final boolean hideBindIcons = false;

    public static final int PATCH_DOWNLOAD_MODE = 0;
}
