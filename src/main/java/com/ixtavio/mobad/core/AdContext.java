/*
 * Holds the app context, the server base URL and the loaded ads keyed by biz trace id, and runs
 * network work. execute hands tasks to one cached thread pool shared by every AdContext, and post
 * sends a JSON body and returns the answer text. AdRequestHandler stores ads here on success, and
 * TemplateView and WebHandler read them back by trace id.
 */
package com.ixtavio.mobad.core;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app context and the ad server; keeps each loaded ad by its biz trace id. */
public class AdContext {
    /**
     * static, so a new AdContext from AdManager.init keeps using the same pool.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Context context;
    private final String serverUrl;
    /**
     * A concurrent map, because loads store ads from worker threads while views read them on the
     * main thread. A second ad with the same trace id replaces the first.
     */
    private final Map<String, AdData> adData = new ConcurrentHashMap<>();

    public AdContext(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public Context getContext() {
        return context;
    }

    public void putAdData(AdData data) {
        adData.put(data.getBizTraceId(), data);
    }

    public AdData getAdData(String bizTraceId) {
        return adData.get(bizTraceId);
    }

    public void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /** Posts the body as JSON to the server's path and returns the answer. */
    public String post(String path, JSONObject body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        // The same timeout, in milliseconds, bounds connecting and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // doOutput makes the connection send the body as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // getInputStream throws an IOException for an error status, so callers see a failed post
        // rather than an error body.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        } finally {
            // disconnect runs even when reading fails.
            connection.disconnect();
        }
        return answer.toString("UTF-8");
    }
}
