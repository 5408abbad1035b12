/*
 * Builds and sends a tracking request for an ad click or hover-time event. reportClick fills a
 * ClickUrlBuilder with the event's timings, ids and page. sendReport then adds device identifiers
 * and hands the finished URL to TrackingRequest. The builder reads device info through the
 * reporter's context field, which sendReport assigns just before generating, so URLs must be
 * produced through sendReport.
 */
package com.youdao.sdk.other;

import android.content.Context;
import android.util.Base64;

public class ClickReporter {

    /**
     * Set by sendReport and read by ClickUrlBuilder.generateUrlString; it must be assigned before
     * a URL is generated.
     */
    private Context context;

    /**
     * Reports a click or hover time event of an ad. This function uses a ClickUrlBuilder to
     * generate a final report url that we can get delivered to our server.
     *
     */
    public void reportClick(Context context,
                              String landingPage,
                              String timestamp,
                              int sequence,
                              String url,
                              Long redirectHoverTime,
                              Long hoverTime,
                              Long loadTime,
                              Long pageTime,
                              String adUnitId,
                              String variant,
                              String bid,
                              String type) {
        ClickUrlBuilder clickUrl = new ClickUrlBuilder("conv.example");
        clickUrl.setTimestamp(timestamp);
        clickUrl.setSequence(String.valueOf(sequence));
        clickUrl.setSlotId(adUnitId);
        clickUrl.setVariantId(variant);
        // Boxed Long values go through String.valueOf(Object), so a null time is sent as the text
        // "null" instead of failing.
        clickUrl.setRedirectHoverTime(String.valueOf(redirectHoverTime));
        clickUrl.setHoverTime(String.valueOf(hoverTime));
        clickUrl.setLoadTime(String.valueOf(loadTime));
        clickUrl.setPageTime(String.valueOf(pageTime));
        // A "hovertime" event sends the URL plain as "pu". Every other type, a null type included,
        // sends it encrypted and Base64-encoded as "fd".
        if (!"hovertime".equals(type)) {
            clickUrl.setFingerprint(url);
        } else {
            clickUrl.setPageUrl(url);
        }
        clickUrl.setLandingPage(landingPage);
        clickUrl.setBid(bid);
        clickUrl.setType(type);
        this.sendReport(context, clickUrl);
    }

    /**
     *
     * @param context Context for the DeviceInfo.getInstance(context) to read device
     * @param trackingUrl builder of the report url;
     */
    public void sendReport(Context context, ClickUrlBuilder trackingUrl) {
        // A null context means nothing is sent.
        if (context == null) {
            return;
        } else {
            this.context = context;
            TrackingRequest.send(trackingUrl.generateUrlString("conv.example"), this.context);
        }
    }

    // Builder for report url of App AD click
    class ClickUrlBuilder extends BaseUrlGenerator {
        public ClickUrlBuilder(String baseUrlString) {
            this.initUrlString(baseUrlString, "/api/push/sdk");
        }
        /**
         * Device parameters are added at generation time, so each send reads DeviceInfo afresh
         * through the outer context.
         */
        public String generateUrlString(String baseUrlString) {
            DeviceInfo deviceParams = DeviceInfo.getInstance(ClickReporter.this.context);
            this.setImei(deviceParams.getImei());
            this.setUdid(deviceParams.getUdid());
            this.setAndroidId(deviceParams.getAuid());
            this.setOs();
            this.setApiVersion(deviceParams.getApiVersion());
            // convertType 0 marks click reports; the conversion reports use 1.
            this.setConvertType();
            return this.getFinalUrlString();
        }
        public void setRedirectHoverTime(String redirectHoverTime) {
            this.addParam("rht", redirectHoverTime);
        }

        public void setHoverTime(String hoverTime) {
            this.addParam("ht", hoverTime);
        }
        public void setLoadTime(String loadTime) { this.addParam("lt", loadTime); }
        public void setPageTime(String pageTime) { this.addParam("pt", pageTime); }

        public void setFingerprint(String url) {
            byte[] fd = null;
            try {
                fd = Encryptor.encrypt("YOUR_KEY", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // NO_WRAP keeps the encoded value on one line with no trailing newline.
            this.addParam("fd", Base64.encodeToString(fd, Base64.NO_WRAP));
        }
        public void setPageUrl(String url) { this.addParam("pu", url); }
        public void setLandingPage(String landingPage) { this.addParam("lp", landingPage); }
        public void setBid(String bid) { this.addParam("BID", bid); }
        public void setType(String type) { this.addParam("ty", type); }
        public void setTimestamp(String timestamp) { this.addParam("t", timestamp); }
        public void setAndroidId(String androidId) { this.addParam("ai", androidId); }
        public void setImei(String imei) { this.addParam("imei", imei); }
        private void setSequence(String sequence) { this.addParam("seq", sequence); }
        public void setOs() {
            this.addParam("os", "ANDROID");
        }
        public void setSlotId(String slotId) {

            this.addParam("slotId", slotId);
        }

        public void setVariantId(String variant) {
            this.addParam("variantId", variant);
        }

        public void setConvertType() {
            this.addParam("convertType", "0");
        }
    }
}
