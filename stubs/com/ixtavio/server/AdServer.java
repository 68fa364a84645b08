package com.ixtavio.server;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the own ad service: a small HTTP server on 127.0.0.1. It answers an ad request
 * (POST /ad) with an ad made from the request, or "no ad" for a pos id marked empty, serves the ad's
 * image, and records every request and event (POST /event) posted to it.
 */
public class AdServer implements HttpHandler {
    /** The ad's image: a 160x60 PNG, one solid blue rectangle. */
    public static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAKAAAAA8CAIAAABuCSZCAAAAdUlEQVR42u3RAQ0AAAjDsDtCGlaRhA9oMgVrqkeHiwWABViABViABViAAQuwAAuwAAuwAAMWYAEWYAEWYAEWYMACLMACLMACLMCABViABViABViAAQuwAAuwAAuwAAswYAEWYAEWYAEWYMACLMACLMACLMDfW5yroBxD7RUtAAAAAElFTkSuQmCC";
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final Set<String> emptyPosIds = ConcurrentHashMap.newKeySet();
    public int price = 500;
    public int returnPrice = 400;
    public int clickInterval = 30;
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        try {
            if (path.equals("/image.png")) {
                answer = Base64.decode(PNG, 0);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                JSONObject request = new JSONObject(body.toString("UTF-8"));
                received.add(request);
                answer = (path.equals("/ad") ? answerAd(request) : new JSONObject()).toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            answer = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answerAd(JSONObject request) throws Exception {
        String posId = request.getString("posId");
        if (emptyPosIds.contains(posId)) {
            return new JSONObject().put("code", 10004).put("message", "no ad");
        }
        String url = getUrl() + "/" + posId;
        return new JSONObject().put("bizTraceId", request.getString("token")).put("price", price)
                .put("returnPrice", returnPrice).put("clickInterval", clickInterval).put("title", "ad of " + posId)
                .put("description", "for " + request.optString("userId")).put("imageUrl", getUrl() + "/image.png")
                .put("targetUrl", url + "/target").put("privacyUrl", url + "/privacy")
                .put("permissionUrl", url + "/permission").put("introductionUrl", url + "/introduction");
    }
}
