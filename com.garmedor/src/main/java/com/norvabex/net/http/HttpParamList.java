/*
 * Builds an unmodifiable, insertion-ordered copy of string parameters and renders it as a
 * form-encoded request body. The Builder collects entries through putAll. Build copies them, so
 * later builder calls do not change a list that was already built. toFormBody joins the encoded
 * key=value pairs with '&'.
 */
package com.norvabex.net.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an HTTP form post.
 */
public final class HttpParamList {

    /**
     * Collects the parameters.
     */
    public static final class Builder {

        private final Map<String, String> params = new LinkedHashMap<>();

        public HttpParamList build() {
            return new HttpParamList(params);
        }

        /**
         * A key that is already present keeps its position but takes the new value, as
         * LinkedHashMap does on re-insertion.
         */
        public Builder params(Map<String, String> values) {
            params.putAll(values);
            return this;
        }
    }

    private final Map<String, String> params;

    private HttpParamList(Map<String, String> params) {
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public Map<String, String> params() {
        return params;
    }

    /**
     * @return the parameters as an <code>application/x-www-form-urlencoded</code> body
     */
    public String toFormBody() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are encoded as UTF-8, and a null value is written as an empty value;
            // e.g. {a=null, b="x y"} gives "a=&b=x+y".
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
