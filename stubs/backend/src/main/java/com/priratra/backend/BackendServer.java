/*
 * Stand-in for the app's backend (and for the SMS network, the mail server and Google's
 * directions/static-map web APIs): a small local HTTP server for development and tests, not the
 * real service. This file holds the HTTP side: start-up, routing, request and reply plumbing,
 * the outboxes and the placeholder images.
 */
package com.priratra.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    /** A failed call: its HTTP status and the message put in the {"S":0,"Msg":...} body. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: path segments and query decoded, the body read whole. */
    static final class Call {
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final String body;

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            URI uri = ex.getRequestURI();
            for (String s : uri.getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(decode(s));
            }
            // "a=1&&b=2" gives an empty piece between the two '&', which is skipped
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** The body as a JSON object whatever the Content-Type; an empty body is an empty object. */
        JSONObject json() {
            if (body.isBlank()) return new JSONObject();
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new Fail(400, "Body is not a JSON object");
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }

    private final Store store;
    private final PublicApi api;

    BackendServer(Store store, String base) {
        this.store = store;
        this.api = new PublicApi(store, base);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String base = "http://127.0.0.1:" + port;
        BackendServer backend = new BackendServer(Store.load(), base);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Backend stand-in listening on " + base);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Call call = new Call(ex);
            Object result;
            // Paths are matched whatever host the app addressed; the state is kept under one lock
            synchronized (store) {
                result = route(call);
            }
            if (result instanceof byte[]) {
                type = "image/png";
                out = (byte[]) result;
            } else {
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (NumberFormatException e) {
            // a number in the path, query or body that is not one
            status = 400;
            out = error("Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(String.valueOf(e));
            e.printStackTrace();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Call c) {
        String top = c.seg(0);
        switch (top) {
            case "public":
                return api.handle(c);
            case "outbox":
                return outbox(c);
            case "maps":
                if (c.seg(2).equals("directions")) return GoogleApis.directions(c);
                if (c.seg(2).equals("staticmap")) return GoogleApis.staticMap(c);
                break;
            case "Src":
                // /Src/Images/<kind>/.../<file>: the last segment names the image
                return png(c.seg.get(c.seg.size() - 1), c.seg(2).equals("avatar") ? 128 : 480, c.seg(2).equals("avatar") ? 128 : 320);
            case "CountryFlag":
                return png(c.seg(1), 48, 32);
        }
        throw new Fail(404, "No such path");
    }

    /** The latest SMS to a mobile number or mail to an address, as the outboxes hold them. */
    private JSONObject outbox(Call c) {
        boolean sms = c.seg(1).equals("sms");
        List<JSONObject> box = sms ? store.smsOutbox : store.mailOutbox;
        String to = c.query.getOrDefault(sms ? "mobile" : "email", "");
        for (int i = box.size() - 1; i >= 0; i--) {
            if (box.get(i).getString(sms ? "Mobile" : "To").equalsIgnoreCase(to)) return box.get(i);
        }
        throw new Fail(404, "Nothing sent to " + to);
    }

    /** A placeholder PNG of one solid colour, chosen from the name so each image keeps its own. */
    static byte[] png(String name, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.35f, 0.85f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] error(String message) {
        return new JSONObject().put("S", 0).put("Msg", message).toString().getBytes(StandardCharsets.UTF_8);
    }
}
