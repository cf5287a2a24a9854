// Part of the local stand-in backend for this app: claims and business trips (lists, approvals, revisions, uploads, PDFs).
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static stub.backend.CoreRoutes.cusId;
import static stub.backend.CoreRoutes.id;
import static stub.backend.CoreRoutes.sameCustomer;
import static stub.backend.CoreRoutes.url;
import static stub.backend.Router.API;

/**
 * Area "claim". Collections (seed: seed_claim.json, added at start):
 * <ul>
 * <li>"claims": {id, cus_id, account_id (requester), claim_code, claim_token, created_at, index_status
 * (0 rejected, 1 waiting, 2 partly approved, 3 approved, 4 sent back for revision, 5 draft), claim_status
 * Y (N once deleted), approvers[{account_id, level, status, approved_date, approved_note}] (status 1
 * queued, 2 waiting for that approver, 3 approved, 0 rejected, 4 asked for revision), items[{id,
 * claim_category_id, currency_code, detail_date, detail_description, detail_value, rate, detail_value_default,
 * additional_*, attachments[{id, file_name, path}]}], claim_verified Y|N, verify_status WAITING|VERIFIED|
 * REJECTED|REVISION, verify_data[], verified_attachment[], transfer_receipt PROVIDED|NOT_PROVIDED,
 * history[{account_id, approved_status, approved_note, approved_date}]}.</li>
 * <li>"business_trips": the same approval fields (index_status, answered as bit_status), bit_token, code,
 * bit_description and items[{id, bit_departure, bit_destination, bit_travel_date, bit_return_date,
 * bit_transportation, bit_type DOMESTIC|INTERNATIONAL, attachments[...]}].</li>
 * <li>"claim_types" (also in seed.json: name, limit, need_attachment; this area's seed adds the limit
 * rules, code and additional fields), "claim_settings" per customer (default_currency, usd_currency,
 * monthly_claim_limit, verification), "currency_rates" {from, to, date, rate}, "transportations",
 * "allowances".</li>
 * </ul>
 * Requests name records by id or token; only the requester changes a submission, only the approver
 * whose turn it is decides it. Every decision mails and notifies (the app sends those on).
 */
public final class ClaimRoutes {
    static final String CLAIMS = "claims";
    static final String TRIPS = "business_trips";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.US);
    static final long MAX_UPLOAD = 5L * 1024 * 1024;

    private ClaimRoutes() {
    }

    public static void register(Router r, Store s) {
        seed(s);
        r.post(API + "claim-type/index-export", req -> claimTypes(s, req));
        r.post(API + "currency/group", req -> currencies(s, req));
        r.post(API + "currency/get-rate", req -> getRate(s, req));
        r.post(API + "claim/limit", req -> limit(s, req));
        r.post(API + "claim/index", req -> claimList(s, req, false));
        r.post(API + "claim/approve-list", req -> claimList(s, req, true));
        r.post(API + "claim/show", req -> claimShow(s, req));
        r.post(API + "claim/history", req -> history(s, req, CLAIMS));
        r.post(API + "claim/store", req -> claimSave(s, req, false));
        r.post(API + "claim/edit", req -> claimSave(s, req, true));
        r.post(API + "claim/delete", req -> delete(s, req, CLAIMS));
        r.post(API + "claim/change-status", req -> claimChangeStatus(s, req));
        r.post(API + "claim/revision", req -> revise(s, req, CLAIMS, "claim_token"));
        r.post(API + "claim/upload", req -> upload(s, req, "claim"));
        r.post(API + "claim/generate-pdf", req -> claimPdf(s, req));

        r.post(API + "business-trip/index", req -> tripList(s, req, false));
        r.post(API + "business-trip/approvelist", req -> tripList(s, req, true));
        r.post(API + "business-trip/show", req -> tripShow(s, req));
        r.post(API + "business-trip/history", req -> history(s, req, TRIPS));
        r.post(API + "business-trip/store", req -> tripSave(s, req, false));
        r.post(API + "business-trip/edit", req -> tripSave(s, req, true));
        r.post(API + "business-trip/delete", req -> delete(s, req, TRIPS));
        r.post(API + "business-trip/changestatus", req -> tripChangeStatus(s, req));
        r.post(API + "business-trip/revision", req -> revise(s, req, TRIPS, "bit_token"));
        r.post(API + "business-trip/upload", req -> upload(s, req, "business-trip"));
        r.post(API + "transportation/index", req -> transportations(s, req));
        r.post(API + "allowance/index", req -> allowances(s, req));
    }

    /** Adds the collections of seed_claim.json to the store. */
    private static void seed(Store s) {
        try (InputStream in = ClaimRoutes.class.getResourceAsStream("/seed_claim.json")) {
            if (in == null) return;
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.setLenient(true);
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (!e.getValue().isJsonArray() || e.getKey().equals("files")) continue;
                for (JsonElement rec : e.getValue().getAsJsonArray()) {
                    JsonObject o = rec.getAsJsonObject();
                    JsonObject same = o.has("id") ? s.get(e.getKey(), Json.num(o, "id", 0)) : null;
                    if (same == null) {
                        s.all(e.getKey()).add(o);
                    } else {
                        // a record of seed.json with the same id gets this seed's extra fields
                        for (Map.Entry<String, JsonElement> f : o.entrySet()) same.add(f.getKey(), f.getValue());
                    }
                }
            }
            for (JsonElement e : Json.array(seed, "files")) {
                JsonObject f = e.getAsJsonObject();
                byte[] bytes = f.has("base64") ? java.util.Base64.getDecoder().decode(Json.str(f, "base64"))
                    : Json.str(f, "text", "").getBytes(StandardCharsets.UTF_8);
                s.putFile(Json.str(f, "path"), bytes, Json.str(f, "type", "application/octet-stream"));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared helpers ----

    static JsonObject settings(Store s, JsonObject user) {
        JsonObject c = s.findBy("claim_settings", "cus_id", cusId(user));
        return c == null ? Json.o("default_currency", "IDR", "usd_currency", "USD", "monthly_claim_limit", 0, "verification", true) : c;
    }

    static String defaultCurrency(Store s, JsonObject user) {
        return Json.str(settings(s, user), "default_currency", "IDR");
    }

    static String name(Store s, long accountId) {
        JsonObject u = s.user(accountId);
        return u == null ? "" : Json.str(u, "name", "");
    }

    static String today(Store s, JsonObject user) {
        return s.today(user).format(Times.DATE);
    }

    static String now(Store s, JsonObject user) {
        return s.now(user).format(Times.DATE_TIME);
    }

    static String token() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** The record of that collection the request names by id (id or bit_id), live; null when absent or of another customer. */
    static JsonObject record(Store s, Req req, String collection) {
        JsonObject rec = s.get(collection, req.num(-1, "id"));
        return rec != null && Json.num(rec, "cus_id", -1) == cusId(req.user) ? rec : null;
    }

    static JsonObject entry(JsonObject rec, long accountId) {
        for (JsonElement e : Json.array(rec, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "account_id", -1) == accountId) return e.getAsJsonObject();
        }
        return null;
    }

    /** The approver whose turn it is (status 2), or null. */
    static JsonObject waiting(JsonObject rec) {
        for (JsonElement e : Json.array(rec, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "status", -1) == 2) return e.getAsJsonObject();
        }
        return null;
    }

    /** The approver shown on the row: the one waiting, else the last who acted. */
    static JsonObject current(JsonObject rec) {
        JsonObject w = waiting(rec);
        if (w != null) return w;
        JsonObject last = null;
        for (JsonElement e : Json.array(rec, "approvers")) {
            long st = Json.num(e.getAsJsonObject(), "status", -1);
            if (st == 0 || st == 3 || st == 4) last = e.getAsJsonObject();
        }
        return last;
    }

    /** Both collections keep the status in index_status (read so by CoreRoutes' totals); trips answer it as bit_status. */
    static String statusField(String collection) {
        return "index_status";
    }

    /** Sends the submission (back) to its approvers from level 1: first waiting, the rest queued. */
    static void startApproval(Store s, JsonObject rec, JsonObject requester, String statusField) {
        JsonArray approvers = new JsonArray();
        int level = 1;
        for (String a : Json.strings(Json.array(requester, "approver_ids"))) {
            approvers.add(Json.o("account_id", Long.parseLong(a), "level", level, "status", level == 1 ? 2 : 1,
                "approved_date", null, "approved_note", ""));
            level++;
        }
        rec.add("approvers", approvers);
        // with no approver configured the submission is approved as it is sent
        rec.addProperty(statusField, approvers.size() == 0 ? 3 : 1);
        rec.addProperty("verify_status", "WAITING");
        rec.addProperty("claim_verified", "N");
    }

    static List<JsonObject> approverRows(Store s, JsonObject rec) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Json.array(rec, "approvers")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject u = s.user(Json.num(a, "account_id", 0));
            out.add(Json.o("account_id", Json.num(a, "account_id", 0),
                "approved_date", Json.str(a, "approved_date", ""),
                "approved_note", Json.str(a, "approved_note", ""),
                "approved_status", Json.num(a, "status", 1),
                "name", u == null ? "" : Json.str(u, "name", ""),
                "position", u == null ? "" : Json.str(u, "position", "")));
        }
        return out;
    }

    /** The caller's approvers, in the shape of the filter screen's approver checklist. */
    static JsonArray myApprovers(Store s, JsonObject user) {
        JsonArray out = new JsonArray();
        for (String a : Json.strings(Json.array(user, "approver_ids"))) {
            JsonObject u = s.user(Long.parseLong(a));
            if (u == null) continue;
            out.add(Json.o("account_id", id(u), "cus_id", cusId(u), "employeeName", Json.str(u, "name", ""),
                "u_image", Json.str(u, "photo", ""), "u_name", Json.str(u, "name", "")));
        }
        return out;
    }

    /** The statuses the list asks for: a list, one number, or nothing (all). */
    static Set<String> statuses(Req req) {
        JsonElement e = req.params.get("index_status");
        Set<String> out = new HashSet<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            out.addAll(Json.strings(e.getAsJsonArray()));
        } else {
            out.add(e.getAsString());
        }
        return out;
    }

    /** One filter of the "filters" object: {matchMode, value}. */
    static JsonObject filter(Req req, String key) {
        JsonObject f = Json.obj(Json.obj(req.params, "filters"), key);
        if (f == null || f.get("value") == null || f.get("value").isJsonNull()) return null;
        return f;
    }

    static List<String> values(JsonObject f) {
        JsonElement v = f.get("value");
        if (v.isJsonArray()) return Json.strings(v.getAsJsonArray());
        List<String> one = new ArrayList<>();
        one.add(v.getAsString());
        return one;
    }

    /** A date filter's [from, to] against a date field (either end may be missing). */
    static boolean dateMatch(JsonObject filter, String date) {
        if (filter == null) return true;
        List<String> v = values(filter);
        LocalDate from = v.isEmpty() ? null : Times.date(v.get(0));
        LocalDate to = v.size() < 2 ? from : Times.date(v.get(1));
        LocalDate d = Times.date(date);
        return d != null && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    static boolean textMatch(JsonObject filter, String text) {
        if (filter == null) return true;
        List<String> v = values(filter);
        return v.isEmpty() || Paging.search(Json.o("t", text == null ? "" : text), v.get(0), "t");
    }

    static boolean approverMatch(Store s, JsonObject filter, JsonObject rec) {
        if (filter == null) return true;
        List<String> names = values(filter);
        if (names.isEmpty()) return true;
        for (JsonElement e : Json.array(rec, "approvers")) {
            if (names.contains(name(s, Json.num(e.getAsJsonObject(), "account_id", 0)))) return true;
        }
        return false;
    }

    /** Sorts by the order field (one of the allowed ones, else id), cuts the page of skip/limit. */
    static Paging.Page page(List<JsonObject> rows, Req req, Set<String> orderFields) {
        String order = req.strOr("id", "order");
        if (!orderFields.contains(order)) order = "id";
        String sortKey = order.equals("id") ? "id" : "sort_" + order;
        boolean desc = !"ASC".equalsIgnoreCase(req.strOr("DESC", "sortOrder"));
        List<JsonObject> sorted = Paging.sort(rows, sortKey, desc);
        int limit = (int) req.num(0, "limit");
        int skip = (int) req.num(0, "skip");
        return new Paging.Page(Paging.cut(sorted, skip, limit), sorted.size());
    }

    // ---- mails and notifications the app sends on ----

    static void tell(Store s, JsonArray mails, JsonArray notifs, JsonObject rec, String type, long to, String subject, String body) {
        JsonObject u = s.user(to);
        if (u == null) return;
        long status = Json.num(rec, statusField(type.equals("business_trip") ? TRIPS : CLAIMS), 1);
        JsonObject settings = s.settings();
        if (!Json.str(u, "email", "").isEmpty()) {
            mails.add(Json.o("data", Json.o("name", Json.str(u, "name", ""), "code", Json.str(rec, type.equals("claim") ? "claim_code" : "code", ""),
                    "message", body),
                "bcc", new JsonArray(), "cc", new JsonArray(), "file_name", "",
                "from", Json.str(settings, "mail_from", ""), "from_name", Json.str(settings, "mail_from_name", ""),
                "subject", subject, "to", Json.arr(List.of(Json.str(u, "email", "")))));
        }
        String fb = Json.str(u, "firebase_token", "");
        if (!fb.isEmpty()) {
            notifs.add(Json.o("data", Json.o("request_id", Json.str(rec, "id"), "request_status", status, "submission_type", type,
                    "user_type", Json.str(u, "user_type", ""), "comment_id", "", "cus_id", Json.str(rec, "cus_id"),
                    "parent_id", "", "project_id", "", "room_id", "", "message_id", "", "account_id", String.valueOf(to)),
                "notification", Json.o("body", body, "click_action", type.toUpperCase(Locale.ROOT), "thumbnail", "", "title", subject),
                "to", fb, "token", ""));
        }
    }

    /** Tells whoever the submission now waits for, or the requester once it is decided. */
    static void announce(Store s, JsonObject rec, String type, String what, JsonArray mails, JsonArray notifs) {
        String label = type.equals("claim") ? "Claim " + Json.str(rec, "claim_code", "") : "Business trip " + Json.str(rec, "code", "");
        long requester = Json.num(rec, "account_id", 0);
        JsonObject w = waiting(rec);
        if (w != null) {
            tell(s, mails, notifs, rec, type, Json.num(w, "account_id", 0), label + " needs your approval",
                label + " from " + name(s, requester) + " is waiting for your approval.");
        }
        if (!what.equals("submitted")) {
            tell(s, mails, notifs, rec, type, requester, label + " " + what, label + " was " + what + ".");
        }
    }

    static Reply decided(String message, JsonArray mails, JsonArray notifs) {
        return Reply.ok(message, null).with("email", mails).with("notif", notifs).with("errList", new JsonArray());
    }

    // ---- approve / reject / revise, shared by claims and trips ----

    /** Stops unless the caller is the approver whose turn it is at that level. */
    static JsonObject turn(JsonObject rec, JsonObject user, long level) {
        JsonObject me = entry(rec, id(user));
        if (me == null || Json.num(me, "status", -1) != 2 || (level > 0 && Json.num(me, "level", -1) != level)) {
            throw Reply.stop(Reply.fail(403, "Not allowed", "This request is not waiting for your approval"));
        }
        return me;
    }

    /** Approve (3) moves on to the next level or closes the request; reject (0) closes it. */
    static void decide(Store s, JsonObject rec, JsonObject me, int status, String note, String statusField, JsonObject user) {
        me.addProperty("status", status);
        me.addProperty("approved_note", note);
        me.addProperty("approved_date", now(s, user));
        if (status == 0) {
            rec.addProperty(statusField, 0);
            return;
        }
        JsonObject next = null;
        for (JsonElement e : Json.array(rec, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "status", -1) == 1) {
                next = e.getAsJsonObject();
                break;
            }
        }
        if (next != null) {
            next.addProperty("status", 2);
            rec.addProperty(statusField, 2);
        } else {
            rec.addProperty(statusField, 3);
        }
    }

    static Reply revise(Store s, Req req, String collection, String tokenField) {
        sameCustomer(req);
        req.need(tokenField, "note");
        JsonObject rec = s.findBy(collection, tokenField, req.str(tokenField));
        if (rec == null || !"Y".equals(Json.str(rec, "claim_status", "Y"))) return Reply.fail(404, "Not found", "No such request");
        JsonObject me = turn(rec, req.user, 0);
        me.addProperty("status", 4);
        me.addProperty("approved_note", req.str("note"));
        me.addProperty("approved_date", now(s, req.user));
        rec.addProperty(statusField(collection), 4);
        Json.array(rec, "history").add(Json.o("account_id", id(req.user), "approved_status", 4,
            "approved_note", req.str("note"), "approved_date", now(s, req.user), "created_at", now(s, req.user)));
        JsonArray mails = new JsonArray();
        JsonArray notifs = new JsonArray();
        announce(s, rec, collection.equals(TRIPS) ? "business_trip" : "claim", "sent back for revision by " + name(s, id(req.user)), mails, notifs);
        return decided("Revision has been requested", mails, notifs);
    }

    static Reply history(Store s, Req req, String collection) {
        sameCustomer(req);
        JsonObject rec = record(s, req, collection);
        if (rec == null || !mayRead(rec, req.user)) return Reply.fail(404, "Not found", "No such request");
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(rec, "history")) {
            JsonObject h = e.getAsJsonObject();
            long who = Json.num(h, "account_id", 0);
            JsonObject u = s.user(who);
            out.add(Json.o("account_id", who, "approved_date", Json.str(h, "approved_date", ""),
                "approved_note", Json.str(h, "approved_note", ""), "approved_status", Json.num(h, "approved_status", 4),
                "created_at", Json.str(h, "created_at", ""), "name", name(s, who),
                "position", u == null ? "" : Json.str(u, "position", "")));
        }
        return Reply.ok("Success", out);
    }

    static boolean mayRead(JsonObject rec, JsonObject user) {
        return Json.num(rec, "account_id", -1) == id(user) || entry(rec, id(user)) != null;
    }

    /** Soft delete by the requester while the request is still open (1, 2, 4) or a draft. */
    static Reply delete(Store s, Req req, String collection) {
        req.need("id");
        JsonObject rec = s.get(collection, req.num(-1, "id"));
        if (rec == null || !"Y".equals(Json.str(rec, "claim_status", "Y")) || Json.num(rec, "cus_id", -1) != cusId(req.user)) {
            return Reply.fail(404, "Not found", "No such request");
        }
        if (Json.num(rec, "account_id", -1) != id(req.user)) return Reply.fail(403, "Not allowed", "Only the requester can delete it");
        long st = Json.num(rec, statusField(collection), -1);
        if (st == 0 || st == 3) return Reply.fail(409, "Not allowed", "A decided request can't be deleted");
        rec.addProperty("claim_status", "N");
        return Reply.ok("Deleted", null).with("message_detail", "Data has been deleted").with("errList", new JsonArray())
            .with("errMsg", "").with("email", new JsonArray()).with("notif", new JsonArray());
    }

    /** Keeps the file (fileKey, at most 5 MB) under documents/{cus}/{folder}/ and answers its stored name. */
    static Reply upload(Store s, Req req, String folder) {
        Req.FilePart f = req.file("fileKey");
        if (f == null || f.bytes.length == 0) return Reply.fail(400, "Bad request", "fileKey is required");
        if (f.bytes.length > MAX_UPLOAD) return Reply.fail(413, "File too large", "The file is larger than 5 MB");
        String base = f.filename == null ? "file" : f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String stored = s.nextId("claim_uploads") + "_" + base;
        s.putFile(Router.DOCS + cusId(req.user) + "/" + folder + "/" + stored, f.bytes, f.contentType);
        return Reply.ok("File uploaded", null).with("file_name", stored).with("message_detail", "File uploaded");
    }

    /** Stored attachments named by the request (uploaded before, or already on the record). */
    static JsonArray attachments(Store s, JsonObject user, String folder, List<String> names, String errorPrefix, List<String> errors) {
        JsonArray out = new JsonArray();
        for (String n : names) {
            String path = Router.DOCS + cusId(user) + "/" + folder + "/" + n;
            if (s.file(path) == null) {
                errors.add(errorPrefix + "attachment " + n + " was not uploaded");
                continue;
            }
            out.add(Json.o("id", s.nextId("claim_attachments"), "file_name", n, "path", path));
        }
        return out;
    }

    // ---- claims ----

    static JsonArray additional(JsonObject type) {
        return Json.array(type, "additional");
    }

    /** A claim type in the app's DataClaimCategory shape; seed.json's "limit" is the monthly limit. */
    static JsonObject category(Store s, JsonObject t, JsonObject user) {
        String cur = defaultCurrency(s, user);
        double monthly = Json.dbl(t, "monthly_limit", Json.dbl(t, "limit", 0));
        JsonObject o = Json.o("id", Json.num(t, "id", 0), "claim_category", Json.str(t, "name", ""),
            "claim_code", Json.str(t, "code", "CT" + Json.str(t, "id")),
            "with_additional_data", additional(t).size() > 0 ? "Y" : "N", "additional", additional(t));
        String[][] kinds = {{"request", "request"}, {"daily", "daily"}, {"weekly", "weekly"}, {"monthly", "monthly"}, {"annually", "annually"}};
        for (String[] k : kinds) {
            double v = k[0].equals("monthly") ? monthly : Json.dbl(t, k[0] + "_limit", 0);
            o.addProperty("is_" + k[0] + "_limit", v > 0 ? "Y" : "N");
            o.addProperty(k[0] + "_currency", cur);
            o.addProperty(k[0] + "_limit", v);
        }
        return o;
    }

    static Reply claimTypes(Store s, Req req) {
        sameCustomer(req);
        JsonArray out = new JsonArray();
        for (JsonObject t : s.where("claim_types", t -> Json.num(t, "cus_id", -1) == cusId(req.user))) out.add(category(s, t, req.user));
        return Reply.ok("Success", out).with("totalRecords", out.size());
    }

    static Reply currencies(Store s, Req req) {
        sameCustomer(req);
        String def = defaultCurrency(s, req.user);
        Set<String> all = new java.util.TreeSet<>();
        all.add(def);
        for (JsonObject r : s.list("currency_rates")) {
            all.add(Json.str(r, "from"));
            all.add(Json.str(r, "to"));
        }
        return Reply.ok("Success", all).with("default_currency", def);
    }

    /** The rate from -> to on a day: the latest rate dated on or before it (1 for one currency); null if none. */
    static Double rate(Store s, String from, String to, LocalDate day) {
        if (from == null || to == null) return null;
        if (from.equalsIgnoreCase(to)) return 1.0;
        JsonObject best = null;
        for (JsonObject r : s.list("currency_rates")) {
            LocalDate d = Times.date(Json.str(r, "date"));
            if (!from.equalsIgnoreCase(Json.str(r, "from")) || !to.equalsIgnoreCase(Json.str(r, "to")) || d == null || d.isAfter(day)) continue;
            if (best == null || Times.date(Json.str(best, "date")).isBefore(d)) best = r;
        }
        return best == null ? null : Json.dbl(best, "rate", 0);
    }

    static Reply getRate(Store s, Req req) {
        req.need("from", "to", "date");
        LocalDate day = Times.date(req.str("date"));
        if (day == null) return Reply.fail(400, "Bad request", "date must be yyyy-MM-dd");
        Double rate = rate(s, req.str("from"), req.str("to"), day);
        if (rate == null) return Reply.fail(404, "Rate not found", "No rate from " + req.str("from") + " to " + req.str("to") + " on " + req.str("date"));
        return Reply.ok("Success", Json.o("date", day.format(Times.DATE), "from", req.str("from"), "rate", rate, "to", req.str("to")));
    }

    /** The requester's claims that count against limits: submitted, not rejected, not deleted. */
    static List<JsonObject> counted(Store s, long accountId, long exceptId) {
        return s.where(CLAIMS, c -> Json.num(c, "account_id", -1) == accountId && Json.num(c, "id", -1) != exceptId
            && "Y".equals(Json.str(c, "claim_status", "Y")) && Json.num(c, "index_status", -1) != 0 && Json.num(c, "index_status", -1) != 5);
    }

    static double monthTotal(Store s, long accountId, LocalDate month, long exceptId) {
        double sum = 0;
        for (JsonObject c : counted(s, accountId, exceptId)) {
            for (JsonElement e : Json.array(c, "items")) {
                LocalDate d = Times.date(Json.str(e.getAsJsonObject(), "detail_date"));
                if (d != null && d.getYear() == month.getYear() && d.getMonth() == month.getMonth()) sum += Json.dbl(e.getAsJsonObject(), "detail_value_default", 0);
            }
        }
        return sum;
    }

    static Reply limit(Store s, Req req) {
        JsonObject set = settings(s, req.user);
        double limit = Json.dbl(set, "monthly_claim_limit", 0);
        double used = monthTotal(s, id(req.user), s.today(req.user), -1);
        String cur = defaultCurrency(s, req.user);
        JsonObject limitClaim = Json.o("business_trip_allowance_day", 0, "business_trip_allowance_day_currency", cur,
            "business_trip_allowance_night", 0, "business_trip_allowance_night_currency", cur, "cash_advance_budget", 0,
            "cash_advance_budget_currency", cur, "monthly_expenses_claim_limit", (long) limit,
            "monthly_expenses_claim_limit_currency", cur, "u_name", Json.str(req.user, "name", ""));
        return Reply.ok("Success", Json.o("current_claim_limit", Math.max(0, limit - used), "current_month_claim", used,
            "default_claim_limit", limit, "default_currency", cur, "limit_claim", limit > 0 ? limitClaim : null));
    }

    /** The period sums of one category for the limit rule: same day, ISO week, month, year as the item. */
    static double periodSum(Store s, long accountId, long categoryId, LocalDate day, String period, long exceptId, List<JsonObject> newItems) {
        double sum = 0;
        List<JsonObject> all = new ArrayList<>(newItems);
        for (JsonObject c : counted(s, accountId, exceptId)) {
            for (JsonElement e : Json.array(c, "items")) all.add(e.getAsJsonObject());
        }
        WeekFields wf = WeekFields.ISO;
        for (JsonObject it : all) {
            if (Json.num(it, "claim_category_id", -1) != categoryId) continue;
            LocalDate d = Times.date(Json.str(it, "detail_date"));
            if (d == null) continue;
            boolean same;
            switch (period) {
                case "daily": same = d.equals(day); break;
                case "weekly": same = d.getYear() == day.getYear() && d.get(wf.weekOfWeekBasedYear()) == day.get(wf.weekOfWeekBasedYear()); break;
                case "monthly": same = d.getYear() == day.getYear() && d.getMonth() == day.getMonth(); break;
                default: same = d.getYear() == day.getYear();
            }
            if (same) sum += Json.dbl(it, "detail_value_default", 0);
        }
        return sum;
    }

    /** Checks and converts the claim_detail items; the errors read as the app shows them. */
    static List<JsonObject> claimItems(Store s, Req req, List<String> errors) {
        List<JsonObject> items = new ArrayList<>();
        JsonArray in = Json.array(req.params, "claim_detail");
        String def = defaultCurrency(s, req.user);
        LocalDate today = s.today(req.user);
        int n = 0;
        for (JsonElement e : in) {
            JsonObject it = e.getAsJsonObject();
            if (Json.bool(it, "new_add", false)) continue; // the list's trailing "add" row
            n++;
            String at = "Item " + n + ": ";
            JsonObject type = s.get("claim_types", Json.num(it, "claim_category_id", -1));
            if (type == null || Json.num(type, "cus_id", -1) != cusId(req.user)) {
                errors.add(at + "choose a category");
                continue;
            }
            LocalDate day = Times.date(Json.str(it, "detail_date"));
            if (day == null) {
                errors.add(at + "date is required");
                continue;
            }
            if (day.isAfter(today)) errors.add(at + "the date can't be later than today");
            double value = Json.dbl(it, "detail_value", 0);
            if (value <= 0) errors.add(at + "the amount must be more than 0");
            String currency = Json.str(it, "currency_code", def);
            Double rate = rate(s, currency, def, day);
            if (rate == null) {
                errors.add(at + "no rate from " + currency + " to " + def + " on " + day.format(Times.DATE));
                continue;
            }
            for (JsonElement a : additional(type)) {
                JsonObject f = a.getAsJsonObject();
                String key = "additional_" + Json.str(f, "name", "").toLowerCase(Locale.ROOT);
                if ("Y".equals(Json.str(f, "show")) && Json.str(it, key, "").trim().isEmpty()) errors.add(at + Json.str(f, "name") + " is required");
            }
            List<String> names = Json.strings(Json.array(it, "attachments"));
            JsonArray atts = attachments(s, req.user, "claim", names, at, errors);
            if (names.isEmpty() && Json.bool(type, "need_attachment", false)) errors.add(at + "a supporting document is required for " + Json.str(type, "name"));
            JsonObject item = Json.o("id", s.nextId("claim_items"), "claim_category_id", Json.num(type, "id", 0),
                "currency_code", currency, "detail_date", day.format(Times.DATE), "detail_description", Json.str(it, "detail_description", ""),
                "detail_value", value, "rate", rate, "detail_value_default", Math.round(value * rate * 100) / 100.0,
                "attachments", atts);
            for (String k : new String[]{"venue", "address", "name", "position", "company", "industry"}) {
                item.addProperty("additional_" + k, Json.str(it, "additional_" + k, ""));
            }
            items.add(item);
        }
        if (n == 0) errors.add("Add at least one item");
        return items;
    }

    /** The category limits (per request, day, week, month, year) and the monthly claim limit. */
    static void checkLimits(Store s, JsonObject user, List<JsonObject> items, long exceptId, List<String> errors) {
        String cur = defaultCurrency(s, user);
        long me = id(user);
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i);
            JsonObject cat = category(s, s.get("claim_types", Json.num(it, "claim_category_id", 0)), user);
            LocalDate day = Times.date(Json.str(it, "detail_date"));
            double v = Json.dbl(it, "detail_value_default", 0);
            String at = "Item " + (i + 1) + " (" + Json.str(cat, "claim_category") + "): ";
            if ("Y".equals(Json.str(cat, "is_request_limit")) && v > Json.dbl(cat, "request_limit", 0)) {
                errors.add(at + "more than the limit of " + cur + " " + money(Json.dbl(cat, "request_limit", 0)) + " per request");
            }
            for (String p : new String[]{"daily", "weekly", "monthly", "annually"}) {
                if (!"Y".equals(Json.str(cat, "is_" + p + "_limit"))) continue;
                double total = periodSum(s, me, Json.num(it, "claim_category_id", 0), day, p, exceptId, items.subList(0, i + 1));
                if (total > Json.dbl(cat, p + "_limit", 0)) {
                    errors.add(at + "the " + p + " limit of " + cur + " " + money(Json.dbl(cat, p + "_limit", 0)) + " is used up");
                }
            }
        }
        double limit = Json.dbl(settings(s, user), "monthly_claim_limit", 0);
        if (limit > 0) {
            Set<String> months = new HashSet<>();
            for (JsonObject it : items) {
                LocalDate d = Times.date(Json.str(it, "detail_date"));
                if (!months.add(d.getYear() + "-" + d.getMonthValue())) continue;
                double sum = monthTotal(s, me, d, exceptId);
                for (JsonObject o : items) {
                    LocalDate od = Times.date(Json.str(o, "detail_date"));
                    if (od.getYear() == d.getYear() && od.getMonth() == d.getMonth()) sum += Json.dbl(o, "detail_value_default", 0);
                }
                if (sum > limit) errors.add("Your claims of " + d.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))
                    + " go over the monthly claim limit of " + cur + " " + money(limit));
            }
        }
    }

    static String money(double v) {
        return String.format(Locale.US, "%,.0f", v);
    }

    static Reply refuse(List<String> errors) {
        JsonArray errList = new JsonArray();
        for (int i = 0; i < errors.size(); i++) errList.add(Json.o("id", i + 1, "msg", errors.get(i)));
        return Reply.fail(422, "Validation failed", String.join("\n", errors)).with("errList", errList)
            .with("error", Json.arr(errors)).with("email", new JsonArray()).with("notif", new JsonArray());
    }

    /** claim/store (new) and claim/edit (the requester's claim while waiting, sent back or a draft). */
    static Reply claimSave(Store s, Req req, boolean edit) {
        sameCustomer(req);
        JsonObject rec = null;
        if (edit) {
            rec = record(s, req, CLAIMS);
            if (rec == null || !"Y".equals(Json.str(rec, "claim_status", "Y"))) return Reply.fail(404, "Not found", "No such claim");
            if (Json.num(rec, "account_id", -1) != id(req.user)) return Reply.fail(403, "Not allowed", "Only the requester can edit this claim");
            long st = Json.num(rec, "index_status", -1);
            if (st != 1 && st != 4 && st != 5) return Reply.fail(409, "Not allowed", "This claim can no longer be edited");
        }
        boolean draft = req.bool(false, "draft");
        List<String> errors = new ArrayList<>();
        List<JsonObject> items = claimItems(s, req, errors);
        if (errors.isEmpty() && !draft) checkLimits(s, req.user, items, rec == null ? -1 : Json.num(rec, "id", -1), errors);
        if (!errors.isEmpty()) return refuse(errors);

        boolean revised = rec != null && Json.num(rec, "index_status", -1) == 4;
        if (rec == null) {
            rec = Json.o("cus_id", cusId(req.user), "account_id", id(req.user), "claim_token", token(), "claim_status", "Y",
                "created_at", now(s, req.user), "transfer_receipt", "NOT_PROVIDED", "verify_data", new JsonArray(),
                "verified_attachment", new JsonArray(), "history", new JsonArray());
            s.insert(CLAIMS, rec);
            rec.addProperty("claim_code", String.format("CLM/%s/%04d", s.today(req.user).format(DateTimeFormatter.ofPattern("yyyy/MM")), Json.num(rec, "id", 0)));
        }
        JsonArray arr = new JsonArray();
        double total = 0;
        Set<String> currencies = new HashSet<>();
        for (JsonObject it : items) {
            arr.add(it);
            total += Json.dbl(it, "detail_value_default", 0);
            currencies.add(Json.str(it, "currency_code"));
        }
        rec.add("items", arr);
        String def = defaultCurrency(s, req.user);
        rec.addProperty("currency", currencies.size() == 1 ? currencies.iterator().next() : def);
        rec.addProperty("total_amount", total);
        rec.addProperty("submit_date", today(s, req.user));
        JsonArray mails = new JsonArray();
        JsonArray notifs = new JsonArray();
        if (draft) {
            rec.addProperty("index_status", 5);
            rec.add("approvers", new JsonArray());
            return decided("Claim has been saved as draft", mails, notifs);
        }
        if (revised) {
            Json.array(rec, "history").add(Json.o("account_id", id(req.user), "approved_status", 1,
                "approved_note", "Revised by the requester", "approved_date", now(s, req.user), "created_at", now(s, req.user)));
        }
        startApproval(s, rec, req.user, "index_status");
        announce(s, rec, "claim", "submitted", mails, notifs);
        return decided(edit ? "Claim has been updated" : "Claim has been submitted", mails, notifs);
    }

    /** The claim in the app's ClaimData shape (list rows). */
    static JsonObject claimRow(Store s, JsonObject c, JsonObject viewer, boolean asApprover, Req req) {
        long requester = Json.num(c, "account_id", 0);
        JsonObject requesterUser = s.user(requester);
        JsonObject shown = asApprover ? entry(c, id(viewer)) : current(c);
        JsonObject rejected = null;
        for (JsonElement e : Json.array(c, "approvers")) if (Json.num(e.getAsJsonObject(), "status", -1) == 0) rejected = e.getAsJsonObject();
        JsonArray details = new JsonArray();
        for (JsonElement e : Json.array(c, "items")) details.add(detail(s, c, e.getAsJsonObject(), req));
        double total = Json.dbl(c, "total_amount", 0);
        Double toUsd = rate(s, defaultCurrency(s, viewer), Json.str(settings(s, viewer), "usd_currency", "USD"), s.today(viewer));
        return Json.o("approval_status", Json.num(c, "index_status", 1),
            "approved_by_name", shown == null ? "" : name(s, Json.num(shown, "account_id", 0)),
            "approver", approverRows(s, c),
            "approver_name", shown == null ? "" : name(s, Json.num(shown, "account_id", 0)),
            "claim_by", requester,
            "claim_date", claimDay(c),
            "claim_token", Json.str(c, "claim_token", ""),
            "claim_detail", details,
            "claim_code", Json.str(c, "claim_code", ""),
            "claim_description", "",
            "claim_status", Json.str(c, "claim_status", "Y"),
            "claim_value", total,
            "created_at", Json.str(c, "created_at", ""),
            "id", Json.num(c, "id", 0),
            "rejected_by_name", rejected == null ? "" : name(s, Json.num(rejected, "account_id", 0)),
            "u_name", Json.str(requesterUser, "name", ""),
            "u_nip", Json.str(requesterUser, "mem_nip", ""),
            "currency", Json.str(c, "currency", defaultCurrency(s, viewer)),
            "total_amount", total,
            "total_amount_usd", toUsd == null ? 0 : Math.round(total * toUsd * 100) / 100.0,
            "approved_by", shown == null ? 0 : Json.num(shown, "account_id", 0),
            "approved_level", shown == null ? 0 : Json.num(shown, "level", 0),
            "claim_verified", Json.str(c, "claim_verified", "N"),
            "verify_data", verifyRows(s, c, "claim_id"));
    }

    /** The submit day as the list shows it ("Wed, 05 Mar 2025"; the rows drop the weekday). */
    static String claimDay(JsonObject c) {
        LocalDate d = Times.date(Json.str(c, "submit_date", Json.str(c, "created_at")));
        return d == null ? "" : d.format(DAY);
    }

    static JsonArray verifyRows(Store s, JsonObject rec, String idField) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(rec, "verify_data")) {
            JsonObject v = e.getAsJsonObject();
            out.add(Json.o("id", Json.num(v, "id", 0), idField, Json.num(rec, "id", 0), "status", Json.str(v, "status", ""),
                "remark", Json.str(v, "remark", ""), "created_at", Json.str(v, "created_at", ""),
                "created_by", Json.num(v, "created_by", 0), "u_name", name(s, Json.num(v, "created_by", 0))));
        }
        return out;
    }

    /** One item in the app's Detail shape. */
    static JsonObject detail(Store s, JsonObject c, JsonObject it, Req req) {
        JsonObject type = s.get("claim_types", Json.num(it, "claim_category_id", 0));
        JsonArray atts = new JsonArray();
        String first = "";
        String firstUrl = "";
        for (JsonElement e : Json.array(it, "attachments")) {
            JsonObject a = e.getAsJsonObject();
            String link = url(req, Json.str(a, "path"));
            if (first.isEmpty()) {
                first = Json.str(a, "file_name", "");
                firstUrl = link;
            }
            atts.add(Json.o("claim_detail_id", Json.num(it, "id", 0), "file_name", Json.str(a, "file_name", ""), "id", Json.num(a, "id", 0), "url", link));
        }
        String def = Json.str(settings(s, s.user(Json.num(c, "account_id", 0))), "default_currency", "IDR");
        Double toUsd = rate(s, def, "USD", s.today(null));
        double valueDefault = Json.dbl(it, "detail_value_default", 0);
        LocalDate d = Times.date(Json.str(it, "detail_date"));
        JsonObject o = Json.o("claim_category", Json.str(type, "name", ""), "claim_category_id", Json.num(it, "claim_category_id", 0),
            "claim_code", Json.str(c, "claim_code", ""), "claim_id", Json.num(c, "id", 0),
            "currency_code", Json.str(it, "currency_code", def), "default_currency", def,
            "detail_date", d == null ? "" : d.format(DAY), "detail_description", Json.str(it, "detail_description", ""),
            "attachments", atts, "detail_doc_file", first, "detail_doc_file_real", first,
            "detail_value", Json.dbl(it, "detail_value", 0), "detail_value_default", valueDefault,
            "detail_value_usd", toUsd == null ? 0 : Math.round(valueDefault * toUsd * 100) / 100.0,
            "file_url", firstUrl, "id", Json.num(it, "id", 0), "additional", type == null ? new JsonArray() : additional(type));
        for (String k : new String[]{"venue", "address", "name", "position", "company", "industry"}) {
            o.addProperty("additional_" + k, Json.str(it, "additional_" + k, ""));
        }
        return o;
    }

    /** Approved and still waiting for the verifier (neither verified nor refused by them). */
    static boolean waitingVerification(JsonObject rec, String statusField) {
        String v = Json.str(rec, "verify_status", "WAITING");
        return Json.num(rec, statusField, -1) == 3 && !"Y".equals(Json.str(rec, "claim_verified", "N"))
            && !v.equals("REJECTED") && !v.equals("REVISION");
    }

    static String showStatus(JsonObject rec, String statusField) {
        long st = Json.num(rec, statusField, -1);
        if (st == 0) return "REJECTED";
        if (st == 4) return "NEED_REVISION";
        if (st != 3) return "PENDING_APPROVAL";
        if ("Y".equals(Json.str(rec, "claim_verified", "N"))) return "VERIFIED";
        String v = Json.str(rec, "verify_status", "WAITING");
        return v.equals("REJECTED") ? "REJECTED" : v.equals("REVISION") ? "NEED_REVISION" : "WAITING_VERIFICATION";
    }

    /**
     * claim/index: the caller's claims by index_status (is_waiting_verification: approved ones the
     * verifier has not closed). claim/approve-list: claims where the caller's approver entry has one
     * of the statuses (2 = waiting for them). Both take filters, order (id | claim_date), paging.
     */
    static Reply claimList(Store s, Req req, boolean approver) {
        sameCustomer(req);
        long me = id(req.user);
        Set<String> wanted = statuses(req);
        boolean verification = req.bool(false, "is_waiting_verification");
        JsonObject fDate = filter(req, "claim_date");
        JsonObject fAppr = filter(req, "approver_name");
        JsonObject fName = filter(req, "u_name");
        JsonObject fVerified = filter(req, "claim_verified");
        JsonObject fReceipt = filter(req, "transfer_receipt");
        List<JsonObject> rows = s.where(CLAIMS, c -> {
            if (Json.num(c, "cus_id", -1) != cusId(req.user) || !"Y".equals(Json.str(c, "claim_status", "Y"))) return false;
            if (approver) {
                JsonObject mine = entry(c, me);
                if (mine == null || Json.num(c, "index_status", -1) == 5) return false;
                if (!wanted.isEmpty() && !wanted.contains(Json.str(mine, "status"))) return false;
            } else {
                if (Json.num(c, "account_id", -1) != me) return false;
                if (!wanted.isEmpty() && !wanted.contains(Json.str(c, "index_status"))) return false;
                if (verification && !waitingVerification(c, "index_status")) return false;
            }
            return dateMatch(fDate, Json.str(c, "submit_date", Json.str(c, "created_at")))
                && approverMatch(s, fAppr, c)
                && textMatch(fName, name(s, Json.num(c, "account_id", 0)))
                && (fVerified == null || values(fVerified).isEmpty() || values(fVerified).contains(Json.str(c, "claim_verified", "N")))
                && (fReceipt == null || values(fReceipt).isEmpty() || values(fReceipt).contains(Json.str(c, "transfer_receipt", "NOT_PROVIDED")));
        });
        for (JsonObject c : rows) c.addProperty("sort_claim_date", Json.str(c, "submit_date", Json.str(c, "created_at")) + String.format("%08d", Json.num(c, "id", 0)));
        Paging.Page page = page(rows, req, Set.of("id", "claim_date"));
        JsonArray data = new JsonArray();
        for (JsonObject c : page.items) data.add(claimRow(s, c, req.user, approver, req));
        return Reply.ok("Success", data).with("approver", myApprovers(s, req.user)).with("totalRecords", page.total);
    }

    static Reply claimShow(Store s, Req req) {
        sameCustomer(req);
        JsonObject c = record(s, req, CLAIMS);
        if (c == null || !mayRead(c, req.user)) return Reply.fail(404, "Not found", "No such claim");
        JsonObject mine = entry(c, id(req.user));
        JsonObject shown = mine != null && Json.num(mine, "status", -1) == 2 ? mine : current(c);
        JsonObject requester = s.user(Json.num(c, "account_id", 0));
        JsonArray verified = new JsonArray();
        for (JsonElement e : Json.array(c, "verified_attachment")) {
            JsonObject v = e.getAsJsonObject();
            verified.add(Json.o("id", Json.num(v, "id", 0), "file", Json.str(v, "file", "")));
        }
        JsonObject data = Json.o("approval_status", Json.num(c, "index_status", 1), "claim_by", Json.num(c, "account_id", 0),
            "claim_date", claimDay(c), "claim_status", Json.str(c, "claim_status", "Y"), "claim_code", Json.str(c, "claim_code", ""),
            "claim_token", Json.str(c, "claim_token", ""), "claim_verified", Json.str(c, "claim_verified", "N"),
            "id", Json.num(c, "id", 0), "u_name", Json.str(requester, "name", ""), "u_nip", Json.str(requester, "mem_nip", ""),
            "file_base_url", url(req, Router.DOCS + Json.num(c, "cus_id", 0) + "/claim/"),
            "is_allow_approve", mine != null && Json.num(mine, "status", -1) == 2,
            "approved_by", shown == null ? 0 : Json.num(shown, "account_id", 0),
            "approved_level", shown == null ? 0 : Json.num(shown, "level", 0),
            "show_status", showStatus(c, "index_status"),
            "show_verify", Json.bool(settings(s, req.user), "verification", true),
            "verify_data", verifyRows(s, c, "claim_id"), "verified_attachment", verified);
        JsonArray details = new JsonArray();
        for (JsonElement e : Json.array(c, "items")) details.add(detail(s, c, e.getAsJsonObject(), req));
        double total = Json.dbl(c, "total_amount", 0);
        Double toUsd = rate(s, defaultCurrency(s, req.user), "USD", s.today(req.user));
        return Reply.ok("Success", data).with("approver", Json.arr(approverRows(s, c))).with("detail", details)
            .with("default_currency", defaultCurrency(s, req.user)).with("total_amount", total)
            .with("total_amount_usd", toUsd == null ? 0 : Math.round(total * toUsd * 100) / 100.0).with("usd_currency", "USD");
    }

    /** claim/change-status: status 3 approves, 0 rejects (a note is required), one or several claims. */
    static Reply claimChangeStatus(Store s, Req req) {
        sameCustomer(req);
        int status = (int) req.num(-1, "status");
        if (status != 0 && status != 3) return Reply.fail(400, "Bad request", "status must be 3 (approve) or 0 (reject)");
        String note = req.strOr("", "note");
        if (status == 0 && note.trim().isEmpty()) return Reply.fail(400, "Bad request", "A remark is required to reject");
        JsonArray list = Json.array(req.params, "claim_data");
        if (list.size() == 0) return Reply.fail(400, "Bad request", "claim_data is required");
        List<JsonObject[]> todo = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject d = e.getAsJsonObject();
            JsonObject c = s.findBy(CLAIMS, "claim_token", Json.str(d, "claim_token"));
            if (c == null || !"Y".equals(Json.str(c, "claim_status", "Y")) || Json.num(c, "cus_id", -1) != cusId(req.user)) {
                return Reply.fail(404, "Not found", "No claim with token " + Json.str(d, "claim_token"));
            }
            if (Json.num(d, "approved_by", -1) != id(req.user)) return Reply.fail(403, "Not allowed", "This claim is not waiting for your approval");
            todo.add(new JsonObject[]{c, turn(c, req.user, Json.num(d, "approved_level", 0))});
        }
        JsonArray mails = new JsonArray();
        JsonArray notifs = new JsonArray();
        for (JsonObject[] t : todo) {
            decide(s, t[0], t[1], status, note, "index_status", req.user);
            announce(s, t[0], "claim", (status == 3 ? "approved" : "rejected") + " by " + name(s, id(req.user)), mails, notifs);
        }
        return decided(todo.size() + (todo.size() == 1 ? " claim has been " : " claims have been ") + (status == 3 ? "approved" : "rejected"), mails, notifs);
    }

    /** claim/generate-pdf: a one-page PDF of the claim, kept under documents/{cus}/claim/pdf/, answered by URL. */
    static Reply claimPdf(Store s, Req req) {
        JsonObject c = record(s, req, CLAIMS);
        if (c == null || !mayRead(c, req.user)) return Reply.fail(404, "Not found", "No such claim");
        String def = defaultCurrency(s, req.user);
        List<String> lines = new ArrayList<>();
        lines.add("Claim " + Json.str(c, "claim_code", ""));
        lines.add("Requested by: " + name(s, Json.num(c, "account_id", 0)) + "    Submitted: " + claimDay(c));
        lines.add("Status: " + showStatus(c, "index_status").replace('_', ' '));
        lines.add("");
        for (JsonElement e : Json.array(c, "items")) {
            JsonObject it = e.getAsJsonObject();
            JsonObject type = s.get("claim_types", Json.num(it, "claim_category_id", 0));
            lines.add(Json.str(type, "name", "") + "  " + Json.str(it, "detail_date", "") + "  " + Json.str(it, "currency_code", def) + " "
                + money(Json.dbl(it, "detail_value", 0)) + "  (" + def + " " + money(Json.dbl(it, "detail_value_default", 0)) + ")");
            if (!Json.str(it, "detail_description", "").isEmpty()) lines.add("    " + Json.str(it, "detail_description", ""));
        }
        lines.add("");
        lines.add("Total: " + def + " " + money(Json.dbl(c, "total_amount", 0)));
        for (JsonObject a : approverRows(s, c)) {
            lines.add("Approver " + Json.str(a, "name") + ": " + statusText(Json.num(a, "approved_status", 1))
                + (Json.str(a, "approved_date", "").isEmpty() ? "" : " on " + Json.str(a, "approved_date")));
        }
        String file = Json.str(c, "claim_code", "claim").replace('/', '-') + ".pdf";
        String path = Router.DOCS + Json.num(c, "cus_id", 0) + "/claim/pdf/" + file;
        s.putFile(path, page(lines), "application/pdf");
        return Reply.ok("Success", Json.o("error", null, "success", 1, "url", url(req, path)));
    }

    static String statusText(long status) {
        switch ((int) status) {
            case 0: return "rejected";
            case 2: return "waiting";
            case 3: return "approved";
            case 4: return "asked for revision";
            default: return "queued";
        }
    }

    // ---- business trips ----

    static JsonObject allowance(Store s, JsonObject user) {
        return s.findBy("allowances", "cus_id", cusId(user));
    }

    static Reply allowances(Store s, Req req) {
        sameCustomer(req);
        List<JsonObject> l = s.where("allowances", a -> Json.num(a, "cus_id", -1) == cusId(req.user));
        return Reply.ok("Success", l).with("totalRecords", l.size());
    }

    static Reply transportations(Store s, Req req) {
        sameCustomer(req);
        List<JsonObject> l = Paging.sort(s.where("transportations", t -> Json.num(t, "cus_id", -1) == cusId(req.user)),
            req.strOr("transportation_name", "order").equals("id") ? "id" : "transportation_name", "DESC".equalsIgnoreCase(req.str("sortOrder")));
        return Reply.ok("Success", l).with("totalRecords", l.size());
    }

    /** Checks the trip items: places, dates within the back-date rule, transportation, type, attachments. */
    static List<JsonObject> tripItems(Store s, Req req, List<String> errors) {
        List<JsonObject> items = new ArrayList<>();
        JsonObject allow = allowance(s, req.user);
        LocalDate earliest = s.today(req.user);
        if (allow != null && "Y".equals(Json.str(allow, "is_allow_back_date"))) earliest = earliest.minusDays(Json.num(allow, "fix_back_date", 0));
        int n = 0;
        for (JsonElement e : Json.array(req.params, "detail")) {
            JsonObject it = e.getAsJsonObject();
            if (Json.bool(it, "newAdd", false)) continue;
            n++;
            String at = "Trip " + n + ": ";
            String from = Json.str(it, "bit_departure", "").trim();
            String to = Json.str(it, "bit_destination", "").trim();
            if (from.isEmpty()) errors.add(at + "departure is required");
            if (to.isEmpty()) errors.add(at + "destination is required");
            LocalDate start = Times.date(Json.str(it, "bit_start"));
            LocalDate end = Times.date(Json.str(it, "bit_end"));
            if (start == null || end == null) {
                errors.add(at + "travel and return dates are required");
                continue;
            }
            if (start.isBefore(earliest)) errors.add(at + "the travel date can't be before " + earliest.format(Times.DATE));
            if (end.isBefore(start)) errors.add(at + "Return Date can not less than Travel Date");
            JsonObject tr = s.get("transportations", Json.num(it, "bit_transportation", -1));
            if (tr == null) errors.add(at + "choose a transportation");
            String type = Json.str(it, "bit_type", "");
            if (!type.equals("DOMESTIC") && !type.equals("INTERNATIONAL")) errors.add(at + "choose domestic or international");
            List<String> names = Json.strings(Json.array(it, "attachments"));
            if (names.isEmpty()) errors.add(at + "a supporting document is required");
            JsonArray atts = attachments(s, req.user, "business-trip", names, at, errors);
            items.add(Json.o("id", s.nextId("trip_items"), "bit_departure", from, "bit_destination", to,
                "bit_travel_date", start == null ? null : start.format(Times.DATE), "bit_return_date", end == null ? null : end.format(Times.DATE),
                "bit_transportation", tr == null ? 0 : Json.num(tr, "id", 0), "bit_type", type, "attachments", atts,
                "created_at", now(s, req.user)));
        }
        if (n == 0) errors.add("Add at least one trip");
        return items;
    }

    static Reply tripSave(Store s, Req req, boolean edit) {
        sameCustomer(req);
        JsonObject rec = null;
        if (edit) {
            rec = record(s, req, TRIPS);
            if (rec == null || !"Y".equals(Json.str(rec, "claim_status", "Y"))) return Reply.fail(404, "Not found", "No such business trip");
            if (Json.num(rec, "account_id", -1) != id(req.user)) return Reply.fail(403, "Not allowed", "Only the requester can edit this trip");
            long st = Json.num(rec, "index_status", -1);
            if (st != 1 && st != 4) return Reply.fail(409, "Not allowed", "This trip can no longer be edited");
        }
        String description = req.strOr("", "bit_description").trim();
        List<String> errors = new ArrayList<>();
        if (description.isEmpty()) errors.add("Description is required");
        List<JsonObject> items = tripItems(s, req, errors);
        if (!errors.isEmpty()) return refuse(errors);
        boolean revised = rec != null && Json.num(rec, "index_status", -1) == 4;
        if (rec == null) {
            rec = Json.o("cus_id", cusId(req.user), "account_id", id(req.user), "bit_token", token(), "claim_status", "Y",
                "created_at", now(s, req.user), "verify_data", new JsonArray(), "verified_attachment", new JsonArray(), "history", new JsonArray());
            s.insert(TRIPS, rec);
            rec.addProperty("code", String.format("BIT/%s/%04d", s.today(req.user).format(DateTimeFormatter.ofPattern("yyyy/MM")), Json.num(rec, "id", 0)));
        }
        rec.add("items", Json.arr(items));
        rec.addProperty("bit_description", description);
        rec.addProperty("submit_date", today(s, req.user));
        if (revised) {
            Json.array(rec, "history").add(Json.o("account_id", id(req.user), "approved_status", 1,
                "approved_note", "Revised by the requester", "approved_date", now(s, req.user), "created_at", now(s, req.user)));
        }
        startApproval(s, rec, req.user, "index_status");
        JsonArray mails = new JsonArray();
        JsonArray notifs = new JsonArray();
        announce(s, rec, "business_trip", "submitted", mails, notifs);
        return decided(edit ? "Business trip has been updated" : "Business trip has been submitted", mails, notifs).with("id", Json.num(rec, "id", 0));
    }

    static LocalDate[] span(JsonObject trip) {
        LocalDate start = null;
        LocalDate end = null;
        for (JsonElement e : Json.array(trip, "items")) {
            LocalDate a = Times.date(Json.str(e.getAsJsonObject(), "bit_travel_date"));
            LocalDate b = Times.date(Json.str(e.getAsJsonObject(), "bit_return_date"));
            if (a != null && (start == null || a.isBefore(start))) start = a;
            if (b != null && (end == null || b.isAfter(end))) end = b;
        }
        return new LocalDate[]{start, end};
    }

    static String route(JsonObject trip) {
        List<String> stops = new ArrayList<>();
        for (JsonElement e : Json.array(trip, "items")) {
            JsonObject it = e.getAsJsonObject();
            if (stops.isEmpty() || !stops.get(stops.size() - 1).equalsIgnoreCase(Json.str(it, "bit_departure"))) stops.add(Json.str(it, "bit_departure"));
            stops.add(Json.str(it, "bit_destination"));
        }
        return String.join(" - ", stops);
    }

    /**
     * Days and nights per trip type: each item counts its days (return - travel + 1) and nights
     * (days - 1), at the customer's domestic or international day / night rate.
     */
    static JsonObject totalAllowance(Store s, JsonObject trip, JsonObject user) {
        JsonObject a = allowance(s, user);
        String def = defaultCurrency(s, user);
        long dd = 0, dn = 0, id = 0, in = 0;
        for (JsonElement e : Json.array(trip, "items")) {
            JsonObject it = e.getAsJsonObject();
            LocalDate t = Times.date(Json.str(it, "bit_travel_date"));
            LocalDate r = Times.date(Json.str(it, "bit_return_date"));
            if (t == null || r == null) continue;
            long days = ChronoUnit.DAYS.between(t, r) + 1;
            if ("INTERNATIONAL".equals(Json.str(it, "bit_type"))) {
                id += days;
                in += days - 1;
            } else {
                dd += days;
                dn += days - 1;
            }
        }
        double dayRate = Json.dbl(a, "day_value", 0);
        double nightRate = Json.dbl(a, "night_value", 0);
        double iDayRate = Json.dbl(a, "international_day_value", 0);
        double iNightRate = Json.dbl(a, "international_night_value", 0);
        return Json.o("allowance_day", dayRate, "allowance_day_currency", Json.str(a, "day_currency", def),
            "allowance_night", nightRate, "allowance_night_currency", Json.str(a, "night_currency", def),
            "count_day", dd, "count_night", dn, "day_value", dd * dayRate, "default_currency", def,
            "international_allowance_day", iDayRate, "international_allowance_day_currency", Json.str(a, "international_day_currency", def),
            "international_allowance_night", iNightRate, "international_allowance_night_currency", Json.str(a, "international_night_currency", def),
            "international_count_day", id, "international_count_night", in,
            "international_day_value", id * iDayRate, "international_night_value", in * iNightRate, "night_value", dn * nightRate);
    }

    static double allowanceSum(JsonObject t) {
        return Json.dbl(t, "day_value", 0) + Json.dbl(t, "night_value", 0) + Json.dbl(t, "international_day_value", 0) + Json.dbl(t, "international_night_value", 0);
    }

    /** One trip item in the app's BitDetailData / DetailBusinessTrip shape. */
    static JsonObject tripItem(Store s, JsonObject trip, JsonObject it, JsonObject user, Req req) {
        JsonObject a = allowance(s, user);
        String def = defaultCurrency(s, user);
        JsonObject tr = s.get("transportations", Json.num(it, "bit_transportation", 0));
        JsonArray atts = new JsonArray();
        String firstUrl = "";
        for (JsonElement e : Json.array(it, "attachments")) {
            JsonObject f = e.getAsJsonObject();
            String link = url(req, Json.str(f, "path"));
            if (firstUrl.isEmpty()) firstUrl = link;
            atts.add(Json.o("bit_detail_id", Json.num(it, "id", 0), "cus_id", Json.num(trip, "cus_id", 0), "file_name", Json.str(f, "file_name", ""),
                "id", Json.num(f, "id", 0), "url", link));
        }
        LocalDate t = Times.date(Json.str(it, "bit_travel_date"));
        LocalDate r = Times.date(Json.str(it, "bit_return_date"));
        return Json.o("attachments", atts, "bit_departure", Json.str(it, "bit_departure", ""), "bit_destination", Json.str(it, "bit_destination", ""),
            "bit_document", atts.size() > 0, "bit_document_real", atts.size() > 0, "bit_id", Json.num(trip, "id", 0),
            "bit_return_date", r == null ? "" : r.format(DAY), "bit_transportation", Json.num(it, "bit_transportation", 0),
            "bit_travel_date", t == null ? "" : t.format(DAY), "bit_type", Json.str(it, "bit_type", ""),
            "created_at", Json.str(it, "created_at", Json.str(trip, "created_at", "")), "created_by", Json.num(trip, "account_id", 0),
            "default_currency", def,
            "domestic_day_currency", Json.str(a, "day_currency", def), "domestic_day_rate", Json.dbl(a, "day_value", 0),
            "domestic_night_currency", Json.str(a, "night_currency", def), "domestic_night_rate", Json.dbl(a, "night_value", 0),
            "file_url", firstUrl, "id", Json.num(it, "id", 0),
            "international_day_currency", Json.str(a, "international_day_currency", def), "international_day_rate", Json.dbl(a, "international_day_value", 0),
            "international_night_currency", Json.str(a, "international_night_currency", def), "international_night_rate", Json.dbl(a, "international_night_value", 0),
            "transportation_code", Json.str(tr, "transportation_code", ""), "transportation_name", Json.str(tr, "transportation_name", ""));
    }

    static String tripStatusText(long st) {
        switch ((int) st) {
            case 0: return "Rejected";
            case 3: return "Approved";
            case 4: return "Need Revision";
            default: return "Pending";
        }
    }

    /** The trip in the app's BitData shape (list rows). */
    static JsonObject tripRow(Store s, JsonObject t, JsonObject viewer, boolean asApprover, Req req) {
        long requester = Json.num(t, "account_id", 0);
        JsonObject ru = s.user(requester);
        JsonObject shown = asApprover ? entry(t, id(viewer)) : current(t);
        JsonObject rejected = null;
        for (JsonElement e : Json.array(t, "approvers")) if (Json.num(e.getAsJsonObject(), "status", -1) == 0) rejected = e.getAsJsonObject();
        LocalDate[] span = span(t);
        JsonArray details = new JsonArray();
        JsonObject firstTr = null;
        for (JsonElement e : Json.array(t, "items")) {
            details.add(tripItem(s, t, e.getAsJsonObject(), viewer, req));
            if (firstTr == null) firstTr = s.get("transportations", Json.num(e.getAsJsonObject(), "bit_transportation", 0));
        }
        JsonObject dept = s.get("departments", Json.num(ru, "department_id", 0));
        return Json.o("account_id", requester, "approved_by", shown == null ? 0 : Json.num(shown, "account_id", 0),
            "approved_by_name", shown == null ? "" : name(s, Json.num(shown, "account_id", 0)),
            "approved_date", shown == null ? null : Json.str(shown, "approved_date"),
            "approved_note", shown == null ? null : Json.str(shown, "approved_note"),
            "approver", Json.arr(approverRows(s, t)), "approver_name", shown == null ? "" : name(s, Json.num(shown, "account_id", 0)),
            "bit_by", requester, "bit_date", Json.str(t, "submit_date", ""), "bit_description", Json.str(t, "bit_description", ""),
            "bit_end", span[1] == null ? "" : span[1].format(Times.DATE), "bit_route", route(t),
            "bit_start", span[0] == null ? "" : span[0].format(Times.DATE), "bit_status", Json.num(t, "index_status", 1),
            "bit_token", Json.str(t, "bit_token", ""), "code", Json.str(t, "code", ""),
            "department_name", Json.str(dept, "name", ""), "detail_data", details, "encrypted_id", Json.str(t, "bit_token", ""),
            "id", Json.num(t, "id", 0), "is_cancellable", false, "name", Json.str(ru, "name", ""), "nip", Json.str(ru, "mem_nip", ""),
            "rejected_by_name", rejected == null ? "" : name(s, Json.num(rejected, "account_id", 0)),
            "status", tripStatusText(Json.num(t, "index_status", 1)), "submit_date", Json.str(t, "submit_date", ""),
            "total_allowance", allowanceSum(totalAllowance(s, t, viewer)), "url", "",
            "approved_level", shown == null ? null : Json.num(shown, "level", 0),
            "approved_status", shown == null ? null : Json.num(shown, "status", 0),
            "transportation_code", firstTr == null ? null : Json.str(firstTr, "transportation_code"),
            "transportation_name", firstTr == null ? null : Json.str(firstTr, "transportation_name"), "isApproval", false);
    }

    /** business-trip/index and approvelist, as claim/index and claim/approve-list; order created_at | id. */
    static Reply tripList(Store s, Req req, boolean approver) {
        sameCustomer(req);
        long me = id(req.user);
        Set<String> wanted = statuses(req);
        boolean verification = req.bool(false, "is_waiting_verification");
        JsonObject fDate = filter(req, "submit_date");
        JsonObject fAppr = filter(req, "approver_name");
        JsonObject fName = filter(req, "name");
        JsonObject fRoute = filter(req, "bit_route");
        JsonObject fDesc = filter(req, "bit_description");
        Predicate<JsonObject> base = t -> Json.num(t, "cus_id", -1) == cusId(req.user) && "Y".equals(Json.str(t, "claim_status", "Y"));
        List<JsonObject> rows = s.where(TRIPS, t -> {
            if (!base.test(t)) return false;
            if (approver) {
                JsonObject mine = entry(t, me);
                if (mine == null || (!wanted.isEmpty() && !wanted.contains(Json.str(mine, "status")))) return false;
            } else {
                if (Json.num(t, "account_id", -1) != me) return false;
                if (!wanted.isEmpty() && !wanted.contains(Json.str(t, "index_status"))) return false;
                if (verification && !waitingVerification(t, "index_status")) return false;
            }
            return dateMatch(fDate, Json.str(t, "submit_date", Json.str(t, "created_at"))) && approverMatch(s, fAppr, t)
                && textMatch(fName, name(s, Json.num(t, "account_id", 0))) && textMatch(fRoute, route(t))
                && textMatch(fDesc, Json.str(t, "bit_description", ""));
        });
        for (JsonObject t : rows) t.addProperty("sort_created_at", Json.str(t, "created_at", "") + String.format("%08d", Json.num(t, "id", 0)));
        Paging.Page page = page(rows, req, Set.of("id", "created_at"));
        JsonArray data = new JsonArray();
        for (JsonObject t : page.items) data.add(tripRow(s, t, req.user, approver, req));
        int openVerification = s.where(TRIPS, t -> base.test(t) && Json.num(t, "account_id", -1) == me && waitingVerification(t, "index_status")).size();
        return Reply.ok("Success", data).with("approver", myApprovers(s, req.user)).with("totalRecords", page.total)
            .with("total_waiting_verification", openVerification);
    }

    static Reply tripShow(Store s, Req req) {
        sameCustomer(req);
        JsonObject t = record(s, req, TRIPS);
        if (t == null || !mayRead(t, req.user) || !"Y".equals(Json.str(t, "claim_status", "Y"))) return Reply.fail(404, "Not found", "No such business trip");
        JsonObject mine = entry(t, id(req.user));
        JsonObject shown = mine != null && Json.num(mine, "status", -1) == 2 ? mine : current(t);
        JsonObject ru = s.user(Json.num(t, "account_id", 0));
        LocalDate[] span = span(t);
        JsonArray verified = new JsonArray();
        for (JsonElement e : Json.array(t, "verified_attachment")) {
            JsonObject v = e.getAsJsonObject();
            verified.add(Json.o("id", Json.num(v, "id", 0), "file", Json.str(v, "file", ""), "file_url", url(req, Json.str(v, "path", ""))));
        }
        JsonArray support = new JsonArray();
        JsonArray details = new JsonArray();
        for (JsonElement e : Json.array(t, "items")) {
            JsonObject it = e.getAsJsonObject();
            details.add(tripItem(s, t, it, req.user, req));
            for (JsonElement f : Json.array(it, "attachments")) {
                JsonObject a = f.getAsJsonObject();
                support.add(Json.o("file_name", Json.str(a, "file_name", ""), "file_name_full", Json.str(a, "file_name", ""), "file_url", url(req, Json.str(a, "path"))));
            }
        }
        JsonObject data = Json.o("approved_by", shown == null ? 0 : Json.num(shown, "account_id", 0),
            "approved_level", shown == null ? 0 : Json.num(shown, "level", 0), "bit_by", Json.num(t, "account_id", 0),
            "bit_date", Json.str(t, "submit_date", ""), "bit_description", Json.str(t, "bit_description", ""),
            "bit_end", span[1] == null ? "" : span[1].format(Times.DATE), "bit_route", route(t),
            "bit_start", span[0] == null ? "" : span[0].format(Times.DATE), "bit_status", Json.num(t, "index_status", 1),
            "bit_token", Json.str(t, "bit_token", ""), "code", Json.str(t, "code", ""), "encrypted_id", Json.str(t, "bit_token", ""),
            "file_base_url", url(req, Router.DOCS + Json.num(t, "cus_id", 0) + "/business-trip/"),
            "firebase_token", Json.str(ru, "firebase_token", ""), "id", Json.num(t, "id", 0),
            "is_allow_approve", mine != null && Json.num(mine, "status", -1) == 2,
            "show_status", showStatus(t, "index_status"), "show_verify", Json.bool(settings(s, req.user), "verification", true),
            "submit_date", Json.str(t, "submit_date", ""), "u_email", Json.str(ru, "email", ""), "u_name", Json.str(ru, "name", ""),
            "u_nip", Json.str(ru, "mem_nip", ""), "verified", Json.str(t, "claim_verified", "N"),
            "status", Json.str(t, "claim_status", "Y"), "verified_attachment", verified,
            "verified_date", Json.str(t, "verified_date"), "verify_data", verifyRows(s, t, "bit_id"));
        String verify = Json.bool(settings(s, req.user), "verification", true) ? "Y" : "N";
        return Reply.ok("Success", data).with("approver", Json.arr(approverRows(s, t))).with("attachment", support)
            .with("default_currency", defaultCurrency(s, req.user)).with("detail", details)
            .with("total_allowance", totalAllowance(s, t, req.user))
            .with("wms_verify_business_trip", verify).with("wms_verify_business_trip_approval", verify);
    }

    /** business-trip/changestatus: 3 approves, 0 rejects (with a note), for each data entry. */
    static Reply tripChangeStatus(Store s, Req req) {
        sameCustomer(req);
        int status = (int) req.num(-1, "status");
        if (status != 0 && status != 3) return Reply.fail(400, "Bad request", "status must be 3 (approve) or 0 (reject)");
        String note = req.strOr("", "note");
        if (status == 0 && note.trim().isEmpty()) return Reply.fail(400, "Bad request", "A remark is required to reject");
        JsonArray list = Json.array(req.params, "data");
        if (list.size() == 0) return Reply.fail(400, "Bad request", "data is required");
        List<JsonObject[]> todo = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject d = e.getAsJsonObject();
            JsonObject t = s.findBy(TRIPS, "bit_token", Json.str(d, "bit_token"));
            if (t == null || !"Y".equals(Json.str(t, "claim_status", "Y")) || Json.num(t, "cus_id", -1) != cusId(req.user)) {
                return Reply.fail(404, "Not found", "No business trip with token " + Json.str(d, "bit_token"));
            }
            if (Json.num(d, "approved_by", -1) != id(req.user)) return Reply.fail(403, "Not allowed", "This trip is not waiting for your approval");
            todo.add(new JsonObject[]{t, turn(t, req.user, Json.num(d, "approved_level", 0))});
        }
        JsonArray mails = new JsonArray();
        JsonArray notifs = new JsonArray();
        for (JsonObject[] t : todo) {
            decide(s, t[0], t[1], status, note, "index_status", req.user);
            announce(s, t[0], "business_trip", (status == 3 ? "approved" : "rejected") + " by " + name(s, id(req.user)), mails, notifs);
        }
        return decided("Business trip has been " + (status == 3 ? "approved" : "rejected"), mails, notifs);
    }

    // ---- a one-page PDF (Helvetica text lines), enough for the claim print-out ----

    static byte[] page(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String l : lines) {
            String esc = l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\x7e]", "?");
            text.append("(").append(esc).append(") Tj T*\n");
        }
        text.append("ET");
        String content = text.toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
