/*
 * Builds each request URL as base + "/api/v2" + path and reads the base and bearer token from
 * Store on every call, so changes apply to the next request. req serves get and post and returns
 * the body only for status below 400, null otherwise. getFull does a GET that returns code and
 * body even for error statuses. Both read the whole response into memory and disconnect in
 * finally, and must run off the main thread, as AlarmActivity does.
 */
package kz.melnozo.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Мини-клиент бэкенда для нативного фона на HttpURLConnection.
 * Авторизация — Bearer-токен из Store.
 */
public class Backend {
    /**
     * The default applies only when no apiBase has been stored.
     */
    static String base(Context ctx) {
        return Store.get(ctx, "apiBase", "http://10.0.2.2:8000");
    }
    /**
     * An empty token means no Authorization header is sent.
     */
    static String token(Context ctx) { return Store.get(ctx, "token", ""); }

    /** GET → тело ответа или null при сетевой ошибке/не-2xx. */
    public static String get(Context ctx, String path) { return req(ctx, "GET", path, null); }
    /** POST с JSON-телом → тело или null. */
    public static String post(Context ctx, String path, String body) { return req(ctx, "POST", path, body); }

    /** Полный ответ: код + тело (в том числе для кодов 4xx/5xx).
     *  На сеть-фейле code=0, body=null. */
    public static class Resp {
        /**
         * code 0 with a null body marks an exception; a reachable server with no stream gives an
         * empty string instead.
         */
        public final int code; public final String body;
        Resp(int c, String b) { code = c; body = b; }
    }
    /**
     * No request method is set, so HttpURLConnection uses GET; the read timeout is 25 s, against
     * 15 s in req.
     */
    public static Resp getFull(Context ctx, String path) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base(ctx) + "/api/v2" + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(25000);
            String tok = token(ctx);
            if (!tok.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tok);
            int code = c.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read; if it
            // is null the loop is skipped and the body is empty.
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return new Resp(code, bos.toString("UTF-8"));
        } catch (Exception e) {
            Log.w("MELNOZO", "backend " + path + ": " + e);
            return new Resp(0, null);
        } finally { if (c != null) c.disconnect(); }
    }

    static String req(Context ctx, String method, String path, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base(ctx) + "/api/v2" + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            String tok = token(ctx);
            if (!tok.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tok);
            // A null body (as from get) writes nothing; setDoOutput must precede getOutputStream.
            if (body != null) {
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = c.getResponseCode();
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
            // The error body is read but dropped, so callers see only null.
            if (code >= 400) return null;
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Log.w("MELNOZO", "backend " + path + ": " + e);
            return null;
        } finally { if (c != null) c.disconnect(); }
    }
}
