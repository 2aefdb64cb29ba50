// Stand-in for the safety SDK's REST server (the Retrofit services under com.dorralio.livesafesdk),
// which can't be had here: a small working replacement on loopback serving only the endpoints
// the SDK calls. Organizations, tip types, feature toggles, broadcasts and access keys come from a
// JSON data file; users, phones, devices, tips, media, chats, check-ins, locations, deeplinks and
// the organizations served are kept in memory and computed from the requests. GET /standin/state and /standin/sms show them.
package standin.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RestServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final long startSeconds = System.currentTimeMillis() / 1000;

    // From the data file.
    private final JsonArray keys;
    private final Map<Integer, JsonObject> tipTypes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> organizations = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> broadcasts = new LinkedHashMap<>();

    // Kept from requests.
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> verifications = new LinkedHashMap<>();
    private final JsonArray sms = new JsonArray();
    private final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tips = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> media = new LinkedHashMap<>();
    private final Map<Integer, byte[]> mediaData = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> chats = new LinkedHashMap<>();
    private final Map<String, JsonObject> checkIns = new LinkedHashMap<>();
    private final JsonArray locations = new JsonArray();
    private final JsonArray deeplinks = new JsonArray();
    private final Map<Integer, JsonObject> served = new LinkedHashMap<>();
    private int nextId = 1;

    /** An HTTP error answer. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-JSON answer. */
    private static final class Raw {
        final String type;
        final byte[] data;

        Raw(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public RestServer(int port, String dataPath) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        keys = data.getAsJsonArray("keys");
        for (JsonElement e : data.getAsJsonArray("tipTypes")) {
            tipTypes.put(e.getAsJsonObject().get("eventTypeId").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("organizations")) {
            organizations.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        if (data.has("broadcasts")) {
            for (JsonElement e : data.getAsJsonArray("broadcasts")) {
                broadcasts.put(e.getAsJsonObject().get("eventId").getAsInt(), e.getAsJsonObject());
            }
        }
        // Ids made here start above every id the data file uses.
        for (int id : broadcasts.keySet()) nextId = Math.max(nextId, id + 1);
        for (int id : organizations.keySet()) nextId = Math.max(nextId, id + 1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server from the system properties restserver.port and restserver.data. */
    public static RestServer start() throws IOException {
        RestServer rest = new RestServer(Integer.getInteger("restserver.port", 8090),
                System.getProperty("restserver.data", "stubs/standin/rest/rest.json"));
        rest.server.start();
        return rest;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the SDK's Retrofit adapters use. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("REST server at " + start().getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object answer = route(ex);
            if (answer instanceof Raw) {
                send(ex, 200, ((Raw) answer).data, ((Raw) answer).type);
            } else if (answer == null) {
                send(ex, 200, new byte[0], null);
            } else {
                send(ex, 200, GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Fail f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            send(ex, f.code, GSON.toJson(error).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            send(ex, 400, GSON.toJson(error).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Finds the endpoint: numeric path segments become "#" in the route and are collected in ids,
     * e.g. "POST /users/3/events/7/media" is "POST users/#/events/#/media" with ids [3, 7].
     */
    private Object route(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        List<Integer> ids = new ArrayList<>();
        StringBuilder route = new StringBuilder(ex.getRequestMethod());
        for (int i = 0; i < parts.length; i++) {
            boolean number = parts[i].matches("-?\\d{1,9}");
            if (number) ids.add(Integer.parseInt(parts[i]));
            route.append(i == 0 ? " " : "/").append(number ? "#" : parts[i]);
        }
        String r = route.toString();
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (r.equals("GET standin/state")) return state();
        if (r.equals("GET standin/sms")) return sms;

        JsonObject key = vendor(ex.getRequestHeaders().getFirst("LVSF-Vendor"));
        if (r.equals("POST users")) return createUser(json(raw), key);
        JsonObject user = bearer(ex.getRequestHeaders().getFirst("Authorization"));
        if (r.startsWith(ex.getRequestMethod() + " users/#")) {
            // Everything under users/{userId} belongs to that user alone.
            if (!users.containsKey(ids.get(0))) throw new Fail(404, "no user " + ids.get(0));
            if (user.get("userId").getAsInt() != ids.get(0)) throw new Fail(401, "token is not for user " + ids.get(0));
        }
        switch (r) {
            case "DELETE users/#":
                users.remove(ids.get(0));
                devices.remove(ids.get(0));
                return null;
            case "PUT users/#":
                JsonObject name = json(raw);
                user.addProperty("firstName", str(name, "firstName"));
                user.addProperty("lastName", str(name, "lastName"));
                return null;
            case "POST users/#/organizations/#":
                organization(ids.get(1));
                user.addProperty("organizationId", ids.get(1));
                return null;
            case "POST users/#/phone":
                return addPhone(user, json(raw));
            case "POST users/#/phone/verify/#":
                return verifyPhone(user, ids.get(1), json(raw));
            case "PUT users/#/devices":
                device(user, json(raw));
                return null;
            case "PUT users/#/location":
                return location(user, json(raw));
            case "PUT users/#/events/location":
                for (JsonElement e : json(raw).getAsJsonArray("locations")) {
                    JsonObject l = e.getAsJsonObject().deepCopy();
                    l.addProperty("userId", user.get("userId").getAsInt());
                    locations.add(l);
                }
                return null;
            case "GET users/#/events": {
                JsonArray list = new JsonArray();
                for (JsonObject tip : tips.values()) {
                    if (tip.get("userId").getAsInt() == user.get("userId").getAsInt()) list.add(servedTip(tip));
                }
                JsonObject rsp = new JsonObject();
                rsp.add("events", list);
                return rsp;
            }
            case "GET users/#/events/#":
                return servedTip(tip(user, ids.get(1)));
            case "POST users/#/events":
                return submitTip(user, json(raw));
            case "POST users/#/events/#/media":
                return addMedia(tip(user, ids.get(1)), ex.getRequestHeaders().getFirst("Content-Type"), raw);
            case "GET users/#/events/#/media/#/data": {
                JsonObject m = media.get(ids.get(2));
                if (m == null || m.get("eventId").getAsInt() != tip(user, ids.get(1)).get("eventId").getAsInt()) {
                    throw new Fail(404, "no media " + ids.get(2));
                }
                return new Raw(str(m, "contentType"), mediaData.get(ids.get(2)));
            }
            case "GET users/#/events/#/messages": {
                tip(user, ids.get(1));
                JsonObject rsp = new JsonObject();
                rsp.add("messages", chats.computeIfAbsent(ids.get(1), k -> new JsonArray()));
                return rsp;
            }
            case "POST users/#/events/#/messages":
                return addChat(user, tip(user, ids.get(1)), json(raw));
            case "GET users/#/events/#/broadcast":
                return broadcast(user, ids.get(1));
            case "POST users/#/events/#/broadcast/checkin":
                return checkIn(user, ids.get(1), json(raw));
            case "GET organizations/#": {
                JsonObject org = servedOrganization(organization(ids.get(0)));
                served.put(ids.get(0), org);
                return org;
            }
            case "GET organizations/#/features": {
                JsonObject org = organization(ids.get(0));
                JsonObject rsp = new JsonObject();
                rsp.add("features", org.has("features") ? org.get("features") : new JsonArray());
                return rsp;
            }
            case "GET eventTypes":
                return GSON.toJsonTree(tipTypes.values());
            case "POST sidekick/deeplinks":
                return deeplink(user, json(raw));
            default:
                throw new Fail(404, "no endpoint " + r);
        }
    }

    /** LVSF-Vendor is Base64 of "key:token"; only the data file's pairs are accepted. */
    private JsonObject vendor(String header) {
        if (header != null) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8);
                for (JsonElement e : keys) {
                    JsonObject k = e.getAsJsonObject();
                    if (pair.equals(str(k, "key") + ":" + str(k, "token"))) return k;
                }
            } catch (IllegalArgumentException ignored) {
                // Not Base64: refused below.
            }
        }
        throw new Fail(401, "bad vendor key");
    }

    /** Authorization is "Bearer <token>" with the token given when the user was created. */
    private JsonObject bearer(String header) {
        if (header != null && header.startsWith("Bearer ")) {
            for (JsonObject u : users.values()) {
                if (str(u, "token").equals(header.substring(7))) return u;
            }
        }
        throw new Fail(401, "bad user token");
    }

    private JsonObject createUser(JsonObject body, JsonObject key) {
        // The organization asked for, else the one the access key belongs to.
        int orgId = body.has("organizationId") && !body.get("organizationId").isJsonNull()
                ? body.get("organizationId").getAsInt() : key.get("organizationId").getAsInt();
        organization(orgId);
        JsonObject user = new JsonObject();
        int id = nextId++;
        user.addProperty("userId", id);
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("firstName", "");
        user.addProperty("lastName", "");
        user.addProperty("organizationId", orgId);
        users.put(id, user);
        if (!str(body, "deviceToken").isEmpty()) device(user, body);
        return user;
    }

    private void device(JsonObject user, JsonObject body) {
        JsonObject device = body.deepCopy();
        device.addProperty("userId", user.get("userId").getAsInt());
        devices.put(user.get("userId").getAsInt(), device);
    }

    /** "Sends" a 4-digit code to the number: kept for GET /standin/sms and printed. */
    private JsonObject addPhone(JsonObject user, JsonObject phone) {
        int verificationId = nextId++;
        String code = String.format("%04d", random.nextInt(10000));
        JsonObject v = new JsonObject();
        v.addProperty("verificationId", verificationId);
        v.addProperty("userId", user.get("userId").getAsInt());
        // A number is its digits, however it was typed: "(212) 555-0147" is "+12125550147".
        v.addProperty("to", "+" + (str(phone, "countryCode") + str(phone, "phone")).replaceAll("\\D", ""));
        v.addProperty("code", code);
        v.add("phone", phone);
        verifications.put(verificationId, v);
        sms.add(v);
        System.out.println("REST server: SMS to " + str(v, "to") + ": code " + code);
        JsonObject rsp = new JsonObject();
        rsp.addProperty("verificationId", verificationId);
        return rsp;
    }

    /**
     * A right code puts the phone on the user and answers the name known for that phone, taken
     * from an earlier user with the same number and a name; else the user's own name.
     */
    private JsonObject verifyPhone(JsonObject user, int verificationId, JsonObject body) {
        JsonObject v = verifications.get(verificationId);
        if (v == null || v.get("userId").getAsInt() != user.get("userId").getAsInt()) {
            throw new Fail(404, "no verification " + verificationId);
        }
        if (!str(v, "code").equals(str(body, "code"))) throw new Fail(403, "wrong code");
        verifications.remove(verificationId);
        for (JsonObject other : users.values()) {
            if (other != user && other.has("phone") && str(other, "phone").equals(str(v, "to"))
                    && !str(other, "firstName").isEmpty()) {
                user.addProperty("firstName", str(other, "firstName"));
                user.addProperty("lastName", str(other, "lastName"));
            }
        }
        user.addProperty("phone", str(v, "to"));
        JsonObject name = new JsonObject();
        name.addProperty("firstName", str(user, "firstName"));
        name.addProperty("lastName", str(user, "lastName"));
        return name;
    }

    private JsonObject location(JsonObject user, JsonObject latLng) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject l = latLng.deepCopy();
        l.addProperty("userId", user.get("userId").getAsInt());
        l.addProperty("timestamp", now);
        locations.add(l);
        JsonObject rsp = new JsonObject();
        rsp.addProperty("timestamp", now);
        return rsp;
    }

    /** Stores the tip under a new event id and answers it with its full tip type, dated now. */
    private JsonObject submitTip(JsonObject user, JsonObject body) {
        JsonObject tip = body.deepCopy();
        int id = nextId++;
        tip.addProperty("eventId", id);
        tip.addProperty("userId", user.get("userId").getAsInt());
        if (!tip.has("organizationId") || tip.get("organizationId").getAsInt() <= 0) {
            tip.add("organizationId", user.get("organizationId"));
        }
        tip.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        tip.add("media", new JsonArray());
        tips.put(id, tip);
        return servedTip(tip);
    }

    /** A stored tip as answered: with its full tip type. */
    private JsonObject servedTip(JsonObject tip) {
        JsonObject rsp = tip.deepCopy();
        rsp.add("eventTypeId", tipType(tip.get("organizationId").getAsInt(), tip.get("eventTypeId")));
        return rsp;
    }

    private JsonObject tip(JsonObject user, int eventId) {
        JsonObject tip = tips.get(eventId);
        if (tip == null || tip.get("userId").getAsInt() != user.get("userId").getAsInt()) {
            throw new Fail(404, "no event " + eventId);
        }
        return tip;
    }

    /** Reads the multipart "file" part, keeps it and answers its new media id. */
    private JsonObject addMedia(JsonObject tip, String contentType, byte[] raw) {
        if (contentType == null || !contentType.contains("boundary=")) throw new Fail(400, "not multipart");
        byte[] dashes = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        // The first part's headers follow the first "--boundary" line; its data ends at the next.
        int start = indexOf(raw, dashes, 0) + dashes.length + 2;
        int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = headersEnd < 0 ? -1 : indexOf(raw, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), dashes), headersEnd + 4);
        if (start < dashes.length + 2 || headersEnd < 0 || end < 0) throw new Fail(400, "bad multipart body");
        String headers = new String(raw, start, headersEnd - start, StandardCharsets.ISO_8859_1);
        String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
        String type = headers.replaceAll("(?si)(?:.*\r\n)?Content-Type: *([^\r\n]*).*", "$1");
        int id = nextId++;
        JsonObject m = new JsonObject();
        m.addProperty("mediaId", id);
        m.addProperty("fileName", fileName.equals(headers) ? "file" : fileName);
        m.addProperty("eventId", tip.get("eventId").getAsInt());
        m.addProperty("contentType", type.equals(headers) ? "application/octet-stream" : type);
        m.addProperty("size", end - headersEnd - 4);
        media.put(id, m);
        mediaData.put(id, Arrays.copyOfRange(raw, headersEnd + 4, end));
        tip.getAsJsonArray("media").add(m);
        JsonObject rsp = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(m);
        rsp.add("media", list);
        return rsp;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private JsonObject addChat(JsonObject user, JsonObject tip, JsonObject body) {
        JsonObject chat = body.deepCopy();
        chat.addProperty("messageId", nextId++);
        chat.addProperty("userId", user.get("userId").getAsInt());
        chat.addProperty("senderUserName", (str(user, "firstName") + " " + str(user, "lastName")).trim());
        chat.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        if (!chat.has("chatType")) chat.addProperty("chatType", "User");
        chats.computeIfAbsent(tip.get("eventId").getAsInt(), k -> new JsonArray()).add(chat);
        return chat;
    }

    /** The broadcast with its sender organization's name, full tip type and this user's check-in. */
    private JsonObject broadcast(JsonObject user, int eventId) {
        JsonObject b = broadcasts.get(eventId);
        if (b == null) throw new Fail(404, "no broadcast " + eventId);
        JsonObject rsp = b.deepCopy();
        int orgId = b.get("organizationId").getAsInt();
        rsp.addProperty("organizationName", str(organization(orgId), "name"));
        if (b.has("eventTypeId")) rsp.add("eventTypeId", tipType(orgId, b.get("eventTypeId")));
        if (!b.has("dateCreated")) rsp.addProperty("dateCreated", startSeconds);
        JsonObject checkIn = checkIns.get(user.get("userId").getAsInt() + ":" + eventId);
        if (checkIn != null) rsp.add("checkinResponse", checkIn);
        return rsp;
    }

    /** The answer sent as statusCodeType comes back as the check-in's responseCode. */
    private JsonObject checkIn(JsonObject user, int eventId, JsonObject body) {
        broadcast(user, eventId);
        JsonObject checkIn = body.deepCopy();
        checkIn.add("responseCode", body.get("statusCodeType"));
        checkIn.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        checkIn.addProperty("userId", user.get("userId").getAsInt());
        checkIn.addProperty("eventId", eventId);
        checkIns.put(user.get("userId").getAsInt() + ":" + eventId, checkIn);
        return broadcast(user, eventId);
    }

    /** Opens the feature in the installed app, else the app's install page with the same request. */
    private JsonObject deeplink(JsonObject user, JsonObject body) {
        String query = "lsfeature=" + enc(str(body, "lsfeature")) + "&userId=" + user.get("userId").getAsInt()
                + "&organizationId=" + (body.has("organizationId") && !body.get("organizationId").isJsonNull()
                ? body.get("organizationId").getAsInt() : user.get("organizationId").getAsInt());
        String link = body.has("isAppInstalled") && body.get("isAppInstalled").getAsBoolean()
                ? "zensarix://feature/" + enc(str(body, "lsfeature")) + "?" + query
                : "market://details?id=com.zensarix.activites&referrer=" + enc(query);
        JsonObject rsp = new JsonObject();
        rsp.addProperty("deeplink", link);
        JsonObject record = body.deepCopy();
        record.addProperty("deeplink", link);
        deeplinks.add(record);
        return rsp;
    }

    private JsonObject organization(int id) {
        JsonObject org = organizations.get(id);
        if (org == null) throw new Fail(404, "no organization " + id);
        return org;
    }

    /**
     * The organization as served: its own fields and eventTypes (the global tip types it lists,
     * with its hint and chat texts and flags, hidden ones included).
     */
    private JsonObject servedOrganization(JsonObject org) {
        JsonObject rsp = org.deepCopy();
        rsp.remove("tipTypes");
        rsp.remove("features");
        JsonArray all = new JsonArray();
        if (org.has("tipTypes")) {
            for (JsonElement e : org.getAsJsonArray("tipTypes")) {
                all.add(tipType(org.get("id").getAsInt(), e.getAsJsonObject().get("eventTypeId")));
            }
        }
        rsp.add("eventTypes", all);
        return rsp;
    }

    /** A full tip type: the global one with the organization's settings for it laid over. */
    private JsonObject tipType(int orgId, JsonElement eventTypeId) {
        int id = eventTypeId.isJsonObject()
                ? eventTypeId.getAsJsonObject().get("eventTypeId").getAsInt() : eventTypeId.getAsInt();
        JsonObject global = tipTypes.get(id);
        if (global == null) throw new Fail(404, "no tip type " + id);
        JsonObject t = global.deepCopy();
        t.addProperty("hintText", "");
        t.addProperty("chatText", "");
        JsonObject org = organizations.get(orgId);
        if (org != null && org.has("tipTypes")) {
            for (JsonElement e : org.getAsJsonArray("tipTypes")) {
                if (e.getAsJsonObject().get("eventTypeId").getAsInt() == id) {
                    for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().entrySet()) t.add(s.getKey(), s.getValue());
                }
            }
        }
        return t;
    }

    private JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("users", GSON.toJsonTree(users.values()));
        s.add("devices", GSON.toJsonTree(devices.values()));
        s.add("organizations", GSON.toJsonTree(served.values()));
        s.add("tips", GSON.toJsonTree(tips.values()));
        s.add("chats", GSON.toJsonTree(chats));
        s.add("checkIns", GSON.toJsonTree(checkIns.values()));
        s.add("locations", locations);
        s.add("deeplinks", deeplinks);
        s.add("sms", sms);
        return s;
    }

    private static JsonObject json(byte[] raw) {
        JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new Fail(400, "body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
