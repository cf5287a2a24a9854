// Part of the local stand-in backend for this app: the in-memory store, seeded from seed.json.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Named collections of JSON objects (gson JsonArray of JsonObject), an id sequence per collection,
 * issued tokens and stored files. Every record of a collection has a numeric "id" (users also carry
 * "account_id", equal to it). Objects handed out are the live records: change them inside
 * {@code synchronized (store)} (the router runs every handler under that lock).
 * Top-level seed keys: "settings" (an object) and any number of collections (arrays).
 */
public final class Store {
    private final Map<String, JsonArray> collections = new TreeMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final JsonObject settings;
    private final SecureRandom random = new SecureRandom();
    private Clock clock = Clock.systemDefaultZone();

    /** A stored file: its bytes and content type. */
    public static final class StoredFile {
        public final byte[] bytes;
        public final String contentType;

        StoredFile(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public Store(JsonObject seed) {
        JsonObject s = Json.obj(seed, "settings");
        settings = s == null ? new JsonObject() : s;
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray() && !e.getKey().equals("files")) {
                collections.put(e.getKey(), e.getValue().getAsJsonArray());
            }
        }
        for (JsonElement e : all("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.has("id")) u.addProperty("id", Json.num(u, "account_id", 0));
        }
        for (JsonElement e : Json.array(seed, "files")) {
            JsonObject f = e.getAsJsonObject();
            byte[] bytes = f.has("base64")
                ? Base64.getDecoder().decode(Json.str(f, "base64"))
                : Json.str(f, "text", "").getBytes(StandardCharsets.UTF_8);
            putFile(Json.str(f, "path"), bytes, Json.str(f, "type", "application/octet-stream"));
        }
    }

    /** A store filled from the seed.json resource. */
    public static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public JsonObject settings() {
        return settings;
    }

    // ---- collections ----

    /** The live array of a collection, created empty when absent. */
    public synchronized JsonArray all(String name) {
        return collections.computeIfAbsent(name, k -> new JsonArray());
    }

    /** The records of a collection that pass the test (live objects, new list). */
    public synchronized List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(name)) {
            JsonObject o = e.getAsJsonObject();
            if (test.test(o)) out.add(o);
        }
        return out;
    }

    public synchronized List<JsonObject> list(String name) {
        return where(name, o -> true);
    }

    public synchronized JsonObject first(String name, Predicate<JsonObject> test) {
        List<JsonObject> l = where(name, test);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The record whose field equals the value (compared as text). */
    public synchronized JsonObject findBy(String name, String field, Object value) {
        String v = String.valueOf(value);
        return first(name, o -> v.equals(Json.str(o, field)));
    }

    public synchronized JsonObject get(String name, long id) {
        return findBy(name, "id", id);
    }

    /** Adds the record, giving it the next "id" of that collection when it has none; returns it. */
    public synchronized JsonObject insert(String name, JsonObject record) {
        if (!record.has("id") || record.get("id").isJsonNull()) record.addProperty("id", nextId(name));
        all(name).add(record);
        return record;
    }

    public synchronized boolean delete(String name, long id) {
        JsonArray a = all(name);
        for (int i = 0; i < a.size(); i++) {
            if (String.valueOf(id).equals(Json.str(a.get(i).getAsJsonObject(), "id"))) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Next number of a sequence; a sequence named like a collection starts above its highest id. */
    public synchronized long nextId(String sequence) {
        Long last = sequences.get(sequence);
        if (last == null) {
            last = 0L;
            JsonArray a = collections.get(sequence);
            if (a != null) {
                for (JsonElement e : a) last = Math.max(last, Json.num(e.getAsJsonObject(), "id", 0));
            }
        }
        sequences.put(sequence, last + 1);
        return last + 1;
    }

    // ---- people and places ----

    public synchronized JsonObject user(long accountId) {
        return findBy("users", "account_id", accountId);
    }

    public synchronized JsonObject userByEmail(String email) {
        if (email == null) return null;
        String e = email.trim();
        return first("users", u -> e.equalsIgnoreCase(Json.str(u, "email")));
    }

    public synchronized JsonObject customer(long cusId) {
        return findBy("customers", "cus_id", cusId);
    }

    // ---- tokens ----

    /** Issues a new random token of a kind ("session" for the login token, "bearer" for wms_token). */
    public synchronized String issueToken(String kind, long accountId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(kind + ":" + token, accountId);
        return token;
    }

    /** The account a token of that kind was issued to, or null. */
    public synchronized Long accountOf(String kind, String token) {
        if (token == null || token.isEmpty()) return null;
        return tokens.get(kind + ":" + token);
    }

    // ---- files ----

    public synchronized void putFile(String path, byte[] bytes, String contentType) {
        files.put(path, new StoredFile(bytes, contentType));
    }

    public synchronized StoredFile file(String path) {
        return files.get(path);
    }

    // ---- time ----

    /** Replaces the clock (e.g. Clock.fixed in a test). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The zone of a user: the one the app last sent, else the customer's, else settings.timezone_id. */
    public synchronized ZoneId zone(JsonObject user) {
        ZoneId z = user == null ? null : Times.zone(Json.str(user, "timezone_id"));
        if (z == null && user != null) z = Times.zone(Json.str(customer(Json.num(user, "cus_id", 0)), "timezone_id"));
        if (z == null) z = Times.zone(Json.str(settings, "timezone_id"));
        return z == null ? clock.getZone() : z;
    }

    public synchronized ZonedDateTime now(JsonObject user) {
        return ZonedDateTime.now(clock).withZoneSameInstant(zone(user));
    }

    public synchronized LocalDate today(JsonObject user) {
        return now(user).toLocalDate();
    }
}
