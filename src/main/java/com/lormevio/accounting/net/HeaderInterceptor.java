/*
 * Rewrites every outgoing OkHttp request with a fixed set of app, build, device, channel and user
 * headers before passing it down the chain. The user id comes from the request's own cuserId
 * header when set, otherwise from the current user, and that id decides whether the stored token
 * and appId are added. Each call also tags the thread's network traffic for TrafficStats.
 */
package com.lormevio.accounting.net;

import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;
import com.belnorex.yystat.YYUtil;

import java.io.IOException;
import java.net.URLEncoder;

public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        User currentUser = JZApp.getCurrentUser();
        // A call that names its user (SyncService syncs a given user, e.g. the one logging out)
        // keeps that id; the others send the current user's.
        String userId = request.header("cuserId") != null ? request.header("cuserId") : currentUser.getUserId();
        AppUtils.SourceInfo sourceInfo = AppUtils.getSourceInfo(JZApp.getAppContext());
        // header replaces any earlier value of the same name, so these overwrite what the caller
        // set, cuserId included, with the id resolved above. The product name, device and channel
        // are URL-encoded because OkHttp rejects non-ASCII characters in header values.
        Request.Builder build = request.newBuilder()
                .header("appVersion", "3.6.1")
                .header("tinker_id", BaseBuildInfo.gitCommitId)
                .header("patch_id", AppConfig2.patchId)
                .header("flavor", URLEncoder.encode("jzrj", "utf-8"))
                .header("releaseVersion", "3.6.1")
                .header("source", String.valueOf(sourceInfo.getSourceId()))
                .header("cuserId", userId)
                .header("devType", "android")
                .header("appPkgName", "com.jz.rj")
                .header("appVersionName", "3.6.1")
                .header("appVersionCode", String.valueOf(116))
                .header("product", URLEncoder.encode("有鱼记账", "utf-8"))
                .header("device", URLEncoder.encode(Build.BRAND + Build.MODEL, "utf-8"))
                .header("channel", URLEncoder.encode(sourceInfo.getChannel(), "utf-8"));
        // The token and appId are sent only for a registered current user's own calls, and only
        // when both are stored; otherwise neither is added.
        if(currentUser.isUserRegistered() && TextUtils.equals(userId, currentUser.getUserId())){
            String accessToken = PrefUtils.getString(JZApp.getAppContext(), "accessToken");
            String appId = PrefUtils.getString(JZApp.getAppContext(),"appId");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(appId)){
                build.header("token", accessToken);
                build.header("appId", appId);
            }
        }
        // Sent on every request, whatever the user's state.
        build.header("deviceId", YYUtil.getDeviceId(JZApp.getAppContext()));
        request = build.build();
        // Tags sockets opened on this thread with the hash of the thread name, so this traffic can
        // be told apart in network statistics.
        TrafficStats.setThreadStatsTag(Thread.currentThread().getName().hashCode());
        return chain.proceed(request);
    }
}
