/*
 * Stand-in for the Renren share site (its OAuth login and its REST API, restserver.do), which
 * can't be had; the hosts file points its hosts at the music service stand-in. The login grants a
 * token that carries the user name it was asked for; the API reads the user from that token and
 * answers users.getInfo with its uid and name, status.set with result 1 and photos.upload with
 * the photo's id, computed from the bytes sent. A token it did not grant gets 401.
 */
package com.musicapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class RenrenStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<String, String>();
            MusicServiceStandIn.parseQuery(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = RecognitionStandIn.multipart(type, body);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                MusicServiceStandIn.parseQuery(new String(body, StandardCharsets.UTF_8), p);
            }
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                p.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
            if (path.equals("/oauth/authorize")) {
                // the password grant of the login page: back to the callback with the token
                String token = hex(p.getOrDefault("username", ""));
                ex.getResponseHeaders().set("Location", p.getOrDefault("redirect_uri", "")
                        + "#access_token=" + token + "&expires_in=2592000");
                MusicServiceStandIn.reply(ex, 302, "text/plain", null);
                return;
            }
            if (path.startsWith("/oauth/")) {
                MusicServiceStandIn.reply(ex, 200, "text/html; charset=utf-8",
                        "<html><body>Signed in</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = MusicServiceStandIn.unhex(p.getOrDefault("access_token", ""));
            if (name == null) {
                answer(ex, 401, error(450, "access_token is not valid"));
                return;
            }
            long uid = name.hashCode() & 0x7fffffffL;
            String method = p.getOrDefault("method", "");
            if (method.equals("users.getInfo")) {
                JsonObject user = new JsonObject();
                user.addProperty("uid", uid);
                user.addProperty("name", name);
                JsonArray users = new JsonArray();
                users.add(user);
                answer(ex, 200, users.toString());
            } else if (method.equals("status.set")) {
                answer(ex, 200, "{\"result\":1}");
            } else if (method.equals("photos.upload") && parts.containsKey("upload")) {
                CRC32 crc = new CRC32();
                crc.update(parts.get("upload"));
                JsonObject photo = new JsonObject();
                photo.addProperty("pid", crc.getValue());
                photo.addProperty("uid", uid);
                photo.addProperty("caption", p.getOrDefault("caption", ""));
                answer(ex, 200, photo.toString());
            } else {
                answer(ex, 400, error(3, "unknown method " + method));
            }
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        MusicServiceStandIn.reply(ex, status, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }

    private static String error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", message);
        return o.toString();
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
