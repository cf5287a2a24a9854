// Part of the local stand-in backend for this app: timesheet (exceptional), overtime and overtime requisition routes.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import static stub.backend.Router.API;
import static stub.backend.Router.DOCS;

/**
 * Area "overtime". Collections: "exceptionals" and "overtimes" (submissions: account_id requester,
 * cus_id, index_status 1 waiting / 2 in approval / 3 approved / 0 rejected / 4 revision, approvers
 * [{account_id, level, status, date, note}] where status 2 means it waits for that approver, 1 not
 * yet their turn, 3 approved, 0 rejected, 4 revision asked; revisions [{account_id, note,
 * created_at}], attachments [{id, file_name, path}], deleted); "ovt_requisitions" (account_id the
 * creator, employee_id the employee asked to work, members [{account_id, status}] with status 2
 * once approved, approvers [{account_id, status}], index_status 1 / 3 / 0, history []);
 * "ot_uploads" (files uploaded before a store); "ot_limits" [{cus_id, daily_hours}].
 * Seed: seed_overtime.json (added to the store at start).
 */
public final class OvertimeRoutes {
    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter LIST_DATE_TIME = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter SHOW_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter[] ALSO_DATES = {LIST_DATE, DateTimeFormatter.ofPattern("E, dd MMM yyyy", Locale.ENGLISH)};

    /** The two submission kinds that share one approval flow. */
    private static final class Kind {
        final String name, collection, title, tokenKey, docs;

        Kind(String name, String collection, String title, String tokenKey) {
            this.name = name;
            this.collection = collection;
            this.title = title;
            this.tokenKey = tokenKey;
            this.docs = DOCS + name + "/";
        }
    }

    private static final Kind EXC = new Kind("exceptional", "exceptionals", "Timesheet", "exc_token");
    private static final Kind OT = new Kind("overtime", "overtimes", "Overtime", "ot_token");

    private OvertimeRoutes() {
    }

    public static void register(Router r, Store s) {
        seed(s);
        r.post(API + "exceptional/list", req -> Reply.ok("Success", types(s, req)));
        r.post(API + "exceptional/index", req -> list(s, req, EXC, false));
        r.post(API + "exceptional/approvelist", req -> list(s, req, EXC, true));
        r.post(API + "exceptional/upload", req -> upload(s, req, EXC));
        r.post(API + "exceptional/store", req -> storeExceptional(s, req));
        r.post(API + "exceptional/edit", req -> editExceptional(s, req));
        r.post(API + "exceptional/delete", req -> delete(s, req, EXC));
        r.post(API + "exceptional/delete-attachment", req -> deleteAttachment(s, req, EXC));
        r.post(API + "exceptional/show", req -> showExceptional(s, req));
        r.post(API + "exceptional/history", req -> history(s, req, EXC));
        r.post(API + "exceptional/changestatus", req -> changeStatus(s, req, EXC, "exc_data"));
        r.post(API + "exceptional/revision", req -> revise(s, req, EXC));

        r.post(API + "overtime/index", req -> list(s, req, OT, false));
        r.post(API + "overtime/index-approve", req -> list(s, req, OT, true));
        r.post(API + "overtime/upload", req -> upload(s, req, OT));
        r.post(API + "overtime/store", req -> storeOvertime(s, req));
        r.post(API + "overtime/edit", req -> editOvertime(s, req));
        r.post(API + "overtime/delete", req -> delete(s, req, OT));
        r.post(API + "overtime/delete-attachment", req -> deleteAttachment(s, req, OT));
        r.post(API + "overtime/show", req -> showOvertime(s, req));
        r.post(API + "overtime/history", req -> history(s, req, OT));
        r.post(API + "overtime/change-status", req -> changeStatus(s, req, OT, "ot_data"));
        r.post(API + "overtime/revision", req -> revise(s, req, OT));
        r.post(API + "overtime/validate-OT-limit", req -> validateLimit(s, req));

        r.post(API + "warrant-overtime/getDescription", req -> requisitionDescription(s, req));
        r.post(API + "warrant-overtime/index", req -> requisitions(s, req));
        r.post(API + "warrant-overtime/store", req -> storeRequisition(s, req));
        r.post(API + "warrant-overtime/detail", req -> requisitionDetail(s, req));
        r.post(API + "warrant-overtime/history", req -> requisitionHistory(s, req));
        r.post(API + "warrant-overtime/delete", req -> deleteRequisition(s, req));
        r.post(API + "warrant-overtime/delete-file", req -> deleteRequisitionFiles(s, req));
        r.post(API + "warrant-overtime/approval", req -> approveRequisition(s, req));
        r.post(API + "warrant-overtime/list-employee", req -> employees(s, req));
    }

    /** Adds the collections of seed_overtime.json to the store. */
    private static void seed(Store s) {
        try (InputStream in = OvertimeRoutes.class.getResourceAsStream("/seed_overtime.json")) {
            if (in == null) return;
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.setLenient(true);
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (e.getValue().isJsonArray()) s.all(e.getKey()).addAll(e.getValue().getAsJsonArray());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static long me(Req req) {
        return CoreRoutes.id(req.user);
    }

    private static String now(Store s, Req req) {
        return s.now(req.user).toLocalDateTime().format(Times.DATE_TIME);
    }

    private static String name(Store s, long accountId) {
        JsonObject u = s.user(accountId);
        return u == null ? "" : Json.str(u, "name", "");
    }

    /** A date in yyyy-MM-dd, "EEE, dd MMM yyyy", "dd MMM yyyy" or "dd MMMM yyyy"; null if none fits. */
    static LocalDate date(String text) {
        LocalDate d = Times.date(text);
        if (d != null || text == null) return d;
        for (DateTimeFormatter f : ALSO_DATES) {
            try {
                return LocalDate.parse(text.trim(), f);
            } catch (java.time.format.DateTimeParseException e) {
                // next form
            }
        }
        return null;
    }

    /** "HH:mm" from "H:m", "HH:mm" or "HH:mm:ss"; null if unreadable. */
    static LocalTime time(String text) {
        if (text == null) return null;
        String[] p = text.trim().split(":");
        try {
            return LocalTime.of(Integer.parseInt(p[0].trim()), p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String hm(LocalTime t) {
        return t == null ? "" : String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    private static Reply stopFail(int code, String message, String detail) {
        throw Reply.stop(Reply.fail(code, message, detail));
    }

    private static JsonObject record(Store s, Kind k, Object idOrToken) {
        String key = String.valueOf(idOrToken);
        JsonObject r = s.first(k.collection, x -> key.equals(Json.str(x, "id")) || key.equals(Json.str(x, "token")));
        if (r == null) stopFail(404, "Not found", "There is no " + k.title.toLowerCase(Locale.ROOT) + " " + key);
        return r;
    }

    /** The record's array under that key, added when missing. */
    private static JsonArray own(JsonObject rec, String key) {
        if (!rec.has(key) || !rec.get(key).isJsonArray()) rec.add(key, new JsonArray());
        return rec.getAsJsonArray(key);
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** The user's approvers in order; the first waits (status 2), the others are not due yet (1). */
    private static JsonArray newApprovers(Store s, JsonObject user) {
        JsonArray out = new JsonArray();
        int level = 1;
        for (JsonElement id : Json.array(user, "approver_ids")) {
            out.add(Json.o("account_id", id.getAsLong(), "level", level, "status", level == 1 ? 2 : 1, "date", "", "note", ""));
            level++;
        }
        return out;
    }

    /** The approver entry that waits for this account, or null. */
    private static JsonObject waitingEntry(JsonObject rec, long accountId) {
        for (JsonObject a : objects(Json.array(rec, "approvers"))) {
            if (Json.num(a, "account_id", -1) == accountId && Json.num(a, "status", -1) == 2) return a;
        }
        return null;
    }

    /** The entry waiting now, else the last one that acted, else the first: the "approved_by" the app sends back. */
    private static JsonObject currentEntry(JsonObject rec) {
        List<JsonObject> list = objects(Json.array(rec, "approvers"));
        for (JsonObject a : list) if (Json.num(a, "status", -1) == 2) return a;
        JsonObject last = null;
        for (JsonObject a : list) if (Json.num(a, "status", 1) != 1) last = a;
        return last != null ? last : (list.isEmpty() ? null : list.get(0));
    }

    private static String statusWord(long status) {
        switch ((int) status) {
            case 3: return "Approved";
            case 0: return "Rejected";
            case 4: return "Need Revision";
            default: return "Pending";
        }
    }

    /** An e-mail (EmailPayload) and a push (NotifPayload) to one account about one record. */
    private static void tell(Store s, Req req, Kind k, JsonObject rec, long to, String what, JsonArray mails, JsonArray notifs) {
        JsonObject u = s.user(to);
        if (u == null) return;
        String requester = name(s, Json.num(rec, "account_id", 0));
        long status = Json.num(rec, "index_status", 1);
        String subject = k.title + " " + what;
        mails.add(Json.o(
            "to", List.of(Json.str(u, "email", "")), "cc", new ArrayList<>(), "bcc", new ArrayList<>(),
            "from", Json.str(s.settings(), "mail_from", ""), "from_name", Json.str(s.settings(), "mail_from_name", ""),
            "subject", subject, "file_name", "",
            "data", Json.o("application_name", Json.str(s.settings(), "app_name", ""), "email_header", subject,
                "name", Json.str(u, "name", ""), "requester", requester, "status", statusWord(status),
                "leave_type", k.title, "start_date", Json.str(rec, "date", ""), "end_date", Json.str(rec, "date", ""),
                "by", name(s, me(req)))));
        notifs.add(Json.o(
            "to", "/topics/" + to, "token", "",
            "data", Json.o("request_id", Json.str(rec, "id"), "request_status", status, "submission_type", k.name,
                "user_type", to == Json.num(rec, "account_id", 0) ? "requester" : "approver",
                "cus_id", Json.str(rec, "cus_id"), "account_id", String.valueOf(to)),
            "notification", Json.o("title", k.title, "body", requester + ": " + k.title.toLowerCase(Locale.ROOT) + " " + what,
                "click_action", "", "thumbnail", "")));
    }

    private static Reply submitted(String message, JsonArray mails, JsonArray notifs) {
        return Reply.ok(message, null).with("email", mails).with("notif", notifs).with("errList", new JsonArray());
    }

    private static Reply errSubmission(String msg) {
        return Reply.fail(400, "Error Submission", "Error Submission")
            .with("errList", List.of(Json.o("id", 0, "msg", msg))).with("email", new JsonArray()).with("notif", new JsonArray());
    }

    // ---- attachments ----

    static Reply upload(Store s, Req req, Kind k) {
        Req.FilePart f = req.file("fileKey");
        if (f == null) return Reply.fail(400, "Bad request", "Only jpg, jpeg, png and pdf files can be uploaded");
        String stored = UUID.randomUUID().toString().substring(0, 8) + "_" + f.filename;
        s.putFile(k.docs + stored, f.bytes, f.contentType == null ? "application/octet-stream" : f.contentType);
        s.insert("ot_uploads", Json.o("file_name", stored, "original", f.filename, "path", k.docs + stored,
            "account_id", me(req), "kind", k.name));
        return Reply.ok("File uploaded", null).with("file_name", stored).with("firebase_data", null);
    }

    /** Turns uploaded file names of this user into attachment entries of the record. */
    private static void attach(Store s, Req req, Kind k, JsonObject rec, List<String> names) {
        JsonArray atts = own(rec, "attachments");
        for (String n : names) {
            JsonObject up = s.first("ot_uploads", u -> n.equals(Json.str(u, "file_name")) && Json.num(u, "account_id", -1) == me(req)
                && k.name.equals(Json.str(u, "kind")));
            if (up == null) stopFail(400, "Bad request", "The file " + n + " was not uploaded");
            atts.add(Json.o("id", s.nextId("ot_attachments"), "file_name", Json.str(up, "original"), "path", Json.str(up, "path")));
        }
    }

    static Reply deleteAttachment(Store s, Req req, Kind k) {
        req.need("file_id", "id");
        JsonObject rec = record(s, k, req.str("id"));
        if (Json.num(rec, "account_id", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the requester can remove attachments");
        JsonArray atts = own(rec, "attachments");
        long fileId = req.num(-1, "file_id");
        for (int i = 0; i < atts.size(); i++) {
            if (Json.num(atts.get(i).getAsJsonObject(), "id", -2) == fileId) {
                atts.remove(i);
                return Reply.ok("Attachment deleted", null);
            }
        }
        return Reply.fail(404, "Not found", "The attachment " + fileId + " is not on this request");
    }

    private static JsonArray attachmentsOut(Req req, Kind k, JsonObject rec) {
        JsonArray out = new JsonArray();
        for (JsonObject a : objects(Json.array(rec, "attachments"))) {
            out.add(Json.o("cus_id", Json.num(rec, "cus_id", 0), "file_name", Json.str(a, "file_name"), "id", Json.num(a, "id", 0),
                k == EXC ? "exceptional_id" : "ot_id", Json.num(rec, "id", 0), "url", CoreRoutes.url(req, Json.str(a, "path"))));
        }
        return out;
    }

    // ---- lists ----

    /** Approver entries as the app's Approver/ApproverDetail rows. */
    private static JsonArray approversOut(Store s, JsonObject rec) {
        JsonArray out = new JsonArray();
        for (JsonObject a : objects(Json.array(rec, "approvers"))) {
            JsonObject u = s.user(Json.num(a, "account_id", 0));
            out.add(Json.o("account_id", Json.num(a, "account_id", 0), "approved_date", Json.str(a, "date", ""),
                "approved_note", Json.str(a, "note", ""), "approved_status", Json.num(a, "status", 1),
                "name", u == null ? "" : Json.str(u, "name", ""), "position", u == null ? "" : Json.str(u, "position", "")));
        }
        return out;
    }

    private static String names(Store s, JsonObject rec, long status) {
        List<String> n = new ArrayList<>();
        for (JsonObject a : objects(Json.array(rec, "approvers"))) {
            if (status < 0 || Json.num(a, "status", -1) == status) n.add(name(s, Json.num(a, "account_id", 0)));
        }
        return String.join(", ", n);
    }

    private static JsonObject item(Store s, Kind k, JsonObject rec) {
        JsonObject u = s.user(Json.num(rec, "account_id", 0));
        JsonObject cur = currentEntry(rec);
        LocalDate d = date(Json.str(rec, "date"));
        LocalDateTime created = Times.dateTime(Json.str(rec, "created_at"));
        String p = k == EXC ? "exc_" : "ot_";
        JsonObject o = Json.o(
            "account_id", Json.num(rec, "account_id", 0), "u_name", u == null ? "" : Json.str(u, "name", ""),
            "u_nip", u == null ? "" : Json.str(u, "mem_nip", ""), "approver", approversOut(s, rec),
            "approver_name", names(s, rec, -1), "approved_by_name", names(s, rec, 3), "rejected_by_name", names(s, rec, 0),
            "created_at", created == null ? "" : created.format(LIST_DATE_TIME),
            "approved_by", cur == null ? 0 : Json.num(cur, "account_id", 0), "approved_level", cur == null ? 0 : Json.num(cur, "level", 0),
            p + "date", d == null ? "" : d.format(LIST_DATE), p + "token", Json.str(rec, "token"));
        if (k == EXC) {
            o.addProperty("exc_id", Json.num(rec, "id", 0));
            o.addProperty("exc_approval_status", Json.num(rec, "index_status", 1));
            o.addProperty("exc_description", Json.str(rec, "description", ""));
            o.addProperty("exc_start", Json.str(rec, "start", ""));
            o.addProperty("exc_end", Json.str(rec, "end", ""));
            o.addProperty("exc_start_real", Json.str(rec, "start", ""));
            o.addProperty("exc_end_real", Json.str(rec, "end", ""));
            o.addProperty("exc_type_id", Json.num(rec, "type_id", 0));
            o.addProperty("exc_type_name", Json.str(rec, "type_name", ""));
            o.addProperty("exc_first_location", Json.str(rec, "first_location", ""));
            o.addProperty("exc_last_location", Json.str(rec, "last_location", ""));
        } else {
            o.addProperty("ot_id", Json.num(rec, "id", 0));
            o.addProperty("ot_status", Json.num(rec, "index_status", 1));
            o.addProperty("ot_by", Json.num(rec, "account_id", 0));
            o.addProperty("ot_start_time", Json.str(rec, "start", ""));
            o.addProperty("ot_end_time", Json.str(rec, "end", ""));
            o.addProperty("ot_start_time_real", Json.str(rec, "start", ""));
            o.addProperty("ot_end_time_real", Json.str(rec, "end", ""));
            o.addProperty("ot_reason", Json.str(rec, "reason", ""));
            o.addProperty("ot_description", Json.str(rec, "reason", ""));
            o.addProperty("ot_negative_impact", "");
            o.add("ot_doc_file", null);
            o.addProperty("duration", duration(rec));
        }
        return o;
    }

    /** "2 hours 30 minutes" from start and end; an end before the start runs past midnight. */
    static String duration(JsonObject rec) {
        LocalTime a = time(Json.str(rec, "start")), b = time(Json.str(rec, "end"));
        if (a == null || b == null) return "";
        int m = b.toSecondOfDay() / 60 - a.toSecondOfDay() / 60;
        if (m < 0) m += 24 * 60;
        return (m / 60) + " hours " + (m % 60) + " minutes";
    }

    /** The {matchMode, value} filter under that key of "filters", or null. */
    private static JsonObject filter(Req req, String key) {
        JsonObject f = req.obj("filters");
        return f == null ? null : Json.obj(f, key);
    }

    private static List<String> values(JsonObject filter) {
        if (filter == null) return new ArrayList<>();
        JsonElement v = filter.get("value");
        if (v == null || v.isJsonNull()) return new ArrayList<>();
        if (v.isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement e : v.getAsJsonArray()) if (!e.isJsonNull()) out.add(e.getAsString());
            return out;
        }
        return new ArrayList<>(List.of(v.getAsString()));
    }

    static Reply list(Store s, Req req, Kind k, boolean approver) {
        CoreRoutes.sameCustomer(req);
        long me = me(req);
        Set<String> statuses = new HashSet<>(req.list("index_status"));
        String p = k == EXC ? "exc_" : "ot_";
        List<String> dates = values(filter(req, p + "date"));
        LocalDate from = dates.isEmpty() ? null : date(dates.get(0));
        LocalDate to = dates.size() > 1 && dates.get(1) != null ? date(dates.get(1)) : from;
        Set<String> typeIds = new HashSet<>(values(filter(req, "exc_type_name")));
        List<String> approverNames = values(filter(req, "approver_name"));
        List<String> uName = values(filter(req, "u_name"));
        Predicate<JsonObject> test = rec -> {
            if (Json.bool(rec, "deleted", false) || Json.num(rec, "cus_id", -1) != CoreRoutes.cusId(req.user)) return false;
            if (approver) {
                boolean mine = false;
                for (JsonObject a : objects(Json.array(rec, "approvers"))) {
                    if (Json.num(a, "account_id", -1) == me && (statuses.isEmpty() || statuses.contains(Json.str(a, "status")))) mine = true;
                }
                if (!mine) return false;
            } else if (Json.num(rec, "account_id", -1) != me || !Paging.in(rec, "index_status", statuses)) {
                return false;
            }
            if (from != null && !Paging.between(rec, "date", from, to)) return false;
            if (!typeIds.isEmpty() && !typeIds.contains(Json.str(rec, "type_id"))) return false;
            if (!approverNames.isEmpty()) {
                boolean any = false;
                for (JsonObject a : objects(Json.array(rec, "approvers"))) any |= approverNames.contains(name(s, Json.num(a, "account_id", 0)));
                if (!any) return false;
            }
            return uName.isEmpty() || name(s, Json.num(rec, "account_id", 0)).toLowerCase(Locale.ROOT).contains(uName.get(0).toLowerCase(Locale.ROOT));
        };
        String order = req.strOr("created_at", "order");
        String field = order.endsWith("date") ? "date" : order.equals("id") ? "id" : "created_at";
        boolean desc = !"ASC".equalsIgnoreCase(req.str("sortOrder", "sort_order"));
        List<JsonObject> sorted = Paging.sort(s.where(k.collection, test), field, desc);
        List<JsonObject> page = Paging.cut(sorted, (int) req.num(0, "skip"), (int) req.num(10, "limit"));
        JsonArray data = new JsonArray();
        for (JsonObject rec : page) data.add(item(s, k, rec));
        JsonArray approvers = new JsonArray();
        for (JsonElement id : Json.array(req.user, "approver_ids")) {
            JsonObject u = s.user(id.getAsLong());
            if (u != null) {
                approvers.add(Json.o("account_id", id.getAsLong(), "cus_id", Json.num(u, "cus_id", 0), "employeeName", Json.str(u, "name", ""),
                    "u_image", Json.str(u, "photo", ""), "u_name", Json.str(u, "name", "")));
            }
        }
        return Reply.ok("Success", data).with("approver", approvers).with("totalRecords", sorted.size());
    }

    // ---- approval flow ----

    /** Approves (3) or rejects (0) every record of the payload list; the caller must be the approver they wait for. */
    static Reply changeStatus(Store s, Req req, Kind k, String listKey) {
        long status = req.num(-1, "status");
        if (status != 3 && status != 0) return Reply.fail(400, "Bad request", "status must be 3 (approve) or 0 (reject)");
        String note = req.strOr("", "note");
        if (status == 0 && note.trim().isEmpty()) return Reply.fail(400, "Bad request", "A reason is required to reject");
        List<JsonObject> items = objects(Json.array(req.params, listKey));
        if (items.isEmpty()) return Reply.fail(400, "Bad request", listKey + " is empty");
        List<JsonObject> recs = new ArrayList<>();
        for (JsonObject it : items) {
            JsonObject rec = record(s, k, Json.str(it, k.tokenKey));
            if (waitingEntry(rec, me(req)) == null) {
                return Reply.fail(403, "Forbidden", "This " + k.title.toLowerCase(Locale.ROOT) + " is not waiting for your approval");
            }
            recs.add(rec);
        }
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        for (JsonObject rec : recs) {
            JsonObject mine = waitingEntry(rec, me(req));
            mine.addProperty("status", status);
            mine.addProperty("date", now(s, req));
            mine.addProperty("note", note);
            long requester = Json.num(rec, "account_id", 0);
            if (status == 0) {
                rec.addProperty("index_status", 0);
                tell(s, req, k, rec, requester, "rejected", mails, notifs);
                continue;
            }
            JsonObject next = null;
            for (JsonObject a : objects(Json.array(rec, "approvers"))) {
                if (next == null && Json.num(a, "status", -1) == 1) next = a;
            }
            if (next == null) {
                rec.addProperty("index_status", 3);
                tell(s, req, k, rec, requester, "approved", mails, notifs);
            } else {
                next.addProperty("status", 2);
                rec.addProperty("index_status", 2);
                tell(s, req, k, rec, requester, "approved by " + name(s, me(req)), mails, notifs);
                tell(s, req, k, rec, Json.num(next, "account_id", 0), "waiting for your approval", mails, notifs);
            }
        }
        return submitted(status == 3 ? "Approved successfully" : "Rejected successfully", mails, notifs);
    }

    /** The waiting approver sends the record back to the requester with a note (index_status 4). */
    static Reply revise(Store s, Req req, Kind k) {
        req.need(k.tokenKey, "note");
        JsonObject rec = record(s, k, req.str(k.tokenKey));
        JsonObject mine = waitingEntry(rec, me(req));
        if (mine == null) return Reply.fail(403, "Forbidden", "This " + k.title.toLowerCase(Locale.ROOT) + " is not waiting for your approval");
        mine.addProperty("status", 4);
        mine.addProperty("date", now(s, req));
        mine.addProperty("note", req.str("note"));
        rec.addProperty("index_status", 4);
        own(rec, "revisions").add(Json.o("account_id", me(req), "note", req.str("note"), "created_at", now(s, req)));
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        tell(s, req, k, rec, Json.num(rec, "account_id", 0), "needs revision", mails, notifs);
        return submitted("Revision requested", mails, notifs);
    }

    static Reply history(Store s, Req req, Kind k) {
        req.need("id");
        JsonObject rec = record(s, k, req.str("id"));
        mayRead(req, rec);
        JsonArray out = new JsonArray();
        for (JsonObject v : objects(Json.array(rec, "revisions"))) {
            JsonObject u = s.user(Json.num(v, "account_id", 0));
            out.add(Json.o("account_id", Json.num(v, "account_id", 0), "approved_date", Json.str(v, "created_at"),
                "approved_note", Json.str(v, "note", ""), "approved_status", 4, "created_at", Json.str(v, "created_at"),
                "name", u == null ? "" : Json.str(u, "name", ""), "position", u == null ? "" : Json.str(u, "position", "")));
        }
        return Reply.ok("Success", out);
    }

    private static void mayRead(Req req, JsonObject rec) {
        long me = me(req);
        if (Json.num(rec, "account_id", -1) == me) return;
        for (JsonObject a : objects(Json.array(rec, "approvers"))) if (Json.num(a, "account_id", -1) == me) return;
        stopFail(403, "Forbidden", "You are neither the requester nor an approver of this request");
    }

    private static JsonObject owned(Store s, Req req, Kind k, String idOrToken, long... allowed) {
        JsonObject rec = record(s, k, idOrToken);
        if (Json.num(rec, "account_id", -1) != me(req) || Json.bool(rec, "deleted", false)) {
            stopFail(403, "Forbidden", "Only the requester can change this " + k.title.toLowerCase(Locale.ROOT));
        }
        long st = Json.num(rec, "index_status", -1);
        for (long a : allowed) if (a == st) return rec;
        throw Reply.stop(Reply.fail(400, "Not allowed", "A " + k.title.toLowerCase(Locale.ROOT) + " that is " + statusWord(st).toLowerCase(Locale.ROOT)
            + " cannot be changed any more").with("errList", List.of(Json.o("id", 0, "msg", "The request can no longer be changed"))));
    }

    /** Soft delete by the requester while it is waiting (1), in approval (2) or sent back (4). */
    static Reply delete(Store s, Req req, Kind k) {
        req.need("id");
        JsonObject rec = owned(s, req, k, req.str("id"), 1, 2, 4);
        rec.addProperty("deleted", true);
        return Reply.ok("Deleted successfully", null).with("errList", new JsonArray());
    }

    // ---- timesheet ----

    static JsonArray types(Store s, Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject t : Paging.sort(s.where("exceptional_types", t -> Json.num(t, "cus_id", 1) == CoreRoutes.cusId(req.user)), "id", false)) {
            out.add(Json.o("id", Json.num(t, "id", 0), "name", Json.str(t, "name", ""), "status", Json.str(t, "status", "Y")));
        }
        return out;
    }

    /** Checks one timesheet entry; a message for the user, or null when it is fine. */
    private static String checkEntry(Store s, Req req, JsonObject e, LocalDate d, LocalTime a, LocalTime b, long skipId) {
        if (d == null) return "The date is not valid";
        if (d.isAfter(s.today(req.user))) return "A timesheet cannot be filed for a future date";
        long type = Json.num(e, "exc_type_id", -1);
        if (s.first("exceptional_types", t -> Json.num(t, "id", -2) == type) == null) return "Choose a timesheet type";
        if (a == null || b == null) return "Start and end time are required";
        if (!b.isAfter(a)) return "The end time must be after the start time";
        if (Json.str(e, "exc_description", "").trim().isEmpty()) return "The description is required";
        long me = me(req);
        boolean taken = !s.where("exceptionals", r -> Json.num(r, "account_id", -1) == me && !Json.bool(r, "deleted", false)
            && Json.num(r, "index_status", -1) != 0 && Json.num(r, "id", -1) != skipId && Json.num(r, "type_id", -1) == type
            && d.equals(date(Json.str(r, "date")))).isEmpty();
        return taken ? "You already filed this timesheet type for " + d.format(SHOW_DATE) : null;
    }

    static Reply storeExceptional(Store s, Req req) {
        List<JsonObject> entries = objects(Json.array(req.params, "exc_data"));
        if (entries.isEmpty()) return Reply.fail(400, "Bad request", "exc_data is required");
        List<JsonObject> made = new ArrayList<>();
        for (JsonObject e : entries) {
            LocalDate d = date(Json.str(e, "exc_date"));
            LocalTime a = time(Json.str(e, "exc_start")), b = time(Json.str(e, "exc_end"));
            String problem = checkEntry(s, req, e, d, a, b, -1);
            if (problem != null) return errSubmission(problem);
            made.add(Json.o("cus_id", CoreRoutes.cusId(req.user), "account_id", me(req), "token", UUID.randomUUID().toString(),
                "type_id", Json.num(e, "exc_type_id", 0), "type_name", Json.str(e, "exc_type_name", ""), "date", d.format(Times.DATE),
                "start", hm(a), "end", hm(b), "description", Json.str(e, "exc_description", "").trim(),
                "first_location", Json.str(e, "exc_first_location", ""), "last_location", Json.str(e, "exc_last_location", ""),
                "start_lat", e.get("start_lat"), "start_long", e.get("start_long"), "end_lat", e.get("end_lat"), "end_long", e.get("end_long"),
                "index_status", 1, "approvers", newApprovers(s, req.user), "revisions", new JsonArray(), "attachments", new JsonArray(),
                "deleted", false, "created_at", now(s, req)));
            attach(s, req, EXC, made.get(made.size() - 1), Json.strings(Json.array(e, "attachments")));
        }
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        for (JsonObject rec : made) {
            s.insert("exceptionals", rec);
            JsonObject first = currentEntry(rec);
            if (first != null) tell(s, req, EXC, rec, Json.num(first, "account_id", 0), "waiting for your approval", mails, notifs);
        }
        return submitted("Timesheet submitted", mails, notifs);
    }

    static Reply editExceptional(Store s, Req req) {
        req.need("id");
        JsonObject rec = owned(s, req, EXC, req.str("id"), 1, 4);
        JsonObject e = Json.o("exc_type_id", req.num(-1, "exc_type_id"), "exc_description", req.strOr("", "exc_description"));
        LocalDate d = date(req.str("exc_date"));
        LocalTime a = time(req.str("exc_start")), b = time(req.str("exc_end"));
        String problem = checkEntry(s, req, e, d, a, b, Json.num(rec, "id", -1));
        if (problem != null) return errSubmission(problem);
        rec.addProperty("type_id", req.num(0, "exc_type_id"));
        rec.addProperty("type_name", req.strOr("", "exc_type_name"));
        rec.addProperty("date", d.format(Times.DATE));
        rec.addProperty("start", hm(a));
        rec.addProperty("end", hm(b));
        rec.addProperty("description", req.strOr("", "exc_description").trim());
        rec.addProperty("first_location", req.strOr(Json.str(rec, "first_location", ""), "exc_first_location"));
        rec.addProperty("last_location", req.strOr(Json.str(rec, "last_location", ""), "exc_last_location"));
        attach(s, req, EXC, rec, req.list("attachments"));
        return resubmitted(s, req, EXC, rec, "Timesheet updated");
    }

    /** After an edit: a record sent back for revision goes to its approvers again from the first one. */
    private static Reply resubmitted(Store s, Req req, Kind k, JsonObject rec, String message) {
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        if (Json.num(rec, "index_status", 1) == 4) {
            rec.addProperty("index_status", 1);
            rec.add("approvers", newApprovers(s, s.user(Json.num(rec, "account_id", 0))));
            JsonObject first = currentEntry(rec);
            if (first != null) tell(s, req, k, rec, Json.num(first, "account_id", 0), "revised, waiting for your approval", mails, notifs);
        }
        return submitted(message, mails, notifs);
    }

    static Reply showExceptional(Store s, Req req) {
        req.need("id");
        JsonObject rec = record(s, EXC, req.str("id"));
        mayRead(req, rec);
        JsonObject u = s.user(Json.num(rec, "account_id", 0));
        JsonObject cur = currentEntry(rec);
        LocalDate d = date(Json.str(rec, "date"));
        LocalDateTime created = Times.dateTime(Json.str(rec, "created_at"));
        JsonObject data = Json.o(
            "id", Json.num(rec, "id", 0), "account_id", Json.num(rec, "account_id", 0),
            "exc_approval_status", Json.num(rec, "index_status", 1), "exc_date", d == null ? "" : d.format(SHOW_DATE),
            "exc_description", Json.str(rec, "description", ""), "exc_start", Json.str(rec, "start", ""), "exc_end", Json.str(rec, "end", ""),
            "exc_token", Json.str(rec, "token"), "exc_type_id", Json.num(rec, "type_id", 0), "exc_type_name", Json.str(rec, "type_name", ""),
            "exc_status", Json.bool(rec, "deleted", false) ? "N" : "Y", "u_name", u == null ? "" : Json.str(u, "name", ""),
            "u_nip", u == null ? "" : Json.str(u, "mem_nip", ""), "created_at", created == null ? "" : created.format(LIST_DATE_TIME),
            "approved_by", cur == null ? 0 : Json.num(cur, "account_id", 0), "approved_level", cur == null ? 0 : Json.num(cur, "level", 0),
            "is_allow_approve", waitingEntry(rec, me(req)) != null,
            "exc_first_location", Json.str(rec, "first_location", ""), "exc_last_location", Json.str(rec, "last_location", ""),
            "attachments", attachmentsOut(req, EXC, rec));
        return Reply.ok("Success", data).with("approver", approversOut(s, rec));
    }

    // ---- overtime ----

    private static String checkOvertime(Store s, Req req, LocalDate d, LocalTime a, LocalTime b, String reason) {
        if (d == null) return "The date is not valid";
        if (a == null || b == null) return "Start and end time are required";
        if (a.equals(b)) return "The end time must differ from the start time";
        if (reason == null || reason.trim().isEmpty()) return "The reason is required";
        return null;
    }

    static Reply storeOvertime(Store s, Req req) {
        List<JsonObject> entries = objects(Json.array(req.params, "ot_data"));
        if (entries.isEmpty()) return Reply.fail(400, "Bad request", "ot_data is required");
        List<JsonObject> made = new ArrayList<>();
        for (JsonObject e : entries) {
            LocalDate d = date(Json.str(e, "ot_date"));
            LocalTime a = time(Json.str(e, "ot_start_time")), b = time(Json.str(e, "ot_end_time"));
            String problem = checkOvertime(s, req, d, a, b, Json.str(e, "ot_reason"));
            if (problem != null) return errSubmission(problem);
            JsonObject rec = Json.o("cus_id", CoreRoutes.cusId(req.user), "account_id", me(req), "token", UUID.randomUUID().toString(),
                "date", d.format(Times.DATE), "start", hm(a), "end", hm(b), "reason", Json.str(e, "ot_reason").trim(),
                "index_status", 1, "approvers", newApprovers(s, req.user), "revisions", new JsonArray(), "attachments", new JsonArray(),
                "deleted", false, "created_at", now(s, req));
            attach(s, req, OT, rec, Json.strings(Json.array(e, "attachments")));
            made.add(rec);
        }
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        for (JsonObject rec : made) {
            s.insert("overtimes", rec);
            JsonObject first = currentEntry(rec);
            if (first != null) tell(s, req, OT, rec, Json.num(first, "account_id", 0), "waiting for your approval", mails, notifs);
        }
        return submitted("Overtime submitted", mails, notifs);
    }

    static Reply editOvertime(Store s, Req req) {
        req.need("id");
        JsonObject rec = owned(s, req, OT, req.str("id"), 1, 4);
        LocalDate d = date(req.str("ot_date"));
        LocalTime a = time(req.str("ot_start_time")), b = time(req.str("ot_end_time"));
        String problem = checkOvertime(s, req, d, a, b, req.str("ot_reason"));
        if (problem != null) return errSubmission(problem);
        rec.addProperty("date", d.format(Times.DATE));
        rec.addProperty("start", hm(a));
        rec.addProperty("end", hm(b));
        rec.addProperty("reason", req.str("ot_reason").trim());
        attach(s, req, OT, rec, req.list("attachments"));
        return resubmitted(s, req, OT, rec, "Overtime updated");
    }

    static Reply showOvertime(Store s, Req req) {
        req.need("id");
        JsonObject rec = record(s, OT, req.str("id"));
        mayRead(req, rec);
        JsonObject data = item(s, OT, rec);
        data.addProperty("is_allow_approve", waitingEntry(rec, me(req)) != null);
        data.addProperty("status", Json.bool(rec, "deleted", false) ? "N" : "Y");
        data.add("attachments", attachmentsOut(req, OT, rec));
        return Reply.ok("Success", data).with("approver", approversOut(s, rec));
    }

    // ---- overtime requisition ----

    private static long limitMinutes(Store s, Req req) {
        JsonObject l = s.first("ot_limits", x -> Json.num(x, "cus_id", -1) == CoreRoutes.cusId(req.user));
        return l == null ? 0 : Math.round(Json.dbl(l, "daily_hours", 0) * 60);
    }

    /** Minutes of an "HH:mm[:ss]" duration, or -1. */
    static long minutes(String hms) {
        if (hms == null) return -1;
        String[] p = hms.trim().split(":");
        try {
            long h = Long.parseLong(p[0]), m = p.length > 1 ? Long.parseLong(p[1]) : 0;
            return m < 0 || m >= 60 || h < 0 ? -1 : h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Passes with a plain message_detail; a refusal lists its reasons in a message_detail array. */
    static Reply validateLimit(Store s, Req req) {
        long want = minutes(req.str("ot_limit_duration"));
        if (want <= 0) return Reply.fail(400, "Bad request", "ot_limit_duration must be a positive HH:mm:ss duration");
        long limit = limitMinutes(s, req);
        List<String> over = new ArrayList<>();
        for (JsonObject it : objects(Json.array(req.params, "items"))) {
            if (limit > 0 && want > limit) {
                over.add("The overtime on " + Json.str(it, "ot_date") + " exceeds the daily limit of " + (limit / 60) + " hours"
                    + (limit % 60 == 0 ? "" : " " + (limit % 60) + " minutes"));
            }
        }
        if (!over.isEmpty()) return Reply.ok("Overtime limit exceeded", null).with("message_detail", over).with("response_code", 400);
        return Reply.ok("Within the overtime limit", null);
    }

    private static JsonObject requisition(Store s, Req req, long id) {
        JsonObject r = s.first("ovt_requisitions", x -> Json.num(x, "id", -1) == id && !Json.bool(x, "deleted", false)
            && Json.num(x, "cus_id", -1) == CoreRoutes.cusId(req.user));
        if (r == null) stopFail(404, "Not found", "There is no overtime requisition " + id);
        return r;
    }

    private static long approverOf(JsonObject rec) {
        for (JsonObject a : objects(Json.array(rec, "approvers"))) return Json.num(a, "account_id", 0);
        return 0;
    }

    private static JsonObject requisitionOut(Store s, JsonObject rec, boolean listed) {
        long approveBy = approverOf(rec);
        JsonObject o = Json.o(
            "id", Json.num(rec, "id", 0), "encrypted_id", Json.str(rec, "token", ""), "cus_id", Json.num(rec, "cus_id", 0),
            "account_id", Json.num(rec, "employee_id", 0), "u_name", name(s, Json.num(rec, "employee_id", 0)),
            "approval_status", Json.num(rec, "index_status", 1), "approve_by", approveBy, "approve_by_name", name(s, approveBy),
            "created_at", Json.str(rec, "created_at", ""), "created_by", Json.num(rec, "account_id", 0),
            "created_by_name", name(s, Json.num(rec, "account_id", 0)), "deleted_at", null, "deleted_by", null,
            "description", Json.str(rec, "description", ""), "maximum_hour", Json.str(rec, "maximum_hour", ""),
            "negative_impact", Json.str(rec, "negative_impact", ""), "overtime_date", Json.str(rec, "overtime_date", ""),
            "reason", Json.str(rec, "reason", ""), "status", "Y", "updated_at", Json.str(rec, "updated_at", ""),
            "updated_by", Json.num(rec, "updated_by", 0));
        if (listed) o.addProperty("approval_reason", Json.str(rec, "approval_reason", ""));
        return o;
    }

    /** tab 1: requisitions waiting for / answered by the user as approver; tab 2: the user's own. */
    static Reply requisitions(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = me(req);
        long tab = req.num(2, "tab");
        Set<String> statuses = new HashSet<>(req.list("index_status"));
        JsonObject fs = req.obj("filters");
        List<String> byStatus = values(fs == null ? null : Json.obj(fs, "approval_status"));
        List<String> dates = values(fs == null ? null : Json.obj(fs, "overtime_date"));
        LocalDate from = dates.isEmpty() ? null : date(dates.get(0));
        LocalDate to = dates.size() > 1 ? date(dates.get(1)) : from;
        List<String> creator = values(fs == null ? null : Json.obj(fs, "created_by_name"));
        List<JsonObject> hits = s.where("ovt_requisitions", r -> !Json.bool(r, "deleted", false)
            && Json.num(r, "cus_id", -1) == CoreRoutes.cusId(req.user)
            && (tab == 1 ? approverOf(r) == me : Json.num(r, "account_id", -1) == me)
            && Paging.in(r, "index_status", statuses) && Paging.in(r, "index_status", new HashSet<>(byStatus))
            && (from == null || Paging.between(r, "overtime_date", from, to))
            && (creator.isEmpty() || name(s, Json.num(r, "account_id", 0)).toLowerCase(Locale.ROOT).contains(creator.get(0).toLowerCase(Locale.ROOT))));
        boolean desc = !"ASC".equalsIgnoreCase(req.str("sortOrder", "sort_order"));
        List<JsonObject> sorted = Paging.sort(hits, req.strOr("created_at", "order").equals("id") ? "id" : "created_at", desc);
        JsonArray data = new JsonArray();
        for (JsonObject r : Paging.cut(sorted, (int) req.num(0, "skip"), (int) req.num(10, "limit"))) data.add(requisitionOut(s, r, true));
        return Reply.ok("Success", data).with("totalRecords", sorted.size());
    }

    static Reply storeRequisition(Store s, Req req) {
        req.need("account_id", "overtime_date", "maximum_hour", "description", "reason");
        long employee = req.num(-1, "account_id");
        JsonObject emp = s.user(employee);
        if (emp == null || Json.num(emp, "cus_id", -1) != CoreRoutes.cusId(req.user)) return Reply.fail(400, "Bad request", "Choose the employee who works the overtime");
        LocalDate d = date(req.str("overtime_date"));
        if (d == null) return Reply.fail(400, "Bad request", "The overtime date is not valid");
        long mins = minutes(req.str("maximum_hour"));
        if (mins <= 0) return Reply.fail(400, "Bad request", "The duration must be more than 0 minutes, with minutes below 60");
        JsonObject rec;
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        if (req.str("id") != null) {
            rec = requisition(s, req, req.num(-1, "id"));
            if (Json.num(rec, "account_id", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the creator can edit this requisition");
            if (Json.num(rec, "index_status", -1) != 1) return Reply.fail(400, "Not allowed", "Only a pending requisition can be edited");
        } else {
            long approver = Json.array(req.user, "approver_ids").size() > 0 ? Json.array(req.user, "approver_ids").get(0).getAsLong() : 0;
            if (approver == 0) return Reply.fail(400, "Not allowed", "You have no approver for overtime requisitions");
            rec = Json.o("cus_id", CoreRoutes.cusId(req.user), "account_id", me(req), "token", UUID.randomUUID().toString(),
                "index_status", 1, "approvers", List.of(Json.o("account_id", approver, "status", 2)), "attachments", new JsonArray(),
                "history", new JsonArray(), "deleted", false, "created_at", now(s, req));
            s.insert("ovt_requisitions", rec);
        }
        rec.addProperty("employee_id", employee);
        rec.add("members", Json.el(List.of(Json.o("account_id", employee, "status", 1))));
        rec.addProperty("overtime_date", d.format(Times.DATE));
        rec.addProperty("maximum_hour", String.format(Locale.ROOT, "%02d:%02d:00", mins / 60, mins % 60));
        rec.addProperty("description", req.str("description"));
        rec.addProperty("reason", req.str("reason"));
        rec.addProperty("negative_impact", req.strOr("", "negative_impact"));
        rec.addProperty("updated_at", now(s, req));
        rec.addProperty("updated_by", me(req));
        for (Req.FilePart f : req.files("attachment")) {
            String stored = UUID.randomUUID().toString().substring(0, 8) + "_" + f.filename;
            s.putFile(DOCS + "warrant-overtime/" + stored, f.bytes, f.contentType == null ? "application/octet-stream" : f.contentType);
            own(rec, "attachments").add(Json.o("id", s.nextId("ot_attachments"), "file_name", stored));
        }
        tellRequisition(s, req, rec, approverOf(rec), "waiting for your approval", mails, notifs);
        return Reply.ok("Success", null).with("message_detail", req.str("id") != null ? "Overtime requisition updated" : "Overtime requisition submitted")
            .with("email", mails).with("notif", notifs).with("web_notif", new JsonArray());
    }

    private static void tellRequisition(Store s, Req req, JsonObject rec, long to, String what, JsonArray mails, JsonArray notifs) {
        JsonObject view = Json.o("id", rec.get("id"), "cus_id", rec.get("cus_id"), "account_id", rec.get("account_id"),
            "index_status", rec.get("index_status"), "date", rec.get("overtime_date"));
        Kind k = new Kind("ovt_requisition", "ovt_requisitions", "Overtime Requisition", "token");
        tell(s, req, k, view, to, what, mails, notifs);
    }

    static Reply requisitionDetail(Store s, Req req) {
        req.need("id");
        JsonObject rec = requisition(s, req, req.num(-1, "id"));
        long me = me(req);
        if (Json.num(rec, "account_id", -1) != me && approverOf(rec) != me && Json.num(rec, "employee_id", -1) != me) {
            return Reply.fail(403, "Forbidden", "This requisition is not yours");
        }
        JsonArray atts = new JsonArray();
        for (JsonObject a : objects(Json.array(rec, "attachments"))) {
            atts.add(Json.o("file_name", Json.str(a, "file_name"), "id", Json.num(a, "id", 0), "warrant_overtime_id", Json.num(rec, "id", 0)));
        }
        return Reply.ok("Success", requisitionOut(s, rec, false)).with("attachments", atts)
            .with("base_img_url", req.baseUrl() + DOCS + "warrant-overtime/");
    }

    static Reply requisitionHistory(Store s, Req req) {
        req.need("id");
        JsonObject rec = requisition(s, req, req.num(-1, "id"));
        return Reply.ok("Success", Json.array(rec, "history"));
    }

    static Reply deleteRequisition(Store s, Req req) {
        req.need("id");
        JsonObject rec = requisition(s, req, req.num(-1, "id"));
        if (Json.num(rec, "account_id", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the creator can delete this requisition");
        if (Json.num(rec, "index_status", -1) != 1) return Reply.fail(400, "Not allowed", "Only a pending requisition can be deleted");
        rec.addProperty("deleted", true);
        return Reply.ok("Overtime requisition deleted", null);
    }

    static Reply deleteRequisitionFiles(Store s, Req req) {
        req.need("id");
        JsonObject rec = requisition(s, req, req.num(-1, "id"));
        if (Json.num(rec, "account_id", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the creator can remove files");
        Set<String> ids = new HashSet<>(req.list("file_id"));
        JsonArray keep = new JsonArray();
        for (JsonObject a : objects(Json.array(rec, "attachments"))) if (!ids.contains(Json.str(a, "id"))) keep.add(a);
        rec.add("attachments", keep);
        return Reply.ok("Files deleted", null);
    }

    /** The approver answers a pending requisition: 3 approves (the employee is then asked to work), 0 rejects with a reason. */
    static Reply approveRequisition(Store s, Req req) {
        req.need("id", "approval_status");
        JsonObject rec = requisition(s, req, req.num(-1, "id"));
        long status = req.num(-1, "approval_status");
        if (status != 3 && status != 0) return Reply.fail(400, "Bad request", "approval_status must be 3 or 0");
        JsonObject entry = waitingEntry(rec, me(req));
        if (entry == null || Json.num(rec, "index_status", -1) != 1) return Reply.fail(403, "Forbidden", "This requisition is not waiting for your approval");
        String reason = req.strOr("", "reason");
        if (status == 0 && reason.trim().isEmpty()) return Reply.fail(400, "Bad request", "A reason is required to reject");
        entry.addProperty("status", status);
        rec.addProperty("index_status", status);
        rec.addProperty("approval_reason", reason);
        rec.addProperty("updated_at", now(s, req));
        rec.addProperty("updated_by", me(req));
        if (status == 3) for (JsonObject m : objects(Json.array(rec, "members"))) m.addProperty("status", 2);
        own(rec, "history").add(Json.o("id", s.nextId("ovt_requisition_history"), "approval_status", status,
            "created_at", now(s, req), "created_by", me(req), "reason", reason, "u_name", name(s, me(req)),
            "warrant_overtime_id", Json.num(rec, "id", 0)));
        JsonArray mails = new JsonArray(), notifs = new JsonArray();
        tellRequisition(s, req, rec, Json.num(rec, "account_id", 0), status == 3 ? "approved" : "rejected", mails, notifs);
        if (status == 3) tellRequisition(s, req, rec, Json.num(rec, "employee_id", 0), "asks you to work overtime", mails, notifs);
        return Reply.ok("Success", null).with("message_detail", status == 3 ? "Overtime requisition approved" : "Overtime requisition rejected")
            .with("email", mails).with("notif", notifs).with("web_notif", new JsonArray());
    }

    /** The approved requisition for the user on that date: its description pre-fills an overtime. */
    static Reply requisitionDescription(Store s, Req req) {
        req.need("ot_date");
        LocalDate d = date(req.str("ot_date"));
        long me = me(req);
        JsonObject r = s.first("ovt_requisitions", x -> !Json.bool(x, "deleted", false) && Json.num(x, "index_status", -1) == 3
            && Json.num(x, "employee_id", -1) == me && d != null && d.equals(date(Json.str(x, "overtime_date"))));
        if (r == null) return Reply.fail(404, "Not found", "No approved overtime requisition on this date");
        JsonObject data = requisitionOut(s, r, false);
        data.addProperty("approval_status", Json.num(r, "index_status", 3));
        return Reply.ok("Success", data);
    }

    static Reply employees(Store s, Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject u : Paging.sort(s.where("users", u -> Json.num(u, "cus_id", -1) == CoreRoutes.cusId(req.user)
            && Json.bool(u, "active", true)), "name", false)) {
            out.add(Json.o("id", CoreRoutes.id(u), "u_email", Json.str(u, "email", ""), "u_image", Json.str(u, "photo", ""),
                "u_name", Json.str(u, "name", ""), "url", CoreRoutes.url(req, Json.str(u, "photo", ""))));
        }
        return Reply.ok("Success", out);
    }
}
