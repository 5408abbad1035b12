/*
 * Starts push delivery through the Xiaomi, Getui and Huawei SDKs, choosing which ones by a
 * long-tail flag or by the phone's maker. A single shared instance holds the credentials, the
 * long-tail flag and a listener. Callers must set these before init, because initPush and
 * initXiaomi read them. The application context sits in a static soft reference, so init quietly
 * does nothing once that reference is cleared. Alias, tag and key calls pass straight through to
 * the SDKs or PushUtils.
 */
package com.lormevio.push;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lormevio.push.data.PushRecord;
import com.lormevio.push.service.GetuiIntentService;
import com.lormevio.push.service.GetuiPushService;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.util.PushUtils;
import com.huawei.android.hms.agent.HMSAgent;
import com.igexin.sdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.SoftReference;
import java.util.List;

public class AppPushManager {
  public static boolean enabled = true;
  private static final String TAG = "AppPushManager";
  /**
   * Static and reassigned by every constructor call, so the newest instance's context replaces the
   * one all instances read. Being soft, get() can return null, which initPush and isMainProcess
   * check for.
   */
  private static SoftReference<Context> contextRef;
  private static AppPushManager instance;
  private PushListener listener;
  private String appId;
  private String appKey;
  private String mainPackage;
  private boolean longTail;

  public interface PushListener{
    /**
     * receive push record
     */
    void onReceive(PushRecord record);

    /**
     * click push record
     */
    void onClick(PushRecord record);
  }

  /**
   * Public, so building an instance outside getInstance still overwrites the shared contextRef.
   */
  public AppPushManager(Context context) {
    contextRef = new SoftReference<>(context.getApplicationContext());
  }

  /**
   * Checked under the class lock, so only the first caller's context creates the instance. Later
   * calls return it and ignore their argument.
   */
  public static AppPushManager getInstance(Context context){
    synchronized (AppPushManager.class){
      if (instance == null){
        instance = new AppPushManager(context);
      }
    }
    return instance;
  }

  public void setEnabled(boolean enable){
    enabled = enable;
  }

  public void setAppKeys(String appId, String appKey){
    this.appId = appId;
    this.appKey = appKey;
  }

  public void setLongTail(boolean longTail){
    this.longTail = longTail;
  }

  public void setTags(Context context, final String[] tags, String text) {
    PushUtils.setPushTags(context, tags, text);
  }

  /**
   * 设置别名
   *
   * @param context
   * @param alias   给该用户设置的账号别名， 请勿填写用户密码、身份证号等敏感信息
   */
  public void setAlias(Context context, final String alias) {
    MiPushClient.setAlias(context, alias, null);
  }

  /**
   * 获取设置的别名
   *
   * @param context
   * @return 设置的别名
   */
  public List<String> getAliases(Context context) {
    return MiPushClient.getAllAlias(context);
  }

  /**
   * Call setAppKeys and setLongTail first, since the SDK choice and Xiaomi registration read them
   * here.
   */
  public void init(Application app){
    initPush(app);
  }

  public void setListener(PushListener listener){
    this.listener = listener;
  }

  public PushListener getListener(){
    return listener;
  }

  // whether the current process is the app's main process
  private boolean isMainProcess() {
    boolean result = false;
    // Returns false when the context has been reclaimed, which stops Xiaomi registration.
    if (contextRef.get() != null) {
      ActivityManager am = ((ActivityManager) contextRef.get().getSystemService(Context
          .ACTIVITY_SERVICE));
      List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      String mainProcessName = contextRef.get().getPackageName();
      int myPid = android.os.Process.myPid();
      for (ActivityManager.RunningAppProcessInfo info : processInfos) {
        // Needs both this pid and a process name equal to the package name. Secondary processes,
        // whose names differ from the package name, therefore do not count as main.
        if (info.pid == myPid && mainProcessName.equals(info.processName)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private void initPush(Application application) {
    if (contextRef.get() == null){
      return;
    }

    new Logger2().log("phone os:\n" + Build.MANUFACTURER);
    // The long-tail flag takes precedence over the maker checks. For example, a long-tail app on a
    // MIUI phone starts both Xiaomi and Getui, not Xiaomi alone. Every branch starts Xiaomi;
    // Huawei phones add HMS and other phones add Getui.
    if (longTail){
      new Logger2().log("long tail pkg, open xiaomi and getTui");
      initXiaomi();
      initGetui();
    }else if (PushUtils.isMiui()) {
      new Logger2().log("is MiUi os, open xiaomi push.");
      initXiaomi();
    } else if (PushUtils.isHuawei()){
      new Logger2().log("is huaWei os, open huaWei push.");
      initHuawei(application);
      initXiaomi();
    }else {
      new Logger2().log("unknown os, open GetTui & Xiaomi push.");
      initGetui();
      initXiaomi();
    }
  }

  public String getXiaomiKey(Context context){
    return PushUtils.getXiaomiKey(context);
  }

  public String getGetuiKey(Context context){
    return PushUtils.getGetuiKey(context);
  }

  public String getHuaweiKey(Context context){
    return PushUtils.getHuaweiKey(context);
  }

  private synchronized void initHuawei(Application application){
    HMSAgent.init(application);
  }


  private void initXiaomi(){
    new Logger2().log("xiaomi key:" + this.appId);
    // If either credential is empty, registration is skipped with only an error log. Non-main
    // processes also skip, without logging.
    if (TextUtils.isEmpty(this.appId) || TextUtils.isEmpty(this.appKey)){
      new Logger2().logError("xiaomi push is not start.cause of app id or key null.");
    }else if (isMainProcess()){
      MiPushClient.registerPush(contextRef.get(), this.appId, this.appKey);
    }
  }


  private void initGetui(){
    // The SDK is initialized before its intent service is registered.
    PushManager.getInstance().initialize(contextRef.get(), GetuiPushService.class);
    // 注册用来接收个推消息的intentservice
    PushManager.getInstance().registerPushIntentService(contextRef.get(), GetuiIntentService.class);
  }

  public void setMainPackage(Context context,String pakage) {
    this.mainPackage = pakage;
    // Saved to preferences under "mainpkg". getMainPackage reads that preference rather than the
    // field, so the value survives a restart.
    PushUtils.putPref(context, "mainpkg", pakage);
  }

  public String getMainPackage(Context context){
    return PushUtils.getPref(context, "mainpkg");
  }

  public void onPushMessage(String message){}
}
