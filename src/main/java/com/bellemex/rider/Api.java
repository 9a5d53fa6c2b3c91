/*
 * Sends one JSON request to the mobile API and returns the parsed reply, turning a non-2xx status,
 * an unparsable body or an oversized body into a Failure that carries status, code and message.
 * The base URL comes from the rider.api system property when set, else BuildConfig.API_BASE_URL,
 * with "/api/mobile" and the route appended. A non-null body makes the request a POST. The
 * connection is disconnected in finally, whether the call returns or throws.
 */
package com.bellemex.rider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Minimal Bearer-auth JSON transport; it never follows redirects with credentials. */
final class Api {
    /**
     * An empty token sends no Authorization header, and a null idempotency sends no
     * Idempotency-Key header.
     */
    static JSONObject call(String route, JSONObject body, String token, String idempotency) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("rider.api", BuildConfig.API_BASE_URL) + "/api/mobile" + route).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error statuses read getErrorStream, which can be null; raw then becomes "{}", so a
            // bare 500 still yields a Failure with an empty code and the default message.
            InputStream source = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String raw;
            try (InputStream stream = source) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (stream != null) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, read);
                        // The limit is checked after each chunk, so up to 8191 bytes past
                        // 4,000,000 may be buffered before the 502 TOO_LARGE failure.
                        if (buffer.size() > 4_000_000) throw new Failure(502, "TOO_LARGE", "رد الخادم أكبر من المتوقع");
                    }
                }
                raw = stream == null ? "{}" : buffer.toString("UTF-8");
            }
            JSONObject payload;
            try {
                payload = new JSONObject(raw);
            } catch (Exception error) {
                throw new Failure(status, "INVALID_RESPONSE", "تعذر قراءة رد الخادم؛ حاول مجددًا");
            }
            if (status < 200 || status >= 300) {
                throw new Failure(status, payload.optString("code"), payload.optString("message", "تعذر إتمام الطلب"));
            }
            return payload;
        } finally { connection.disconnect(); }
    }

    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
}
