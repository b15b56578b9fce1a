package com.bralavan.screenreader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the Gemini generateContent endpoint, which no machine here reaches and which
 * is not rebuilt: a small HTTP server on this machine's loopback. It checks the x-goog-api-key header
 * the app sends and answers in the response shape the app parses, with text computed from the
 * request it got: the model, the parts it received with their sizes, and the last text part echoed.
 * A missing key gets 403 and a wrong one 400, as the real endpoint answers.
 */
public final class GeminiStandIn implements AutoCloseable {

    private static final Pattern PATH = Pattern.compile("/v1beta/models/([^/:]+):generateContent");

    private final HttpServer server;
    private final String key;

    private GeminiStandIn(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in that accepts the given API key. */
    public static GeminiStandIn start(String key) throws IOException {
        return new GeminiStandIn(key);
    }

    /** The base address the app's gemini_base setting takes. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                send(exchange, 404, error(404, "NOT_FOUND", "no such method"));
                return;
            }
            String given = exchange.getRequestHeaders().getFirst("x-goog-api-key");
            if (given == null || given.isEmpty()) {
                send(exchange, 403, error(403, "PERMISSION_DENIED", "the request has no API key"));
                return;
            }
            if (!given.equals(key)) {
                send(exchange, 400, error(400, "INVALID_ARGUMENT", "API key not valid"));
                return;
            }
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, error(400, "INVALID_ARGUMENT", "the body is not JSON"));
                return;
            }
            String reply = describe(path.group(1), request);
            JSONObject part = new JSONObject().put("text", reply);
            JSONObject content = new JSONObject().put("role", "model").put("parts", new JSONArray().put(part));
            send(exchange, 200, new JSONObject()
                    .put("candidates", new JSONArray().put(new JSONObject().put("content", content))).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Names each part of the request's contents with its size, then echoes the last text part. */
    private static String describe(String model, JSONObject request) throws JSONException {
        StringBuilder parts = new StringBuilder();
        String lastText = "";
        int count = 0;
        JSONArray contents = request.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONArray list = contents.getJSONObject(i).optJSONArray("parts");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject part = list.getJSONObject(j);
                if (count++ > 0) parts.append(", ");
                if (part.has("text")) {
                    lastText = part.getString("text");
                    parts.append("text of ").append(lastText.length()).append(" chars");
                } else {
                    JSONObject data = part.has("inline_data") ? part.getJSONObject("inline_data") : part.optJSONObject("inlineData");
                    String mime = data == null ? "unknown" : data.optString("mime_type", data.optString("mimeType", "unknown"));
                    int size = data == null ? 0 : data.optString("data").length() * 3 / 4;
                    parts.append(mime).append(" of about ").append(size).append(" bytes");
                }
            }
        }
        return model + " got " + count + " part(s) (" + parts + "): " + lastText;
    }

    private static String error(int code, String status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject()
                    .put("code", code).put("message", message).put("status", status)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
