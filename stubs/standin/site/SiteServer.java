/*
 * Stands in for the site server that the shell (welbemex.kurogo) talks to, which can't be had here.
 * A small working replacement on the JDK HttpServer, bound to loopback. It serves only what the
 * shell calls, computed from the request and the site data file (see site.json):
 *
 *   <root>/kurogo/hello.json         site settings (rootURL, homeURL, modules, capabilities), or the
 *                                    site's "helloError" {code, title, message}; a position picks the
 *                                    site whose "area" holds it, but not for a site a Switch named
 *   <root>/kurogo/sites.json         {"sites": {id: {title, rootURL, homeURL}}}
 *   <root>/kurogo/siteconfig.json    theme, navigationGroupLinks, siteHomeHasNavigationBar
 *   <root>/kurogo/menus.json         {"navigation": menu, "user": menu}, or one of them with ?menu=
 *   <root>/kurogo/navigation.json    legacy form: group links, home flag and "menus": [{id, ...}]
 *   <root>/<messaging module>/register.json, unregister.json, registrations.json (the listing)
 *   <root>/<module>/[<page>]         module pages (HTML) with X-Kurogo-Page-* headers, an ETag, and
 *                                    Cache-Control max-age when the page gives "maxAge" (seconds)
 *   <root>/<login module>/...        sign-in, from a site's "login" block (see Sign-in below)
 *   <root>/kurogo/locatesite.json    site prompt when the position lies in another site's "area"
 *   <root>/<path of an image>        the site's "images": a solid PNG of the colour given for the path
 *   <root>/kurogo/outbound_link.json records an outbound link click (outboundLinks() lists them)
 *   /<path>                          pages outside every site (the data's "web": path to {type, body,
 *                                    status?}), standing in for other web servers
 *
 * where <root> is http://<host>/<site id>. API answers use the envelope the shell's
 * ApiResponseParser reads: "response", "error" and the site hashes, which are computed from the
 * data so that they change only when the data does.
 *
 * Settings: system property siteserver.port (default 8089, 0 picks a free port) and
 * siteserver.data (default stubs/standin/site/site.json). The data file is read on each request.
 */
package standin.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class SiteServer {

    private static final String[] URL_KEYS = {"url", "image", "actionURL", "siteTextURL"};

    private final HttpServer mServer;
    private final Path mDataPath;
    private final SecureRandom mRandom = new SecureRandom();
    /** "<site id>/<module id>" to device id to registration; touched only by the server thread. */
    private final Map<String, Map<String, JsonObject>> mRegistrations = new HashMap<>();
    /** Sign-in state, "<site id>/<user id>" by session cookie, login token and one-time return code. */
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, JsonObject> mReturns = new HashMap<>();
    /**
     * The sites that a locatesite prompt's Switch names: a hello sent to one of them is answered for
     * it, whatever position it carries; elsewhere the position picks the site.
     */
    private final Set<String> mSwitchSites = Collections.synchronizedSet(new HashSet<>());
    /** The query of each outbound_link call, in order. */
    private final List<Map<String, String>> mOutboundLinks = Collections.synchronizedList(new ArrayList<>());

    public SiteServer() throws IOException {
        this(Integer.getInteger("siteserver.port", 8089),
                System.getProperty("siteserver.data", "stubs/standin/site/site.json"));
    }

    public SiteServer(int port, String dataPath) throws IOException {
        mDataPath = Paths.get(dataPath);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The server's URL; a site's root (the app's base URL) is this plus the site id. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /** The outbound link clicks reported so far (module, command, url, text, area). */
    public List<Map<String, String>> outboundLinks() {
        return new ArrayList<>(mOutboundLinks);
    }

    public static void main(String[] args) throws IOException {
        SiteServer server = new SiteServer();
        server.start();
        System.out.println("Site server at " + server.getUrl());
        for (JsonElement site : server.loadData().getAsJsonArray("sites")) {
            System.out.println("  site root: " + server.getUrl() + str(site.getAsJsonObject(), "id"));
        }
    }

    private JsonObject loadData() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(mDataPath), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            JsonObject data = loadData();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "localhost:" + getPort();
            }
            List<String> segments = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(s);
                }
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JsonObject site = segments.isEmpty() ? null : findById(data.getAsJsonArray("sites"), segments.get(0));
            JsonObject web = data.has("web") ? data.getAsJsonObject("web") : new JsonObject();
            if (site == null && web.has(String.join("/", segments))) {
                JsonObject page = web.getAsJsonObject(String.join("/", segments));
                send(ex, page.has("status") ? page.get("status").getAsInt() : 200, str(page, "type"),
                        str(page, "body").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (site == null) {
                send(ex, 404, "text/plain", "No such site".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Site s = new Site(data, site, "http://" + host);
            s.user = sessionUser(ex, s);
            ex.getResponseHeaders().set("X-Kurogo-Device", device(ex));
            ex.getResponseHeaders().set("X-Kurogo-Version", str(data, "version"));
            JsonObject mod = segments.size() < 2 ? null : findById(site.getAsJsonArray("modules"), segments.get(1));
            if (mod != null && "login".equals(str(mod, "parentId")) && site.has("login")) {
                login(ex, s, segments.get(1), segments.size() == 3 ? segments.get(2) : "index", query);
            } else if (segments.size() == 1) {
                ex.getResponseHeaders().set("Location", s.homeUrl());
                send(ex, 302, "text/plain", new byte[0]);
            } else if (segments.size() == 3 && segments.get(2).endsWith(".json")) {
                String command = segments.get(2).substring(0, segments.get(2).length() - ".json".length());
                api(ex, s, segments.get(1), command, query);
            } else {
                page(ex, s, segments.get(1), segments.size() > 2 ? String.join("/", segments.subList(2, segments.size())) : "index");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange ex, Site s, String module, String command, Map<String, String> query) throws IOException {
        JsonObject mod = findById(s.site.getAsJsonArray("modules"), module);
        boolean messaging = mod != null
                && ("kurogo_messaging".equals(str(mod, "parentId")) || "modo_notifications".equals(str(mod, "parentId")));
        JsonObject r = new JsonObject();
        if (module.equals("kurogo") && command.equals("hello")) {
            if (s.site.has("requiresLocation") && s.site.get("requiresLocation").getAsBoolean() && !query.containsKey("_kgourl_lat")) {
                sendApi(ex, 200, s, null, error(9, "Location required", "This site needs the device location."));
                return;
            }
            JsonObject here = siteAt(s.data, query);
            if (here != null && here != s.site && !mSwitchSites.contains(str(s.site, "id"))) {
                s = new Site(s.data, here, s.hostUrl);
            }
            if (s.site.has("helloError")) {
                JsonObject e = s.site.getAsJsonObject("helloError");
                sendApi(ex, 200, s, null, error(e.get("code").getAsInt(), str(e, "title"), str(e, "message")));
                return;
            }
            r.addProperty("version", str(s.data, "version"));
            r.addProperty("appURL", s.hostUrl);
            r.addProperty("rootURL", s.root);
            r.addProperty("homeURL", s.homeUrl());
            r.add("authority", s.site.get("authority"));
            if (s.site.has("authfailedURL")) {
                r.addProperty("authfailedURL", s.resolve(str(s.site, "authfailedURL")));
            }
            JsonArray modules = new JsonArray();
            for (JsonElement m : s.site.getAsJsonArray("modules")) {
                JsonObject entry = new JsonObject();
                entry.add("id", m.getAsJsonObject().get("id"));
                entry.add("parentId", m.getAsJsonObject().get("parentId"));
                entry.add("title", m.getAsJsonObject().get("title"));
                modules.add(entry);
            }
            r.add("modules", modules);
            r.add("capabilities", s.site.get("capabilities"));
        } else if (module.equals("kurogo") && command.equals("sites")) {
            JsonObject sites = new JsonObject();
            for (JsonElement e : s.data.getAsJsonArray("sites")) {
                Site other = new Site(s.data, e.getAsJsonObject(), s.hostUrl);
                JsonObject entry = new JsonObject();
                entry.add("title", other.site.get("title"));
                entry.addProperty("rootURL", other.root);
                entry.addProperty("homeURL", other.homeUrl());
                sites.add(str(other.site, "id"), entry);
            }
            r.add("sites", sites);
        } else if (module.equals("kurogo") && command.equals("siteconfig")) {
            r = s.resolveUrls(s.siteConfig()).getAsJsonObject();
        } else if (module.equals("kurogo") && command.equals("menus")) {
            JsonObject menus = s.resolveUrls(s.menus()).getAsJsonObject();
            String which = query.get("menu");
            if (which == null) {
                r = menus;
            } else if (menus.has(which)) {
                r.add(which, menus.get(which));
            }
        } else if (module.equals("kurogo") && command.equals("navigation")) {
            JsonObject config = s.resolveUrls(s.siteConfig()).getAsJsonObject();
            r.add("navigationGroupLinks", config.get("navigationGroupLinks"));
            r.add("siteHomeHasNavigationBar", config.get("siteHomeHasNavigationBar"));
            JsonArray menus = new JsonArray();
            for (Map.Entry<String, JsonElement> e : s.resolveUrls(s.menus()).getAsJsonObject().entrySet()) {
                JsonObject menu = e.getValue().getAsJsonObject().deepCopy();
                menu.addProperty("id", e.getKey());
                menus.add(menu);
            }
            r.add("menus", menus);
        } else if (module.equals("kurogo") && command.equals("locatesite")) {
            JsonObject here = siteAt(s.data, query);
            if (here != null && here != s.site) {
                Site other = new Site(s.data, here, s.hostUrl);
                JsonObject prompt = new JsonObject();
                prompt.addProperty("title", str(here, "title"));
                prompt.addProperty("message", "You are near " + str(here, "title") + ". Switch to its site?");
                prompt.addProperty("confirmButtonTitle", "Switch");
                mSwitchSites.add(str(here, "id"));
                prompt.addProperty("confirmButtonWebURL", other.homeUrl() + "?_kgourl_siteswitch=" + str(here, "id") + "&_kgourl_type=site");
                prompt.addProperty("cancelButtonTitle", "Stay");
                r.add("prompt", prompt);
            }
        } else if (s.site.has("login") && mod != null && "login".equals(str(mod, "parentId"))
                && (command.equals("return") || command.equals("token"))) {
            JsonObject outcome = command.equals("return") ? mReturns.remove(query.getOrDefault("code", "")) : null;
            String user = outcome != null ? str(outcome, "user") : mTokens.get(query.getOrDefault("token", ""));
            if (command.equals("return") && outcome == null) {
                sendApi(ex, 200, s, null, error(3, "Unknown code", "No sign-in is waiting for this code."));
                return;
            }
            String back = query.getOrDefault("_kgologin_from_url", query.getOrDefault("_kgologin_referer_url", s.homeUrl()));
            r.addProperty("authority", str(s.site, "authority"));
            if (outcome != null && "logout".equals(str(outcome, "action"))) {
                r.addProperty("logout", true);
            } else if (user == null || !user.startsWith(str(s.site, "id") + "/")) {
                r.addProperty("login", false);
                back = s.root + "/" + module + "/failed";
            } else {
                String session = randomHex(16);
                mSessions.put(session, user);
                ex.getResponseHeaders().add("Set-Cookie", "kgo_session=" + session + "; Path=/");
                s.user = user;
                String token = randomHex(16);
                mTokens.put(token, user);
                r.addProperty("login", true);
                r.addProperty("userId", user.substring(user.indexOf('/') + 1));
                r.addProperty("loginTokenAPI", URLEncoder.encode(s.root + "/" + module + "/token.json?token=" + token, StandardCharsets.UTF_8));
            }
            r.addProperty("returnURL", URLEncoder.encode(back, StandardCharsets.UTF_8));
        } else if (messaging && command.equals("register")) {
            if (isEmpty(query.get("device_token")) || isEmpty(query.get("platform"))) {
                sendApi(ex, 200, s, null, error(1, "Missing parameter", "register needs device_token and platform."));
                return;
            }
            Map<String, JsonObject> devices = mRegistrations.computeIfAbsent(str(s.site, "id") + "/" + module, k -> new LinkedHashMap<>());
            JsonObject device = devices.get(query.get("device_id"));
            // A device id with the wrong pass key, or one this server does not know, gets a new one.
            if (device == null || !str(device, "pass_key").equals(query.get("pass_key"))) {
                device = new JsonObject();
                device.addProperty("device_id", randomHex(8));
                device.addProperty("pass_key", randomHex(16));
                devices.put(str(device, "device_id"), device);
            }
            device.addProperty("device_token", query.get("device_token"));
            device.addProperty("platform", query.get("platform"));
            device.addProperty("app_id", query.get("app_id"));
            r.addProperty("device_id", str(device, "device_id"));
            r.addProperty("pass_key", str(device, "pass_key"));
        } else if (messaging && command.equals("unregister")) {
            Map<String, JsonObject> devices = mRegistrations.getOrDefault(str(s.site, "id") + "/" + module, new HashMap<>());
            JsonObject device = devices.get(query.get("device_id"));
            if (device == null || !str(device, "pass_key").equals(query.get("pass_key"))) {
                sendApi(ex, 200, s, null, error(2, "Unknown device", "No registration for this device id and pass key."));
                return;
            }
            devices.remove(query.get("device_id"));
        } else if (messaging && command.equals("registrations")) {
            JsonArray list = new JsonArray();
            for (JsonObject device : mRegistrations.getOrDefault(str(s.site, "id") + "/" + module, new HashMap<>()).values()) {
                list.add(device);
            }
            r.add("registrations", list);
        } else if (module.equals("kurogo") && command.equals("outbound_link")) {
            mOutboundLinks.add(query);
        } else {
            sendApi(ex, 404, s, null, error(404, "Not found", "No API " + module + "/" + command));
            return;
        }
        sendApi(ex, 200, s, r, null);
    }

    private void page(HttpExchange ex, Site s, String moduleId, String command) throws IOException {
        JsonObject module = findById(s.site.getAsJsonArray("modules"), moduleId);
        JsonObject pages = module == null ? null : module.getAsJsonObject("pages");
        JsonObject page = pages == null ? null : pages.getAsJsonObject(command);
        JsonObject images = s.site.getAsJsonObject("images");
        if (page == null && images != null && images.has(moduleId + "/" + command)) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(Color.decode(str(images, moduleId + "/" + command)));
            g.fillRect(0, 0, 32, 32);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        if (page == null) {
            send(ex, 404, "text/html", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (page.has("auth") && !httpAuthorized(ex, s, str(page, "auth"))) {
            send(ex, 401, "text/html", "<html><body><h1>401 Authorization Required</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = str(page, "html").replace("{root}", s.root).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + hash(new String(body, StandardCharsets.UTF_8)) + "\"";
        com.sun.net.httpserver.Headers h = ex.getResponseHeaders();
        h.set("ETag", etag);
        String title = page.has("title") ? str(page, "title") : str(module, "title");
        h.set("X-Kurogo-Page-Title", URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20"));
        h.set("X-Kurogo-Page-Module", moduleId);
        h.set("X-Kurogo-Page-Command", command);
        if (page.has("navigationGroup")) {
            h.set("X-Kurogo-Page-NavigationGroup", str(page, "navigationGroup"));
        }
        for (Map.Entry<String, String> e : s.hashes().entrySet()) {
            if (!e.getKey().equals("deployHash")) {
                h.set("X-Kurogo-Page-" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1), e.getValue());
            }
        }
        h.set("X-Kurogo-Page-PullToRefresh", flag(page, "pullToRefresh"));
        h.set("X-Kurogo-Page-RefreshOnReturn", flag(page, "refreshOnReturn"));
        if (page.has("autoRefreshStale")) {
            h.set("X-Kurogo-Page-AutoRefreshStale", flag(page, "autoRefreshStale"));
        }
        if (page.has("maxAge")) {
            h.set("Cache-Control", "max-age=" + page.get("maxAge").getAsInt());
        }
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        send(ex, 200, "text/html", body);
    }

    private void sendApi(HttpExchange ex, int status, Site s, JsonElement response, JsonObject error) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.add("response", response == null ? JsonNull.INSTANCE : response);
        for (Map.Entry<String, String> e : s.hashes().entrySet()) {
            envelope.addProperty(e.getKey(), e.getValue());
        }
        if (error != null) {
            envelope.add("error", error);
        }
        send(ex, status, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(int code, String title, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("title", title);
        error.addProperty("message", message);
        return error;
    }

    /** Device class from the User-Agent, sent back in X-Kurogo-Device. */
    private static String device(HttpExchange ex) {
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        return "compliant-" + (agent != null && (agent.contains("Android") || agent.startsWith("okhttp")) ? "android" : "computer");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonObject findById(JsonArray list, String id) {
        if (list != null) {
            for (JsonElement e : list) {
                if (id.equals(str(e.getAsJsonObject(), "id"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean() ? "1" : "0";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sign-in. GET index shows the login form for a _kgologin_action=login request; POST index
     * checks the user against the site's "login" users; GET logout ends the session. Both answer
     * with a redirect to _kgologin_native_return_url (a plain URL gets a query, an intent: URI gets
     * S.<key>=<value>; extras) carrying _kgologin_action, _kgologin_authority, _kgologin_status and
     * _kgologin_return_api, a one-time <module>/return.json?code=... whose answer (login true or
     * false, userId, returnURL, loginTokenAPI) starts the session in the app. <module>/token.json
     * ?token=... signs in again with a token issued there.
     */
    private void login(HttpExchange ex, Site s, String module, String command, Map<String, String> query) throws IOException {
        if (command.endsWith(".json")) {
            api(ex, s, module, command.substring(0, command.length() - ".json".length()), query);
            return;
        }
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) {
            query.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (command.equals("index") && !post) {
            StringBuilder form = new StringBuilder("<html><body><h1>Sign in</h1><form method=\"post\" action=\"")
                    .append(s.root).append('/').append(module).append("/\">");
            for (Map.Entry<String, String> e : query.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                        .append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
            form.append("<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form></body></html>");
            send(ex, 200, "text/html", form.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject outcome = new JsonObject();
        if (command.equals("logout")) {
            mSessions.remove(cookie(ex, "kgo_session"));
            outcome.addProperty("action", "logout");
        } else if (command.equals("index")) {
            JsonObject user = findById(s.site.getAsJsonObject("login").getAsJsonArray("users"), query.getOrDefault("username", ""));
            outcome.addProperty("action", "login");
            if (user != null && str(user, "password").equals(query.get("password"))) {
                outcome.addProperty("user", str(s.site, "id") + "/" + str(user, "id"));
            }
        } else {
            page(ex, s, module, command);
            return;
        }
        String code = randomHex(8);
        mReturns.put(code, outcome);
        Map<String, String> back = new LinkedHashMap<>();
        back.put("_kgologin_action", str(outcome, "action"));
        back.put("_kgologin_authority", str(s.site, "authority"));
        back.put("_kgologin_status", outcome.has("user") || command.equals("logout") ? "1" : "0");
        back.put("_kgologin_return_api", s.root + "/" + module + "/return.json?code=" + code);
        String target = query.getOrDefault("_kgologin_native_return_url", "");
        StringBuilder location = new StringBuilder(target);
        for (Map.Entry<String, String> e : back.entrySet()) {
            String value = URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8);
            if (target.startsWith("intent:")) {
                location.append("S.").append(e.getKey()).append('=').append(value).append(';');
            } else {
                location.append(location.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(value);
            }
        }
        ex.getResponseHeaders().set("Location", target.startsWith("intent:") ? location.append("end").toString() : location.toString());
        send(ex, 302, "text/plain", new byte[0]);
    }

    private String sessionUser(HttpExchange ex, Site s) {
        String user = mSessions.get(cookie(ex, "kgo_session"));
        return user != null && user.startsWith(str(s.site, "id") + "/") ? user : null;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    /** HTTP authentication of a page marked "auth": "basic" or "digest" (MD5, qop=auth), against the login users. */
    private boolean httpAuthorized(HttpExchange ex, Site s, String scheme) {
        String realm = str(s.site, "title");
        JsonArray users = s.site.has("login") ? s.site.getAsJsonObject("login").getAsJsonArray("users") : new JsonArray();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && scheme.equals("basic") && header.startsWith("Basic ")) {
            String[] up = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject user = findById(users, up[0]);
            if (user != null && up.length == 2 && str(user, "password").equals(up[1])) {
                return true;
            }
        } else if (header != null && scheme.equals("digest") && header.startsWith("Digest ")) {
            Map<String, String> p = new HashMap<>();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
            while (m.find()) {
                p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
            JsonObject user = findById(users, p.getOrDefault("username", ""));
            if (user != null && realm.equals(p.get("realm"))) {
                String ha1 = md5(str(user, "id") + ":" + realm + ":" + str(user, "password"));
                String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
                String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
                if (expected.equals(p.get("response"))) {
                    return true;
                }
            }
        }
        ex.getResponseHeaders().set("WWW-Authenticate", scheme.equals("basic") ? "Basic realm=\"" + realm + "\""
                : "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + randomHex(16) + "\", opaque=\"" + randomHex(8) + "\"");
        return false;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The site whose "area" ({lat, lon, radiusKm}) holds the query's _kgourl_lat/_kgourl_lon, or null. */
    private static JsonObject siteAt(JsonObject data, Map<String, String> query) {
        try {
            double lat = Double.parseDouble(query.getOrDefault("_kgourl_lat", "@"));
            double lon = Double.parseDouble(query.getOrDefault("_kgourl_lon", "@"));
            for (JsonElement e : data.getAsJsonArray("sites")) {
                JsonObject area = e.getAsJsonObject().getAsJsonObject("area");
                if (area != null) {
                    double dLat = Math.toRadians(lat - area.get("lat").getAsDouble());
                    double dLon = Math.toRadians(lon - area.get("lon").getAsDouble()) * Math.cos(Math.toRadians(lat));
                    if (6371 * Math.sqrt(dLat * dLat + dLon * dLon) <= area.get("radiusKm").getAsDouble()) {
                        return e.getAsJsonObject();
                    }
                }
            }
        } catch (NumberFormatException e) {
            // no position ("@" after a refusal)
        }
        return null;
    }

    /** One site of the data file as seen from a request's host. */
    private static final class Site {
        final JsonObject data;
        final JsonObject site;
        final String hostUrl;
        final String root;
        /** "<site id>/<user id>" of the request's session, or null. */
        String user;

        Site(JsonObject data, JsonObject site, String hostUrl) {
            this.data = data;
            this.site = site;
            this.hostUrl = hostUrl;
            this.root = hostUrl + "/" + str(site, "id");
        }

        String homeUrl() {
            return root + "/" + str(site, "home") + "/";
        }

        JsonObject siteConfig() {
            JsonObject config = new JsonObject();
            config.add("theme", site.get("theme"));
            config.add("navigationGroupLinks", site.get("navigationGroupLinks"));
            config.add("siteHomeHasNavigationBar", site.get("siteHomeHasNavigationBar"));
            return config;
        }

        JsonObject menus() {
            JsonObject menus = site.has("menus") ? site.getAsJsonObject("menus") : new JsonObject();
            if (user != null && site.has("login")) {
                // Signed in: the login block's user menu, with the user's name in its title.
                JsonObject userInfo = findById(site.getAsJsonObject("login").getAsJsonArray("users"), user.substring(user.indexOf('/') + 1));
                menus = menus.deepCopy();
                menus.add("user", JsonParser.parseString(site.getAsJsonObject("login").get("userMenu").toString()
                        .replace("{name}", userInfo == null ? "" : str(userInfo, "name"))));
            }
            return menus;
        }

        /** Each hash changes only when the part of the data it stands for changes. */
        Map<String, String> hashes() {
            Map<String, String> hashes = new LinkedHashMap<>();
            hashes.put("stateHash", hash(site.toString()));
            hashes.put("deployHash", hash(data.toString()));
            hashes.put("navigationMenuAPIHash", hash(String.valueOf(menus().get("navigation"))));
            hashes.put("userMenuAPIHash", hash(String.valueOf(menus().get("user"))));
            hashes.put("siteConfigAPIHash", hash(siteConfig().toString()));
            return hashes;
        }

        /** Site-relative links ("news/") become absolute under the root, host-relative ones ("/x") under the host. */
        String resolve(String url) {
            if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                return url;
            }
            return url.startsWith("/") ? hostUrl + url : root + "/" + url;
        }

        JsonElement resolveUrls(JsonElement e) {
            if (e.isJsonArray()) {
                JsonArray copy = new JsonArray();
                for (JsonElement item : e.getAsJsonArray()) {
                    copy.add(resolveUrls(item));
                }
                return copy;
            }
            if (e.isJsonObject()) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (List.of(URL_KEYS).contains(entry.getKey()) && value.isJsonPrimitive()) {
                        copy.addProperty(entry.getKey(), resolve(value.getAsString()));
                    } else {
                        copy.add(entry.getKey(), resolveUrls(value));
                    }
                }
                return copy;
            }
            return e;
        }
    }
}
