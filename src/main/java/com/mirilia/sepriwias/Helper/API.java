package com.mirilia.sepriwias.Helper;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts the params as a form in a background thread and hands the reply text to the callback on
 * the main thread. A failed request hands an empty text, which new JSONObject(...) rejects.
 */
public class API {

    /**
     * Receives the reply text, never null.
     */
    public interface Callback {
        void onResult(String result);
    }

    public static class Pair {
        String name;
        String value;

        /**
         * A null value is sent as an empty field.
         */
        public Pair(String name, String value) {
            this.name = name;
            this.value = value == null ? "" : value;
        }

        public Pair(String name, int value) {
            this(name, String.valueOf(value));
        }

        public Pair(String name, double value) {
            this(name, String.valueOf(value));
        }
    }

    public static class Params {
        Pair[] pairs;

        public Params(Pair... pairs) {
            this.pairs = pairs;
        }
    }

    /**
     * The one setting for the server: the system property "sepriwias.servidor" (e.g.
     * "http://127.0.0.1:8080") replaces the scheme and host of the address. Unset, the address
     * stays as given.
     */
    public static String url(String url) {
        String servidor = System.getProperty("sepriwias.servidor");
        return servidor == null ? url : url.replaceFirst("^https?://[^/]+", servidor);
    }

    public API(String url, Params params, Callback callback, Context context) {
        Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> {
            String result = post(url, params);
            handler.post(() -> callback.onResult(result));
        }).start();
    }

    private static String post(String url, Params params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Pair pair : params.pairs) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.name, "UTF-8")).append('=').append(URLEncoder.encode(pair.value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the whole reply and closes the connection.
     */
    static String read(HttpURLConnection connection) throws java.io.IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) result.append(line).append('\n');
        } finally {
            connection.disconnect();
        }
        return result.toString();
    }
}
