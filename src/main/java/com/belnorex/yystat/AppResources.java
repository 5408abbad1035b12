/*
 * Holds integer resource IDs, here one app name string constant.
 */
package com.belnorex.yystat;

public final class AppResources {
    public static final class StringResources {
        public static final int app_name = 2131296345;
    }
}
