/*
 * Holds helpers for the push layer: manufacturer checks, MD5 and hex strings, notification
 * building and posting, a SharedPreferences store for per-vendor push keys, and tag registration
 * with the com.igexin.sdk PushManager. showNotification is the main path. It turns a PushRecord
 * into an intent and wraps it in a PendingIntent keyed by the record's push id. It then builds a
 * notification on one shared channel and posts it under that same id. The preference helpers share
 * one lazily created SharedPreferences and editor held in static fields.
 */
package com.lormevio.push.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lormevio.accounting.util.Logger2;

import com.lormevio.push.AppPushManager;
import com.lormevio.push.PushTempActivity;
import com.lormevio.push.PushWebActivity;
import com.lormevio.accounting.R;
import com.lormevio.push.data.PushRecord;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Properties;

public class PushUtils {

  public static final String PREFS_NAME = "LormevioPush";

  private static final String XIAOMI = "Xiaomi";
  private static final String HUAWEI = "huawei";

  private static final String MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code";
  private static final String MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";
  private static final String MIUI_STORAGE_PROP = "ro.miui.internal.storage";

  /**
   * 通过检测 MIUI 特有的系统属性判断是否为 MIUI 系统
   *
   * @return true 是 MIUI 系统 false 不是
   */
  public static synchronized boolean isMiui() {
    boolean isMiui = false;
    FileInputStream fis = null;
    try {
      // The comparison is case-insensitive, so "XIAOMI" and "xiaomi" both match. This early return
      // skips the file read, and the finally block then sees fis as null.
      if (Build.MANUFACTURER.toLowerCase().equals(XIAOMI.toLowerCase())) {
        return true;
      }
      Properties properties = new Properties();
      // Reads build.prop from the system root directory. A missing or unreadable file throws, gets
      // logged, and leaves the result false.
      fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
      properties.load(fis);
      // Any one of the three keys being present is enough; their values are never checked.
      isMiui = properties.getProperty(MIUI_VERSION_CODE_PROP, null) != null
          || properties.getProperty(MIUI_VERSION_NAME_PROP, null) != null
          || properties.getProperty(MIUI_STORAGE_PROP, null) != null;
    } catch (Exception e) {
      new Logger2().logError(Log.getStackTraceString(e));
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return isMiui;
  }

  public static synchronized boolean isHuawei(){
    // Case-insensitive, so a manufacturer of "HUAWEI" or "Huawei" both give true.
    return android.os.Build.MANUFACTURER.toLowerCase().equals(HUAWEI.toLowerCase());
  }


  /**
   * Returns the 16-byte digest as 32 hex characters with no separator. MD5 must be present on
   * every Java platform, so the rethrow is not expected to run.
   */
  public static String md5(byte[] src, boolean upperCase) {
    try {
      MessageDigest digestInst = MessageDigest.getInstance("MD5");
      digestInst.reset();
      digestInst.update(src);
      return toHex(digestInst.digest(), "", upperCase);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Masking with 0xFF maps negative bytes to 0..255, and single digits get a leading zero, so each
   * byte gives exactly two characters followed by p. For example, bytes {0x0A, (byte) 0xF3} with p
   * ":" give "0a:f3:", with the separator also after the last byte.
   */
  public static String toHex(byte[] bytes, String p, boolean isUpperCase) {
    StringBuilder sb = new StringBuilder();

    for (byte b : bytes) {
      String hv = Integer.toHexString(b & 0xFF);

      if (isUpperCase) {
        hv = hv.toUpperCase();
      }
      if (hv.length() == 1) {
        sb.append("0");
      }
      sb.append(hv);
      sb.append(p);
    }

    return sb.toString();
  }

  public static boolean hasSmartBar() {
    try {
      // getMethod throws rather than returning null when the method is absent. The result is
      // therefore true exactly when Build declares a public hasSmartBar method, and that method is
      // never called.
      Method method = Build.class.getMethod("hasSmartBar");
      return method != null;
    } catch (final Exception e) {
      // Ignore
    }

    return false;
  }

  // currently always returns null
  public static Uri buildIntentUri(HashMap<String, String> param, String src_pkg) {
    String uriStr = "intent://RequestType/?";

    StringBuilder pkgBuilder = new StringBuilder();
    for (Object item : param.entrySet()) {
      String key = item.toString();
      pkgBuilder.append(key);
      pkgBuilder.append("=");
      pkgBuilder.append(param.get(key));
      pkgBuilder.append("&");
    }
    return null;
  }

  public static Notification buildNotification(Context context, PendingIntent pendingIntentNorm,
                                               String title, String content){
    //Notification manager
    NotificationManager noticicationManagerNorm = (NotificationManager)context.
        getSystemService(
            Context.NOTIFICATION_SERVICE);
    // Every notification uses this one channel id, and the channel is created only when missing.
    // Its name and description therefore come from the first notification's title and content, and
    // later titles leave them unchanged.
    String id = "yy_notify_channel";
    CharSequence name = title;
    String description = content;
    int importance = NotificationManager.IMPORTANCE_HIGH;

    // Channels exist only from API 26. On older versions the builder ignores the id, and
    // setPriority decides how prominent the notification is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (noticicationManagerNorm != null
          && (noticicationManagerNorm.getNotificationChannel(id) == null)) {
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);

        mChannel.enableVibration(true);
        // In Android's pattern format, entries alternate off and on durations in milliseconds,
        // starting with an off period.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        noticicationManagerNorm.createNotificationChannel(mChannel);
      }
    }

    NotificationCompat.BigTextStyle
        bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(description).setBigContentTitle(title);

    return new NotificationCompat.Builder(context, id)
        .setContentTitle(title)
        .setContentText(content)
        .setContentIntent(pendingIntentNorm)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setSmallIcon(R.drawable.logo_jz)
        .setAutoCancel(true)
        .setStyle(bigTextStyle)
        .build();
  }

  public static void showNotification(Context context, PushRecord record){
    if (context == null || record == null){
      return;
    }

    try {
      new Logger2().log("showNotification:" + record.toString());

      // With a listener registered, the record is handed to it first and a tap opens
      // PushTempActivity. Otherwise buildIntent derives the tap target from the record.
      AppPushManager.PushListener listener = AppPushManager.getInstance(context).getListener();
      Intent intent;
      if (null != listener) {
        listener.onReceive(record);
        intent = PushTempActivity.newIntent(context, record);
      } else {
        intent = PushUtils.buildIntent(context, record);
      }

      // The push id is both the request code here and the notification id below. A record with a
      // repeated id therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT swaps in
      // the new intent's extras.
      PendingIntent pendingIntentNorm
          = PendingIntent.getActivity(context, record.getPushid(), intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      //New Notification
      Notification notification = buildNotification(context, pendingIntentNorm, record.getTitle(),
              record.getDesc());
      //messageId(notificationID)
      NotificationManager noticicationManagerNorm = (NotificationManager)context.
              getSystemService(
                      Context.NOTIFICATION_SERVICE);
      noticicationManagerNorm.notify(record.getPushid(), notification);
    } catch (Exception e) {
    }
  }


  public static Intent buildIntent(Context context, PushRecord record)
      throws URISyntaxException {
    Intent intent;
    // Type 0 opens the target url in PushWebActivity. Any other type treats the target as an
    // intent URI, in which every "pkg" is replaced by this app's package name. For example,
    // "package=pkg" becomes "package=" plus the real package name. A malformed URI throws
    // URISyntaxException to the caller.
    if (record.getType() == 0) {
      intent = PushWebActivity.newIntent(context, record.getTitle(), record.getTarget());
    } else {
      String realUri = record.getTarget().trim().replace("pkg", context.getPackageName());
      intent = Intent.parseUri(realUri, 0);
    }
    return intent;
  }

  // prefs -------------
  private static SharedPreferences prefs;
  /**
   * Both fields are set together by initPrefs from the first context passed in, and contexts from
   * later calls are not used to reopen them.
   */
  private static SharedPreferences.Editor prefsEditor;

  public static String getPref(Context context, String key){
    initPrefs(context);
    // A missing key reads as an empty string; getPrefOrDefault lets the caller choose another
    // fallback.
    return prefs.getString(key, "");
  }

  public static String getPrefOrDefault(Context context, String key, String defaultValue){
    initPrefs(context);
    return prefs.getString(key, defaultValue);
  }

  private static void initPrefs(Context context){
    if (prefs == null){
      prefs = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
      prefsEditor = prefs.edit();
    }
  }

  public static void putPref(Context context, String key, String val){
    initPrefs(context);
    prefsEditor.putString(key, val);
    // commit writes synchronously, so the calling thread waits until the value is stored.
    prefsEditor.commit();
  }


  public static void setXiaomiKey(Context context, String key) {
    // Each vendor key is kept under its own fixed name in the LormevioPush preferences.
    putPref(context, "xiaomi_key", key);
  }

  public static String getXiaomiKey(Context context) {
    return getPref(context, "xiaomi_key");
  }

  public static void setGetuiKey(Context context, String key) {
    putPref(context, "getui_key", key);
  }

  public static String getGetuiKey(Context context) {
    return getPref(context, "getui_key");
  }

  public static void setHuaweiKey(Context context, String key) {
    putPref(context, "huawei_key", key);
  }

  public static String getHuaweiKey(Context context) {
    return getPref(context, "huawei_key");
  }

  public static int setPushTags(Context context, final String[] tag, String text){
    // Wraps each name in a Tag, keeping the order. The SDK's result code is only logged here and
    // is returned unchanged, with 0 meaning success.
    com.igexin.sdk.Tag[] tags = new com.igexin.sdk.Tag[tag.length];
    for (int i = 0; i < tag.length; i++) {
      com.igexin.sdk.Tag t = new com.igexin.sdk.Tag();
      t.setName(tag[i]);
      tags[i] = t;
    }
    // Each call passes a different value as setTag's third argument, because it is the current
    // time in milliseconds as a string.
    String doyo_text = String.valueOf(System.currentTimeMillis());
    int result = PushManager.getInstance().setTag(context, tags, doyo_text);
    // Every listed code, success included, is written through logError. Unlisted codes are not
    // logged but are still returned.
    switch (result) {
      case 0:
        new Logger2().logError("text:" + "设置标签成功");
        break;
      case 20001:
        new Logger2().logError("text:" + "设置标签失败, tag数量过大, 最大不能超过200个");
        break;
      case 20002:
        new Logger2().logError("text:" + "设置标签失败, 频率过快, 两次间隔应大于1s");
        break;
      case 20003:
        new Logger2().logError("text:" + "设置标签失败, 标签重复");
        break;
      case 20004:
        new Logger2().logError("text:" + "设置标签失败, 服务未初始化成功");
        break;
      case 20005:
        new Logger2().logError("text:" + "设置标签失败, 未知异常");
        break;
      case 20006:
        new Logger2().logError("text:" + "设置标签失败, tag 为空");
        break;
      case 20008:
        new Logger2().logError("text:" + "还未登陆成功");
        break;
      case 20009:
        new Logger2().logError("text:" + "该应用已经在黑名单中,请联系售后支持!");
        break;
      case 20010:
        new Logger2().logError("text:" + "已存 tag 超过限制");
        break;
      default:
        break;
    }
    return result;

  }
}
