/*
 * Turns response headers into what callers need: the charset for decoding the body, and a cache
 * Entry. Both look up fixed header names, so with the case-insensitive map RequestQueue builds,
 * any capitalisation matches.
 */
package com.evrovan.net;

import com.evrovan.net.http.NetworkResponse;

import java.util.Map;

public class ResponseHeaders {

    /**
     * Cache metadata of a response: ttl is the time (ms) until which it is fresh.
     */
    public static class Entry {
        public byte[] data;
        public String etag;
        public long ttl;
    }

    /**
     * The charset parameter of Content-Type, or ISO-8859-1 (the HTTP default) when none is named.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            // Example: "text/html; charset=UTF-8" splits into "text/html" and " charset=UTF-8".
            // Index 0, the media type, is skipped, and the trimmed pair yields UTF-8.
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return "ISO-8859-1";
    }

    /**
     * Reads Cache-Control max-age. Returns null for no-cache and no-store.
     */
    public static Entry parseCacheHeaders(NetworkResponse response) {
        Entry entry = new Entry();
        entry.data = response.data;
        entry.etag = response.headers.get("ETag");
        String cacheControl = response.headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                // Either directive makes the whole response uncacheable, even if max-age appeared
                // earlier in the header.
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // ttl is an absolute expiry time: max-age=60 read at time t gives t +
                        // 60000 ms. A malformed number leaves ttl at 0.
                        entry.ttl = System.currentTimeMillis() + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return entry;
    }
}
