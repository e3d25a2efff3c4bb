// Stand-in for the app's API server (Constants.API_ENDPOINT, GET /?a=ACTION&...) and the image, page and live-status URLs it hands out.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All data lives in {@link #state}, loaded from api-seed.json with "{base}" replaced by
 * http://127.0.0.1:PORT. Users sign in with the Base64 password the app sends and get a token
 * (state "tokens": token to user id) that later calls carry. Answers carry "status" "1", or "0"
 * with "msg". Flagged comments and responses ("flagged":"Y") are left out of later lists. Any
 * path ending .png or .jpg answers a generated placeholder PNG unless an avatar was uploaded
 * there; .html paths answer a small page; *liveStatus.json answers state "live_status".
 */
public class ApiServer {

    public final JSONObject state;
    /** Every API call received, oldest first: its parameters, including "a" and "token". */
    public final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Actions that a test has made fail: they answer HTTP 500 with no body, as a broken server would. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer server;
    private final String base;
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final byte[] placeholder = png(64, 64);
    private int nextId = 1000;

    public ApiServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        state = new JSONObject();
        reset();
        server.createContext("/", this::handle);
    }

    /** Puts the state back to the seed and forgets the calls and uploads so far. */
    public synchronized void reset() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/standin/api-seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), UTF_8).replace("{base}", base));
            for (String key : new ArrayList<String>(state.keySet())) {
                state.remove(key);
            }
            for (String key : seed.keySet()) {
                state.put(key, seed.get(key));
            }
            state.put("tokens", new JSONObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        actions.clear();
        failing.clear();
        uploads.clear();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out;
        String type = "application/json";
        int code = 200;
        if (uploads.containsKey(path)) {
            out = uploads.get(path);
            type = "image/png";
        } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
            out = placeholder;
            type = "image/png";
        } else if (path.endsWith(".html")) {
            out = ("<html><body><h1>" + path + "</h1></body></html>").getBytes(UTF_8);
            type = "text/html";
        } else if (path.endsWith("liveStatus.json")) {
            out = state.optJSONObject("live_status").toString().getBytes(UTF_8);
        } else if (path.equals("/")) {
            JSONObject p = new JSONObject();
            byte[] file = null;
            try {
                params(ex.getRequestURI().getRawQuery(), p);
                String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (ct.startsWith("multipart/form-data")) {
                    String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
                    for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                        int h = part.indexOf("\r\n\r\n");
                        Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(h, 0)));
                        if (h < 0 || !m.find()) continue;
                        String value = part.substring(h + 4, part.length() - 2);
                        if (m.group(1).equals("file")) {
                            file = value.getBytes(ISO_8859_1);
                            p.put("file", file.length + " bytes");
                        } else {
                            p.put(m.group(1), value);
                        }
                    }
                } else {
                    params(new String(body, UTF_8), p);
                }
                actions.add(p);
                if (failing.contains(p.optString("a"))) {
                    code = 500;
                    out = new byte[0];
                } else {
                    out = answer(p, file).toString().getBytes(UTF_8);
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = ("{\"status\":\"0\",\"msg\":" + JSONObject.quote(e.toString()) + "}").getBytes(UTF_8);
            }
        } else {
            code = 404;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(JSONObject p, byte[] file) throws JSONException {
        String a = p.optString("a");
        String creatorId = p.optString("creatorid");
        JSONObject me = find("users", "id", state.getJSONObject("tokens").optString(p.optString("token")));
        switch (a) {
            case "loadConfig":
                return new JSONObject().put("ak", state.get("ak")).put("wldata",
                        new JSONObject().put("theme", state.get("theme")).put("appInfo", state.get("appInfo")));
            case "register": {
                String email = p.optString("user").trim();
                if (email.isEmpty() || password(p, "pass").isEmpty()) return fail("E-mail and password are required");
                if (find("users", "email", email) != null) return fail("An account already exists for " + email);
                list("users").put(new JSONObject().put("id", newId("u")).put("email", email).put("pass", password(p, "pass"))
                        .put("name", p.optString("name")).put("image", "").put("bio", "").put("zipcode", "").put("mobile", "")
                        .put("gender", "").put("public", "Y").put("birthday", 0).put("memberships", new JSONArray())
                        .put("votes", new JSONObject()).put("loves", new JSONArray()));
                return ok();
            }
            case "login": {
                JSONObject u = find("users", "email", p.optString("user").trim());
                if (u == null || !u.getString("pass").equals(password(p, "pass"))) return fail("Wrong e-mail or password");
                String token = UUID.randomUUID().toString().replace("-", "");
                state.getJSONObject("tokens").put(token, u.getString("id"));
                return user(u).put("status", "1").put("token", token);
            }
            case "forgot": {
                JSONObject u = find("users", "email", p.optString("user").trim());
                if (u == null) return fail("No account for " + p.optString("user"));
                u.put("reset_requested", now());
                return ok().put("msg", "A reset link was sent to " + u.getString("email"));
            }
            case "getTerms":
                return ok().put("terms", state.get("terms"));
            case "dashboard":
                return ok().put("creators", list("creators")).put("carousels", list("carousels"));
            case "getPackages":
                return ok().put("packages", new JSONArray(where("packages", "creator_id", creatorId)));
            case "getGrid": {
                String type = p.optString("contenttype");
                String search = p.optString("search").trim().toLowerCase();
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject i : where("items", "creator_id", creatorId)) {
                    if ((type.isEmpty() || type.startsWith("all") || type.equals(i.optString("type"))) && matches(i, search)) {
                        found.add(new JSONObject(i.toString()).put("comments_amount", where("comments", "item_id", i.getString("id")).size())
                                .put("shareurl", base + "/share/" + i.getString("id") + ".html"));
                    }
                }
                found.sort(Comparator.comparingLong((JSONObject i) -> -i.optLong("creation_time")));
                return page(found, p, "total_content_amount", "content");
            }
            case "getComments": {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject c : where("comments", "item_id", p.optString("itemid"))) found.add(byAuthor(c));
                found.sort(Comparator.comparingLong((JSONObject c) -> -c.optLong("creation_time")));
                return page(found, p, "totalComments", "comments");
            }
            case "getForums": {
                JSONArray forums = new JSONArray();
                for (JSONObject f : where("forums", "creator_id", creatorId)) {
                    forums.put(new JSONObject(f.toString()).put("count", String.valueOf(where("topics", "forumid", f.getString("forumid")).size())));
                }
                return ok().put("forums", forums);
            }
            case "getForumTopics": {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject t : where("topics", "forumid", p.optString("forumid"))) {
                    found.add(byAuthor(t).put("count", where("responses", "topicid", t.getString("id")).size()));
                }
                Comparator<JSONObject> recent = Comparator.comparingLong((JSONObject t) -> -t.optLong("last_post_time"));
                found.sort(p.optString("type").equals("active") ? Comparator.comparingInt((JSONObject t) -> -t.optInt("count")).thenComparing(recent) : recent);
                return page(found, p, "total", "topics");
            }
            case "getForumResponses": {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject r : where("responses", "topicid", p.optString("topicid"))) found.add(byAuthor(r));
                found.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("creation_time")));
                return page(found, p, "total", "responses");
            }
            case "getUserById": {
                JSONObject u = find("users", "id", p.optString("userid"));
                if (u == null) return fail("No such user");
                JSONObject r = ok().put("id", u.get("id")).put("name", u.get("name")).put("image", u.get("image"))
                        .put("user_image", u.get("image")).put("public", u.get("public"));
                return u.optString("public").equals("Y") ? r.put("bio", u.get("bio")) : r;
            }
            default:
                break;
        }
        if (me == null) return fail("Please log in again");
        String myId = me.getString("id");
        switch (a) {
            case "getUser":
                return user(me).put("status", "1").put("token", p.optString("token"));
            case "updateDeviceToken":
                me.put("device_token", p.optString("device_token"));
                return ok();
            case "postUserInfo":
                for (String k : new String[] {"name", "bio", "zipcode", "mobile", "gender", "public"}) {
                    if (p.has(k)) me.put(k, p.getString(k));
                }
                if (p.has("birthday")) me.put("birthday", p.optLong("birthday", 0));
                if (p.has("password")) me.put("pass", password(p, "password"));
                return user(me).put("status", "1");
            case "postAvatar": {
                if (file == null) return fail("No image received");
                String path = "/avatars/" + myId + "-" + newId("") + ".png";
                uploads.put(path, file);
                me.put("image", base + path);
                return ok().put("avatar", base + path);
            }
            case "setNotifications": {
                JSONObject m = find(me.getJSONArray("memberships"), "id", creatorId);
                if (m == null) return fail("No membership");
                m.put("can_email", p.optString("email", "N")).put("can_call", p.optString("phonecalls", "N"))
                        .put("can_push", p.optString("push", "N")).put("can_sms", p.optString("sms", "N"));
                return ok();
            }
            case "cancelMembership":
                return remove(me.getJSONArray("memberships"), "id", creatorId) ? ok() : fail("No membership");
            case "saveIAB": {
                String cid = p.optString("creatorId");
                JSONObject pack = find("packages", "creator_id", cid);
                if (pack == null) return fail("No package");
                remove(me.getJSONArray("memberships"), "id", cid);
                me.getJSONArray("memberships").put(new JSONObject().put("id", cid).put("access_level", pack.optString("access_level"))
                        .put("next_access_level", "").put("membership_date", String.valueOf(now())).put("founding_member", "N")
                        .put("purchased_location", "android").put("email_frequency", "weekly").put("can_email", "Y").put("can_sms", "Y")
                        .put("can_call", "Y").put("can_push", "Y").put("special_membership", "N").put("seen", "0"));
                return ok();
            }
            case "comment": {
                String text = p.optString("comment").trim();
                if (text.isEmpty()) return fail("Message is required");
                if (find("items", "id", p.optString("itemid")) == null) return fail("No such item");
                String id = newId("c");
                list("comments").put(new JSONObject().put("id", id).put("item_id", p.optString("itemid")).put("user_id", myId)
                        .put("text", text).put("creation_time", now()));
                return ok().put("generated_id", id);
            }
            case "removeComment":
                return removeOwn("comments", p.optString("commentid"), myId);
            case "flagComment":
                return flag("comments", p.optString("commentid"));
            case "love": {
                JSONObject item = find("items", "id", p.optString("itemid"));
                if (item == null) return fail("No such item");
                JSONArray loves = me.getJSONArray("loves");
                boolean loved = indexOf(loves, item.getString("id")) >= 0;
                if (p.optString("val").equals("Y") && !loved) {
                    loves.put(item.getString("id"));
                    item.put("loves", item.optInt("loves") + 1);
                } else if (p.optString("val").equals("N") && loved) {
                    loves.remove(indexOf(loves, item.getString("id")));
                    item.put("loves", Math.max(0, item.optInt("loves") - 1));
                }
                return ok().put("loves", item.optInt("loves"));
            }
            case "answerPoll": {
                JSONObject item = find("items", "id", p.optString("itemid"));
                JSONObject chosen = item == null ? null : find(item.optJSONArray("options"), "item", p.optString("optionid"));
                if (chosen == null) return fail("No such poll option");
                JSONObject before = find(item.getJSONArray("options"), "item", me.getJSONObject("votes").optString(item.getString("id")));
                if (before != null) before.put("votes", before.optInt("votes") - 1);
                chosen.put("votes", chosen.optInt("votes") + 1);
                me.getJSONObject("votes").put(item.getString("id"), chosen.getString("item"));
                return ok().put("options", item.getJSONArray("options"));
            }
            case "postForumTopic": {
                if (p.optString("title").trim().isEmpty() || p.optString("text").trim().isEmpty()) return fail("Title and message are required");
                if (find("forums", "forumid", p.optString("forumid")) == null) return fail("No such forum");
                String id = newId("t");
                list("topics").put(new JSONObject().put("id", id).put("forumid", p.optString("forumid")).put("user_id", myId)
                        .put("title", p.optString("title").trim()).put("text", p.optString("text").trim())
                        .put("creation_time", now()).put("last_post_time", now()));
                return ok().put("generated_id", id);
            }
            case "postForumResponse": {
                JSONObject topic = find("topics", "id", p.optString("topicid"));
                if (topic == null) return fail("No such topic");
                if (p.optString("text").trim().isEmpty()) return fail("Message is required");
                String id = newId("r");
                list("responses").put(new JSONObject().put("id", id).put("topicid", topic.getString("id")).put("user_id", myId)
                        .put("text", p.optString("text").trim()).put("creation_time", now()));
                topic.put("last_post_time", now());
                return ok().put("generated_id", id);
            }
            case "removeForumResponse":
                return removeOwn("responses", p.optString("responseid"), myId);
            case "removeForumTopic": {
                JSONObject answer = removeOwn("topics", p.optString("topicid"), myId);
                if (answer.getString("status").equals("1")) remove(list("responses"), "topicid", p.optString("topicid"));
                return answer;
            }
            case "flagForumResponse":
                return flag("responses", p.optString("responseid"));
            default:
                return fail("Unknown action " + a);
        }
    }

    // ---- helpers ----

    private static void params(String query, JSONObject into) throws JSONException {
        if (query == null) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** The app sends passwords Base64-encoded with a trailing line break. */
    private static String password(JSONObject p, String key) {
        try {
            return new String(Base64.getMimeDecoder().decode(p.optString(key)), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "1");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", "0").put("msg", msg);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private JSONArray list(String key) throws JSONException {
        return state.getJSONArray(key);
    }

    private JSONObject find(String key, String field, String value) throws JSONException {
        return find(list(key), field, value);
    }

    private static JSONObject find(JSONArray arr, String field, String value) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString(field).equals(value)) return o;
        }
        return null;
    }

    /** Entries whose field equals value, leaving out flagged ones. */
    private List<JSONObject> where(String key, String field, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray arr = list(key);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o.optString(field).equals(value) && !o.optString("flagged").equals("Y")) found.add(o);
        }
        return found;
    }

    private static boolean remove(JSONArray arr, String field, String value) {
        boolean removed = false;
        for (int i = arr.length() - 1; i >= 0; i--) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString(field).equals(value)) {
                arr.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static int indexOf(JSONArray arr, String value) {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.optString(i).equals(value)) return i;
        }
        return -1;
    }

    private JSONObject removeOwn(String key, String id, String myId) throws JSONException {
        JSONObject o = find(key, "id", id);
        if (o == null) return fail("Not found");
        if (!o.optString("user_id").equals(myId)) return fail("You can only remove your own posts");
        remove(list(key), "id", id);
        return ok();
    }

    private JSONObject flag(String key, String id) throws JSONException {
        JSONObject o = find(key, "id", id);
        if (o == null) return fail("Not found");
        o.put("flagged", "Y");
        return ok();
    }

    private boolean matches(JSONObject item, String search) {
        if (search.isEmpty()) return true;
        JSONArray tags = item.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optString(i).equalsIgnoreCase(search)) return true;
        }
        String title = item.optString("title").toLowerCase();
        for (String word : search.split("\\s+")) {
            if (!title.contains(word)) return false;
        }
        return true;
    }

    /** A copy with the author's current name, image and creator flag. */
    private JSONObject byAuthor(JSONObject o) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        JSONObject u = find("users", "id", o.optString("user_id"));
        if (u != null) {
            copy.put("user_name", u.optString("name")).put("user_image", u.optString("image")).put("is_creator", u.optString("is_creator", "N"));
        }
        return copy;
    }

    /** The user as the app reads it, without the password. */
    private static JSONObject user(JSONObject u) throws JSONException {
        JSONObject copy = new JSONObject(u.toString());
        copy.remove("pass");
        return copy.put("user_image", u.optString("image"));
    }

    private static JSONObject page(List<JSONObject> all, JSONObject p, String totalKey, String listKey) throws JSONException {
        int size = Math.max(1, p.optInt("pagesize", 20));
        int from = Math.min(all.size(), Math.max(0, p.optInt("pageindex", 0)) * size);
        return ok().put(totalKey, String.valueOf(all.size())).put(listKey, new JSONArray(all.subList(from, Math.min(all.size(), from + size))));
    }

    /** A grey checkered RGB PNG, built by hand so no desktop graphics are needed. */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int v = (x / 8 + y / 8) % 2 == 0 ? 0x88 : 0xbb;
                raw.write(v);
                raw.write(v);
                raw.write(v);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(ISO_8859_1));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
