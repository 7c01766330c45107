package com.evrovan.net;

import com.evrovan.net.http.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
     * Reads Cache-Control max-age, else Expires against Date. Returns null for no-cache and
     * no-store.
     */
    public static Entry parseCacheHeaders(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        long now = System.currentTimeMillis();
        long maxAge = -1;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        long serverDate = parseDate(headers.get("Date"));
        long expires = parseDate(headers.get("Expires"));
        Entry entry = new Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        if (maxAge >= 0) {
            entry.ttl = now + maxAge * 1000;
        } else if (serverDate > 0 && expires >= serverDate) {
            entry.ttl = now + (expires - serverDate);
        }
        return entry;
    }

    private static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
