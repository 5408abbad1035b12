/*
 * Sends app download and app open conversion reports at most once per package and version on this
 * device. Each report method fills a ReportUrlBuilder with the app, slot, variant and bid.
 * sendTrackingOnce then checks a preferences flag keyed by package, version and event; if the flag
 * is unset, it sends the URL with device identifiers added and sets the flag. The builder reads
 * device info through the context field that sendTrackingOnce assigns first.
 */
package com.youdao.sdk.other;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reports app download and app open conversions to the server, each only once.
 */
public class ConversionReporter {

    private SharedPreferences sharedPrefs;
    private Context context;

    /**
     * Reports that a downloaded app was opened. This function uses a ReportUrlBuilder to
     * generate a final report url that we can get delivered to our server.
     *
     */
    public void reportAppOpen(Context context,
                              String packageName,
                              String appVersion,
                              String appName,
                              String adUnitId,
                              String variant,
                              String bid) {
        ReportUrlBuilder trackingUrl = new ReportUrlBuilder("conv.example");
        trackingUrl.setAppName(appName);
        trackingUrl.setPackageName(packageName);
        trackingUrl.setAppVersion(appVersion);
        trackingUrl.setSlotId(adUnitId);
        trackingUrl.setVariantId(variant);
        // IDS "1" marks an open and "0" a download; both kinds use convertType 1.
        trackingUrl.setIds("1");
        trackingUrl.setBid(bid);
        trackingUrl.setConvertType(1);
        // The key limits each package-version pair to one report: package "com.a.b" at version
        // "2.1" gives "com.a.b-2.1 open tracked". A null part becomes the text "null" in the
        // concatenation, so reports lacking a name or version share a key.
        final String trackedKey = packageName + "-" + appVersion + " open tracked";
        this.sendTrackingOnce(context, trackingUrl, trackedKey);
    }

    public void reportAppDownload(Context context,
                              String packageName,
                              String appVersion,
                              String appName,
                              String adUnitId,
                              String variant,
                              String bid) {
        ReportUrlBuilder trackingUrl = new ReportUrlBuilder("conv.example");
        trackingUrl.setAppName(appName);
        trackingUrl.setPackageName(packageName);
        trackingUrl.setAppVersion(appVersion);
        trackingUrl.setSlotId(adUnitId);
        trackingUrl.setVariantId(variant);
        trackingUrl.setIds("0");
        trackingUrl.setBid(bid);
        trackingUrl.setConvertType(1);
        // This key differs from the open key only in its suffix, so downloads and opens are
        // tracked separately.
        final String trackedKey = packageName + "-" + appVersion + " download tracked";
        this.sendTrackingOnce(context, trackingUrl, trackedKey);
    }

    /**
     *
     * @param context Context for the DeviceInfo.getInstance(context) to read device
     * @param trackingUrl a url that tells the server which app;
     * @param trackedKey the preferences key that records the report was sent;
     */
    public void sendTrackingOnce(Context context, ConversionReporter.ReportUrlBuilder trackingUrl, String trackedKey) {
        if (context == null) {
            return;
        } else {
            // Must be assigned before generateUrlString, which reads DeviceInfo through this
            // field.
            this.context = context;
            this.sharedPrefs = SharedPreferencesHelper.getSharedPreferences(this.context);
            // Only a stored "true", ignoring case, counts as already sent; a missing key reads as
            // the default and the report goes out.
            boolean tracked = "true".equalsIgnoreCase(this.sharedPrefs.getString(trackedKey, ""));
            if (tracked) {
                return;
            } else {
                TrackingRequest.send(trackingUrl.generateUrlString("conv.example"), this.context);
                // The flag is written after TrackingRequest.send returns, and no result from it is
                // checked; commit writes synchronously.
                this.sharedPrefs.edit().putString(trackedKey, "true").commit();
            }
        }
    }

    // Builder for report url of app conversions
    class ReportUrlBuilder extends BaseUrlGenerator {
        public ReportUrlBuilder(String baseUrlString) {
            this.initUrlString(baseUrlString, "/api/push/sdk");
        }
        /**
         * Unlike the click builder, this adds the auid under its own name and sends no API
         * version.
         */
        public String generateUrlString(String baseUrlString) {
            DeviceInfo deviceParams = DeviceInfo.getInstance(ConversionReporter.this.context);
            this.setImei(deviceParams.getImei());
            this.setUdid(deviceParams.getUdid());
            this.setAuid(deviceParams.getAuid());
            this.setOs();
            return this.getFinalUrlString();
        }
        public void setAppName(String appName) {
            this.addParam("appName", appName);
        }

        public void setAuid(String auid) { this.addParam("auid", auid); }

        public void setImei(String imei) { this.addParam("imei", imei); }

        private void setPackageName(String packageName) { this.addParam("pkgName", packageName); }

        public void setAppVersion(String version) {

            this.addParam("appVersion", version);
        }

        public void setOs() {
            this.addParam("os", "ANDROID");
        }
        public void setSlotId(String slotId) {

            this.addParam("slotId", slotId);
        }

        public void setVariantId(String variant) {
            this.addParam("variantId", variant);
        }

        public void setIds(String ids) {
            this.addParam("IDS", ids);
        }

        public void setBid(String bid) {
            this.addParam("BID", bid);
        }

        public void setConvertType(int type) {
            this.addParam("convertType", String.valueOf(type));
        }
    }
}
