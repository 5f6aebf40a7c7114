/*
 * Downloads one address as text on a TrackInfoTask worker thread. fetch reads the whole body into
 * memory and charsetOf picks the decoding from the Content-Type. doInBackground then hands the
 * text, or an error, to the handler unless the task was cancelled.
 */
package com.valtavel.roqia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the page at a live stream's address as text. The handler is called on the worker
 * thread, and not at all once the task is cancelled.
 */
class HtmlLoader extends TrackInfoTask<String, String> {

    interface HtmlLoaderHandler {
        void onFinished(String html);

        void onError();
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 20000;

    private final HtmlLoaderHandler handler;

    HtmlLoader(HtmlLoaderHandler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... urls) {
        String html;
        try {
            // Only the first address is used. An empty array throws ArrayIndexOutOfBoundsException
            // inside the try, and the RuntimeException catch turns that into onError.
            html = fetch(urls[0]);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a malformed address that URL parsing lets through.
            if (!isCancelled()) {
                handler.onError();
            }
            return null;
        }
        if (!isCancelled()) {
            handler.onFinished(html);
        }
        return html;
    }

    private static String fetch(String address) throws IOException {
        // HttpURLConnection honours the JVM's http.proxyHost / http.proxyPort settings.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // 4xx and 5xx answers throw, so an error page never reaches onFinished as content.
            // getResponseCode itself throws IOException when the connection fails.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Example: "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, while a missing
            // header or an unsupported charset falls back to UTF-8.
            return out.toString(charsetOf(connection.getContentType()));
        } finally {
            // In finally, so the connection is released whether the read completed or threw.
            connection.disconnect();
        }
    }

    /** The charset named in a Content-Type header, or UTF-8 when it names none. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                // Matched case-insensitively, so "Charset=" counts too. Quotes are stripped, so
                // charset="utf-8" gives utf-8.
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = p.substring(8).trim().replace("\"", "");
                    if (java.nio.charset.Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return "UTF-8";
    }
}
