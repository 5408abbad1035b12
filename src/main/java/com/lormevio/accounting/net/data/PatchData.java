/*
 * Holds a patch id, a tinker id and a url as received, with accessors and a toString for log
 * output.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class PatchData {

    /**
     * Package-private, so other classes in this package can read or assign these without the
     * accessors.
     */
    String patch_id;
    String tinker_id;
    String url;
    /**
     * Output is labelled "Result" rather than with the class name.
     */
    @Override
    public String toString() {
        return "Result{" +
                "patch_id='" + patch_id + '\'' +
                ", tinker_id='" + tinker_id + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public String getPatchId() {
        return patch_id;
    }

    public void setPatchId(String patch_id) {
        this.patch_id = patch_id;
    }

    public String getTinkerId() {
        return tinker_id;
    }

    public void setTinkerId(String tinker_id) {
        this.tinker_id = tinker_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
