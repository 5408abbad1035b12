/*
 * Reports whether the user allows this app's notifications, using the support-library compat check
 * on the application context.
 */
package com.lormevio.accounting.util;

import android.support.v4.app.NotificationManagerCompat;

import com.lormevio.accounting.jz.JZApp;

public class NotificationChecker {

    //检查通知是否打开
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(JZApp.getAppContext()).areNotificationsEnabled();
    }
}
