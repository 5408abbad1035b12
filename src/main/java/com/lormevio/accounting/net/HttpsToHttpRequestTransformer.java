/*
 * Rewrites https request URIs to http before Picasso loads them and passes other requests through
 * unchanged.
 */
package com.lormevio.accounting.net;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

public class HttpsToHttpRequestTransformer implements Picasso.RequestTransformer {
    @Override
    public Request transformRequest(Request request) {
        return request.uri == null ? request : request.buildUpon().setUri(toHttpUri(request.uri)).build();
    }

    // Rewrites an https URI to the same address over plain http.
    private Uri toHttpUri(Uri source) {
        if (source != null && "https".equals(source.getScheme())) {
            return Uri.parse("http" + source.toString().substring(5));
        }

        return source;
    }
}
