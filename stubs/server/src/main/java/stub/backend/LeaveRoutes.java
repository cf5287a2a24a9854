// Part of the local stand-in backend for this app: leave requests, their approval, leave types and balances, cancellations.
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
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static stub.backend.CoreRoutes.cusId;
import static stub.backend.CoreRoutes.id;
import static stub.backend.CoreRoutes.sameCustomer;
import static stub.backend.Router.API;
import static stub.backend.Router.DOCS;

/**
 * Area "leave". A record of "leaves" holds: id, cus_id, account_id (requester), leave_type_id,
 * start_date/end_date (yyyy-MM-dd), day_type (0 first half, 1 full day, 2 second half), days,
 * description, index_status (1 waiting, 2 in approval, 3 approved, 0 rejected, 4 revision), token,
 * created_at, status ("Y", "N" once deleted), approvers [{account_id, status, approved_date,
 * approved_note}] in approval order (status 2 = waiting for that approver, 1 = not their turn yet)
 * and attachments [{id, file_name, path}]. Approval history entries are kept in "leave_history".
 * Leave types are the seed's leave_types; seed_leave.json adds their rules (leave_type_settings),
 * some leaves and the cancellation requests ("cancellations").
 */
final class LeaveRoutes {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.US);
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm", Locale.US);
    private static final long MAX_UPLOAD = 5L * 1024 * 1024;
    private static final String[] WEEKEND = {"Sunday", "Saturday"};

    private LeaveRoutes() {
    }

    static void register(Router r, Store s) {
        seed(s);
        r.post(API + "leave-type/index/export", req -> leaveTypes(s, req));
        r.post(API + "leave/personalsetting", req -> personalSetting(s, req));
        r.post(API + "leave/duration", req -> duration(s, req));
        r.post(API + "leave/upload", req -> upload(s, req));
        r.post(API + "leave/store", req -> store(s, req));
        r.post(API + "leave/index", req -> ownList(s, req));
        r.post(API + "leave/approvelist", req -> approverList(s, req));
        r.post(API + "leave/show", req -> show(s, req));
        r.post(API + "leave/history", req -> history(s, req));
        r.post(API + "leave/edit", req -> edit(s, req));
        r.post(API + "leave/delete-attachment", req -> deleteAttachment(s, req));
        r.post(API + "leave/delete", req -> delete(s, req));
        r.post(API + "leave/changestatus", req -> changeStatus(s, req));
        r.post(API + "leave/revision", req -> revision(s, req));
        r.post(API + "cancellation-request/index", req -> cancellationList(s, req));
        r.post(API + "cancellation-request/show", req -> cancellationShow(s, req));
    }

    /** Adds the collections of seed_leave.json to the store. */
    private static void seed(Store s) {
        try (InputStream in = LeaveRoutes.class.getResourceAsStream("/seed_leave.json")) {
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

    // ---- leave types and balances ----

    private static JsonObject type(Store s, long typeId, long cus) {
        JsonObject t = s.get("leave_types", typeId);
        return t != null && Json.num(t, "cus_id", cus) == cus ? t : null;
    }

    private static JsonObject rules(Store s, long typeId) {
        JsonObject r = s.findBy("leave_type_settings", "leave_type_id", typeId);
        return r == null ? new JsonObject() : r;
    }

    private static boolean deducts(JsonObject type) {
        return Json.bool(type, "deduct_balance", false);
    }

    /** Unlimited types have no yearly limit, only a longest single request (max_day). */
    private static boolean unlimited(JsonObject type) {
        return !deducts(type) && !type.has("max_days");
    }

    /** Days of the type in the user's leaves starting in that year that pass the status test. */
    private static double days(Store s, JsonObject user, long typeId, java.util.function.IntPredicate status, long except, int year) {
        double sum = 0;
        for (JsonObject l : s.where("leaves", l -> Json.num(l, "account_id", -1) == id(user) && Json.num(l, "leave_type_id", -1) == typeId
                && "Y".equals(Json.str(l, "status", "Y")) && Json.num(l, "id", -1) != except)) {
            LocalDate d = Times.date(Json.str(l, "start_date"));
            if (d != null && d.getYear() == year && status.test((int) Json.num(l, "index_status", -1))) sum += Json.dbl(l, "days", 0);
        }
        return sum;
    }

    /**
     * {entitlement, taken, total, balance} of a year: total = entitlement - taken; balance also less
     * what waits for approval. The leave with id except is left out (an edit replaces it).
     */
    static JsonObject balance(Store s, JsonObject user, JsonObject type, long except, int year) {
        long typeId = Json.num(type, "id", 0);
        double entitlement = deducts(type)
            ? Json.dbl(user, "leave_quota", 0) + Json.dbl(user, "leave_carry_forward", 0)
            : Json.dbl(type, "max_days", Json.dbl(rules(s, typeId), "max_day", 0));
        double taken = days(s, user, typeId, st -> st == 3, except, year);
        double pending = days(s, user, typeId, st -> st == 1 || st == 2 || st == 4, except, year);
        return Json.o("entitlement", entitlement, "taken", taken, "total", entitlement - taken, "balance", entitlement - taken - pending);
    }

    private static JsonObject typeOut(Store s, JsonObject type, JsonObject user) {
        long typeId = Json.num(type, "id", 0);
        JsonObject r = rules(s, typeId);
        String name = Json.str(type, "name", "");
        return Json.o(
            "id", String.valueOf(typeId), "type", name, "cus_id", Json.num(type, "cus_id", 0),
            "leave_type_code", Json.str(r, "leave_type_code", ""),
            "max_day", (long) Json.dbl(type, "max_days", Json.dbl(r, "max_day", 0)),
            "date_request_limit", Json.num(r, "date_request_limit", 0),
            "required_attachment", Json.bool(type, "need_attachment", false) ? "Y" : "N",
            "is_unlimited", unlimited(type) ? "Y" : "N",
            "allow_back_date", Json.num(r, "date_request_limit", 0) > 0 ? "Y" : "N",
            "annual_quota", deducts(type) ? Json.num(user, "leave_quota", 0) : 0,
            "applicable_for", "All", "apply_to", 0, "cancellable", 1, "cancellation_limit_day", 0, "cancellation_limit_from", "",
            "count_emergency", "N", "count_emergency_day", 0, "created_at", "", "created_by", 0, "days_allowed", "",
            "deleted_at", "", "deleted_by", 0, "expiry_date_of_carried_forward_leave", "", "include_holiday", "N",
            "leave_additional_period", 0, "max_carried", 0, "prorated", "N", "status", 1, "updated_at", "", "updated_by", 0,
            "leave_detail", balance(s, user, type, -1, s.today(user).getYear()));
    }

    /** The customer's leave types, each with the balance of account_id (default: the caller). */
    static Reply leaveTypes(Store s, Req req) {
        sameCustomer(req);
        JsonObject who = req.user;
        long acc = req.num(0, "account_id");
        if (acc > 0) {
            who = s.user(acc);
            if (who == null || cusId(who) != cusId(req.user)) return Reply.fail(404, "Not found", "No employee " + acc);
        }
        JsonArray out = new JsonArray();
        for (JsonObject t : s.where("leave_types", t -> Json.num(t, "cus_id", 0) == cusId(req.user))) out.add(typeOut(s, t, who));
        return Reply.ok("Success", out);
    }

    private static JsonArray invalidDays() {
        JsonArray out = new JsonArray();
        out.add(Json.o("arr", 0, "day", WEEKEND[0]));
        out.add(Json.o("arr", 6, "day", WEEKEND[1]));
        return out;
    }

    /** The caller's limits for one type; 400 when a balance-deducting type has nothing left. */
    static Reply personalSetting(Store s, Req req) {
        req.need("leave_type_id");
        JsonObject t = type(s, req.num(0, "leave_type_id"), cusId(req.user));
        if (t == null) return Reply.fail(404, "Not found", "Unknown leave type");
        JsonObject typeOut = typeOut(s, t, req.user);
        JsonObject bal = Json.obj(typeOut, "leave_detail");
        double remaining = Json.dbl(bal, "balance", 0);
        if (!unlimited(t) && remaining <= 0) {
            return Reply.fail(400, "Your " + Json.str(t, "name") + " balance has run out", "No balance left");
        }
        JsonObject data = Json.o(
            "id", Json.num(t, "id", 0), "account_id", id(req.user), "cus_id", cusId(req.user), "leave_type_id", Json.num(t, "id", 0),
            "type", Json.str(t, "name"), "balance", Json.dbl(bal, "total", 0), "remaining_balance", remaining,
            "max_day", unlimited(t) ? Json.dbl(rules(s, Json.num(t, "id", 0)), "max_day", 0) : Json.dbl(bal, "entitlement", 0),
            "is_unlimited", Json.str(typeOut, "is_unlimited"), "date_request_limit", Json.num(typeOut, "date_request_limit", 0),
            "include_holiday", "N", "leave_additional_period", 0, "year_period", s.today(req.user).getYear(),
            "allow_back_date", Json.str(typeOut, "allow_back_date"), "annual_quota", Json.num(typeOut, "annual_quota", 0),
            "apply_to", 0, "expiry_date_of_carried_forward_leave", "", "leave_type_code", Json.str(typeOut, "leave_type_code"),
            "prorated", "N", "created_at", "", "created_by", 0, "updated_at", "", "updated_by", 0);
        return Reply.ok("Success", data).with("calendar", Json.o("invalid_date", new JsonArray(), "invalid_day", invalidDays()));
    }

    /** Working days from start to end, both included; the days named in invalid_day (weekends by default) do not count. */
    static double workingDays(LocalDate start, LocalDate end, List<String> invalid) {
        double n = 0;
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            if (!invalid.contains(d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH))) n++;
        }
        return n;
    }

    private static List<String> invalidNames(Req req) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : Json.array(req.params, "invalid_day")) {
            if (e.isJsonObject()) out.add(Json.str(e.getAsJsonObject(), "day", ""));
        }
        if (out.isEmpty()) out.addAll(List.of(WEEKEND));
        return out;
    }

    static Reply duration(Store s, Req req) {
        req.need("start", "end");
        LocalDate start = Times.date(req.str("start"));
        LocalDate end = Times.date(req.str("end"));
        if (start == null || end == null) return Reply.fail(400, "Bad request", "start and end must be dates");
        if (end.isBefore(start)) return Reply.fail(400, "Bad request", "The end date is before the start date");
        return Reply.ok("Success", null).with("duration", workingDays(start, end, invalidNames(req)));
    }

    // ---- attachments ----

    /** Keeps an uploaded file (jpg, jpeg, png or pdf, at most 5 MB) until a leave names it. */
    static Reply upload(Store s, Req req) {
        Req.FilePart f = req.file("fileKey");
        if (f == null) return Reply.fail(400, "Bad request", "fileKey is required").with("file_name", "");
        String name = f.filename == null ? "file" : f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!List.of("jpg", "jpeg", "png", "pdf").contains(ext)) {
            return Reply.fail(400, "Bad request", "Only jpg, png and pdf files can be attached").with("file_name", "");
        }
        if (f.bytes.length > MAX_UPLOAD) return Reply.fail(400, "Bad request", "Maksimum file upload is 5 MB").with("file_name", "");
        String stored = UUID.randomUUID().toString().substring(0, 8) + "-" + name;
        String path = DOCS + cusId(req.user) + "/leave/" + stored;
        s.putFile(path, f.bytes, f.contentType == null ? "application/octet-stream" : f.contentType);
        s.insert("leave_uploads", Json.o("file_name", stored, "path", path, "account_id", id(req.user), "used", false));
        return Reply.ok("File has been uploaded", null).with("file_name", stored).with("firebase_data", null);
    }

    /** The stored attachments for the uploaded names the caller sends; unknown names are left out. */
    private static JsonArray attach(Store s, JsonObject user, List<String> names, long leaveId) {
        JsonArray out = new JsonArray();
        for (String n : names) {
            JsonObject up = s.first("leave_uploads", u -> n.equals(Json.str(u, "file_name")) && Json.num(u, "account_id", -1) == id(user));
            if (up == null) continue;
            up.addProperty("used", true);
            out.add(Json.o("id", s.nextId("leave_attachments"), "file_name", n, "path", Json.str(up, "path"), "leave_id", leaveId));
        }
        return out;
    }

    // ---- submitting ----

    private static String now(Store s) {
        return s.now(null).format(Times.DATE_TIME);
    }

    /** The user's approvers in order: the first waits (2), the others come after (1). */
    private static JsonArray freshApprovers(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(user, "approver_ids")) {
            out.add(Json.o("account_id", e.getAsLong(), "status", out.size() == 0 ? 2 : 1, "approved_date", "", "approved_note", ""));
        }
        return out;
    }

    private static JsonObject currentApprover(JsonObject leave) {
        for (JsonElement e : Json.array(leave, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "status", -1) == 2) return e.getAsJsonObject();
        }
        return null;
    }

    private static int level(JsonObject leave, long accountId) {
        JsonArray a = Json.array(leave, "approvers");
        for (int i = 0; i < a.size(); i++) if (Json.num(a.get(i).getAsJsonObject(), "account_id", -1) == accountId) return i + 1;
        return 0;
    }

    /** Checks a request's fields; null when they hold, else the refusal. */
    private static Reply check(Store s, JsonObject user, JsonObject t, LocalDate start, LocalDate end, int dayType, double days, long except) {
        List<String> errors = new ArrayList<>();
        if (t == null) errors.add("Choose a leave type");
        if (start == null || end == null) errors.add("Start and end date are required");
        else if (end.isBefore(start)) errors.add("The end date is before the start date");
        else if (dayType != 1 && !start.equals(end)) errors.add("A half day covers a single date");
        if (!errors.isEmpty()) return submissionError(errors);
        long backDays = Json.num(rules(s, Json.num(t, "id", 0)), "date_request_limit", 0);
        if (start.isBefore(s.today(user).minusDays(backDays))) errors.add("The start date is further back than this leave type allows");
        if (days <= 0) errors.add("The dates hold no working day");
        if (!unlimited(t)) {
            double left = Json.dbl(balance(s, user, t, except, start.getYear()), "balance", 0);
            if (days > left) errors.add("Your " + Json.str(t, "name") + " balance is not enough (" + left + " day(s) left)");
        } else {
            double max = Json.dbl(rules(s, Json.num(t, "id", 0)), "max_day", 0);
            if (max > 0 && days > max) errors.add(Json.str(t, "name") + " takes at most " + max + " day(s) at a time");
        }
        for (JsonObject l : s.where("leaves", l -> Json.num(l, "account_id", -1) == id(user) && Json.num(l, "id", -1) != except
                && "Y".equals(Json.str(l, "status", "Y")) && Json.num(l, "index_status", -1) != 0)) {
            LocalDate ls = Times.date(Json.str(l, "start_date"));
            LocalDate le = Times.date(Json.str(l, "end_date"));
            if (ls != null && le != null && !start.isAfter(le) && !end.isBefore(ls)) {
                errors.add("You already have leave from " + ls + " to " + le);
                break;
            }
        }
        return errors.isEmpty() ? null : submissionError(errors);
    }

    private static Reply submissionError(List<String> errors) {
        JsonArray list = new JsonArray();
        for (String e : errors) list.add(Json.o("id", list.size() + 1, "msg", e));
        return Reply.fail(400, "Bad request", "Error Submission").with("errList", list);
    }

    static Reply store(Store s, Req req) {
        sameCustomer(req);
        JsonObject user = req.user;
        JsonObject t = type(s, req.num(0, "leave_type"), cusId(user));
        LocalDate start = Times.date(req.str("leave_start_time"));
        LocalDate end = Times.date(req.str("leave_end_time"));
        int dayType = (int) req.num(1, "leave_day_type");
        String description = req.strOr("", "leave_description").trim();
        if (description.isEmpty()) return submissionError(List.of("Description is required"));
        double days = start == null || end == null ? 0 : (dayType == 1 ? workingDays(start, end, List.of(WEEKEND)) : 0.5);
        Reply refused = check(s, user, t, start, end, dayType, days, -1);
        if (refused != null) return refused;
        List<String> names = req.list("attachments");
        if (Json.bool(t, "need_attachment", false) && names.isEmpty()) return submissionError(List.of(Json.str(t, "name") + " needs a supporting document"));
        if (Json.array(user, "approver_ids").size() == 0) return submissionError(List.of("You have no approver; ask HR to set one"));

        JsonObject leave = Json.o("cus_id", cusId(user), "account_id", id(user), "leave_type_id", Json.num(t, "id", 0),
            "start_date", start.toString(), "end_date", end.toString(), "day_type", dayType, "days", days,
            "description", description, "doc_file", req.strOr("", "leave_doc_file"), "index_status", 1, "status", "Y",
            "token", UUID.randomUUID().toString(), "created_at", now(s), "approvers", freshApprovers(user));
        s.insert("leaves", leave);
        leave.add("attachments", attach(s, user, names, Json.num(leave, "id", 0)));
        JsonObject first = s.user(Json.num(currentApprover(leave), "account_id", -1));
        return Reply.ok("Success", leaveOut(s, req, leave))
            .with("message_detail", "Your leave request has been sent for approval")
            .with("email", mails(s, leave, first, "New leave request", "leave_request"))
            .with("notif", pushes(s, leave, first, "New leave request", Json.str(user, "name") + " asks for " + Json.str(t, "name")));
    }

    /** A mail for the EmailPayload the app hands to send-mail; none when the person has no address. */
    private static JsonArray mails(Store s, JsonObject leave, JsonObject to, String subject, String template) {
        JsonArray out = new JsonArray();
        if (to == null || Json.str(to, "email", "").isEmpty()) return out;
        JsonObject requester = s.user(Json.num(leave, "account_id", 0));
        JsonObject t = s.get("leave_types", Json.num(leave, "leave_type_id", 0));
        out.add(Json.o("to", Json.str(to, "email"), "cc", new JsonArray(), "bcc", new JsonArray(),
            "from", Json.str(s.settings(), "mail_from", ""), "from_name", Json.str(s.settings(), "mail_from_name", ""),
            "subject", subject, "file_name", template,
            "data", Json.o("name", Json.str(to, "name"), "requester", Json.str(requester, "name"), "leave_type", Json.str(t, "name"),
                "start", Json.str(leave, "start_date"), "end", Json.str(leave, "end_date"), "days", Json.dbl(leave, "days", 0),
                "status", Json.num(leave, "index_status", 0))));
        return out;
    }

    /** A push for the NotifPayload the app hands to attendance/sendNotif; none without a device token. */
    private static JsonArray pushes(Store s, JsonObject leave, JsonObject to, String title, String body) {
        JsonArray out = new JsonArray();
        String token = to == null ? "" : Json.str(to, "firebase_token", "");
        if (token == null || token.isEmpty()) return out;
        out.add(Json.o("to", token, "token", token,
            "notification", Json.o("title", title, "body", body, "click_action", "Leave Request"),
            "data", Json.o("request_id", Json.str(leave, "id"), "request_status", Json.num(leave, "index_status", 0),
                "submission_type", "Leave Request", "user_type", id(to) == Json.num(leave, "account_id", -1) ? "Requester" : "Approver",
                "comment_id", "", "cus_id", Json.str(leave, "cus_id"), "parent_id", "", "project_id", "", "room_id", "", "message_id", "",
                "account_id", Json.str(leave, "account_id"))));
        return out;
    }

    // ---- lists ----

    private static String userName(Store s, long accountId) {
        return Json.str(s.user(accountId), "name", "");
    }

    private static JsonArray approversOut(Store s, JsonObject leave) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(leave, "approvers")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject u = s.user(Json.num(a, "account_id", 0));
            out.add(Json.o("account_id", Json.num(a, "account_id", 0), "name", Json.str(u, "name", ""), "position", Json.str(u, "position", ""),
                "approved_status", Json.num(a, "status", 1), "approved_date", Json.str(a, "approved_date", ""),
                "approved_note", Json.str(a, "approved_note", "")));
        }
        return out;
    }

    private static String day(String date) {
        LocalDate d = Times.date(date);
        return d == null ? "" : d.format(DAY);
    }

    private static String dayTime(String dateTime) {
        java.time.LocalDateTime d = Times.dateTime(dateTime);
        return d == null ? "" : d.format(DAY_TIME);
    }

    /** The LeaveData row of a list. */
    private static JsonObject leaveOut(Store s, Req req, JsonObject l) {
        JsonObject requester = s.user(Json.num(l, "account_id", 0));
        JsonObject t = s.get("leave_types", Json.num(l, "leave_type_id", 0));
        JsonObject cur = currentApprover(l);
        long approvedBy = cur == null ? 0 : Json.num(cur, "account_id", 0);
        String approvedByName = "", rejectedByName = "";
        for (JsonElement e : Json.array(l, "approvers")) {
            JsonObject a = e.getAsJsonObject();
            if (Json.num(a, "status", -1) == 3) approvedByName = userName(s, Json.num(a, "account_id", 0));
            if (Json.num(a, "status", -1) == 0) rejectedByName = userName(s, Json.num(a, "account_id", 0));
        }
        String doc = Json.str(l, "doc_file", "");
        return Json.o(
            "leave_id", Json.num(l, "id", 0), "account_id", Json.num(l, "account_id", 0), "leave_by", Json.num(l, "account_id", 0),
            "name", Json.str(requester, "name", ""), "nip", Json.str(requester, "mem_nip", ""),
            "leave_type", Json.str(t, "name", ""), "leave_type_id", Json.num(l, "leave_type_id", 0),
            "leave_day_type", Json.num(l, "day_type", 1), "duration", Json.dbl(l, "days", 0),
            "leave_start_time", day(Json.str(l, "start_date")), "leave_end_time", day(Json.str(l, "end_date")),
            "leave_date", dayTime(Json.str(l, "created_at")), "leave_created", Json.str(l, "created_at", ""),
            "leave_description", Json.str(l, "description", ""), "leave_status", Json.num(l, "index_status", 1),
            "leave_token", Json.str(l, "token", ""), "status", Json.str(l, "status", "Y"),
            "approved_by", approvedBy, "approved_level", cur == null ? 0 : level(l, approvedBy),
            "approved_by_name", approvedByName, "rejected_by_name", rejectedByName,
            "approver_name", cur == null ? "" : userName(s, approvedBy), "approver", approversOut(s, l),
            "leave_doc_file", doc, "file_url", doc.isEmpty() ? "" : CoreRoutes.url(req, doc));
    }

    private static List<String> statuses(Req req) {
        List<String> out = new ArrayList<>();
        for (String v : req.list("index_status")) if (v != null) out.add(v.trim());
        return out;
    }

    /** The filters of LeaveListPayload: start date range, leave types (ids or names), approver names, requester name. */
    private static boolean matches(Store s, JsonObject l, Req req) {
        JsonObject f = req.obj("filters");
        if (f == null) return true;
        List<String> range = Json.strings(Json.array(Json.obj(f, "leave_start_time"), "value"));
        if (!range.isEmpty()) {
            LocalDate from = Times.date(range.get(0));
            LocalDate to = range.size() > 1 ? Times.date(range.get(1)) : from;
            LocalDate st = Times.date(Json.str(l, "start_date"));
            LocalDate en = Times.date(Json.str(l, "end_date"));
            if (from != null && (st == null || en.isBefore(from))) return false;
            if (to != null && (st == null || st.isAfter(to))) return false;
        }
        List<String> types = Json.strings(Json.array(Json.obj(f, "leave_type"), "value"));
        if (!types.isEmpty()) {
            String typeName = Json.str(s.get("leave_types", Json.num(l, "leave_type_id", 0)), "name", "");
            if (!types.contains(Json.str(l, "leave_type_id")) && !types.contains(typeName)) return false;
        }
        List<String> names = Json.strings(Json.array(Json.obj(f, "approver_name"), "value"));
        if (!names.isEmpty()) {
            boolean any = false;
            for (JsonElement e : Json.array(l, "approvers")) {
                JsonObject a = e.getAsJsonObject();
                String n = userName(s, Json.num(a, "account_id", 0));
                if (names.contains(n) || names.contains(Json.str(a, "account_id"))) any = true;
            }
            if (!any) return false;
        }
        String who = Json.str(Json.obj(f, "name"), "value");
        return who == null || who.trim().isEmpty()
            || userName(s, Json.num(l, "account_id", 0)).toLowerCase(Locale.ROOT).contains(who.trim().toLowerCase(Locale.ROOT));
    }

    /** Sorts by order (id, or leave_start_time = the start date) and sortOrder, then cuts skip/limit. */
    private static Reply page(Store s, Req req, List<JsonObject> rows, JsonArray approvers) {
        boolean desc = !"ASC".equalsIgnoreCase(req.strOr("DESC", "sortOrder", "sort_order"));
        String order = req.strOr("id", "order");
        Comparator<JsonObject> c = "leave_start_time".equals(order)
            ? Comparator.comparing((JsonObject o) -> Json.str(o, "start_date", "")).thenComparingLong(o -> Json.num(o, "id", 0))
            : Comparator.comparingLong(o -> Json.num(o, "id", 0));
        rows.sort(desc ? c.reversed() : c);
        int total = rows.size();
        List<JsonObject> cut = Paging.cut(rows, (int) req.num(0, "skip"), (int) req.num(0, "limit"));
        JsonArray data = new JsonArray();
        for (JsonObject l : cut) data.add(leaveOut(s, req, l));
        JsonArray types = new JsonArray();
        for (JsonObject t : s.where("leave_types", t -> Json.num(t, "cus_id", 0) == cusId(req.user))) types.add(typeOut(s, t, req.user));
        return Reply.ok("Success", data).with("totalRecords", total).with("approver", approvers).with("type", types);
    }

    private static JsonArray approverPeople(Store s, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(user, "approver_ids")) {
            JsonObject u = s.user(e.getAsLong());
            if (u == null) continue;
            out.add(Json.o("account_id", id(u), "cus_id", cusId(u), "employeeName", Json.str(u, "name"), "u_name", Json.str(u, "name"),
                "u_image", Json.str(u, "photo", "")));
        }
        return out;
    }

    /** The caller's own leaves whose index_status is one of the asked ones. */
    static Reply ownList(Store s, Req req) {
        sameCustomer(req);
        List<String> st = statuses(req);
        List<JsonObject> rows = s.where("leaves", l -> Json.num(l, "account_id", -1) == id(req.user) && "Y".equals(Json.str(l, "status", "Y"))
            && (st.isEmpty() || st.contains(Json.str(l, "index_status"))) && matches(s, l, req));
        return page(s, req, rows, approverPeople(s, req.user));
    }

    /** The leaves the caller approves whose approver entry for the caller has one of the asked statuses (2 = waiting for them). */
    static Reply approverList(Store s, Req req) {
        sameCustomer(req);
        List<String> st = statuses(req);
        List<JsonObject> rows = s.where("leaves", l -> Json.num(l, "cus_id", -1) == cusId(req.user) && "Y".equals(Json.str(l, "status", "Y"))
            && mine(l, id(req.user)) != null && (st.isEmpty() || st.contains(Json.str(mine(l, id(req.user)), "status")))
            && matches(s, l, req));
        return page(s, req, rows, new JsonArray());
    }

    private static JsonObject mine(JsonObject leave, long approver) {
        for (JsonElement e : Json.array(leave, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "account_id", -1) == approver) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- one leave ----

    /** The leave the caller may see (theirs, or one they approve), by id; stops with 404 otherwise. */
    private static JsonObject visible(Store s, Req req, String idKey) {
        req.need(idKey);
        JsonObject l = s.get("leaves", req.num(-1, idKey));
        if (l == null || Json.num(l, "cus_id", -1) != cusId(req.user)
                || (Json.num(l, "account_id", -1) != id(req.user) && mine(l, id(req.user)) == null)) {
            throw Reply.stop(Reply.fail(404, "Not found", "No such leave request"));
        }
        return l;
    }

    static Reply show(Store s, Req req) {
        JsonObject l = visible(s, req, "leave_id");
        JsonObject out = leaveOut(s, req, l);
        JsonObject cur = currentApprover(l);
        out.addProperty("is_allow_approve", cur != null && Json.num(cur, "account_id", -1) == id(req.user));
        out.addProperty("u_name", Json.str(out, "name"));
        out.addProperty("u_nip", Json.str(out, "nip"));
        out.addProperty("leave_description", Json.str(l, "description", ""));
        out.addProperty("duration", String.valueOf(Json.dbl(l, "days", 0)));
        out.addProperty("cancel_id", "");
        JsonArray files = new JsonArray();
        for (JsonElement e : Json.array(l, "attachments")) {
            JsonObject a = e.getAsJsonObject();
            files.add(Json.o("id", Json.num(a, "id", 0), "file_name", Json.str(a, "file_name"), "leave_id", Json.num(l, "id", 0),
                "cus_id", Json.num(l, "cus_id", 0), "url", CoreRoutes.url(req, Json.str(a, "path"))));
        }
        out.add("attachments", files);
        return Reply.ok("Success", out).with("approver", approversOut(s, l)).with("errList", new JsonArray());
    }

    /** The approval history of a leave, oldest first. */
    static Reply history(Store s, Req req) {
        JsonObject l = visible(s, req, "leave_id");
        JsonArray out = new JsonArray();
        for (JsonObject h : s.where("leave_history", h -> Json.num(h, "leave_id", -1) == Json.num(l, "id", 0))) {
            JsonObject u = s.user(Json.num(h, "account_id", 0));
            out.add(Json.o("account_id", Json.num(h, "account_id", 0), "name", Json.str(u, "name", ""), "position", Json.str(u, "position", ""),
                "approved_status", Json.num(h, "approved_status", 0), "approved_note", Json.str(h, "approved_note", ""),
                "approved_date", Json.str(h, "created_at", ""), "created_at", Json.str(h, "created_at", "")));
        }
        return Reply.ok("Success", out);
    }

    /** The caller's own leave by id that may still change (waiting, or sent back for revision). */
    private static JsonObject editable(Store s, Req req, long leaveId) {
        JsonObject l = s.get("leaves", leaveId);
        if (l == null || Json.num(l, "account_id", -1) != id(req.user) || !"Y".equals(Json.str(l, "status", "Y"))) {
            throw Reply.stop(Reply.fail(404, "Not found", "No such leave request"));
        }
        long st = Json.num(l, "index_status", -1);
        boolean untouched = true;
        for (JsonElement e : Json.array(l, "approvers")) {
            long a = Json.num(e.getAsJsonObject(), "status", 1);
            if (a == 3 || a == 0) untouched = false;
        }
        if (!(st == 4 || (st == 1 && untouched))) {
            throw Reply.stop(Reply.fail(400, "Bad request", "Only a waiting request or one sent back for revision can change"));
        }
        return l;
    }

    static Reply edit(Store s, Req req) {
        sameCustomer(req);
        JsonObject l = editable(s, req, req.num(-1, "id", "leave_id"));
        JsonObject t = type(s, req.num(Json.num(l, "leave_type_id", 0), "leave_type"), cusId(req.user));
        LocalDate start = Times.date(req.str("leave_start_time"));
        LocalDate end = Times.date(req.str("leave_end_time"));
        int dayType = (int) req.num(Json.num(l, "day_type", 1), "leave_day_type");
        String description = req.strOr("", "leave_description").trim();
        if (description.isEmpty()) return submissionError(List.of("Description is required"));
        double days = start == null || end == null ? 0 : (dayType == 1 ? workingDays(start, end, List.of(WEEKEND)) : 0.5);
        Reply refused = check(s, req.user, t, start, end, dayType, days, Json.num(l, "id", 0));
        if (refused != null) return refused;
        boolean revised = Json.num(l, "index_status", -1) == 4;
        l.addProperty("leave_type_id", Json.num(t, "id", 0));
        l.addProperty("start_date", start.toString());
        l.addProperty("end_date", end.toString());
        l.addProperty("day_type", dayType);
        l.addProperty("days", days);
        l.addProperty("description", description);
        l.addProperty("updated_at", now(s));
        JsonArray files = Json.array(l, "attachments");
        files.addAll(attach(s, req.user, req.list("attachments"), Json.num(l, "id", 0)));
        l.add("attachments", files);
        Reply ok = Reply.ok("Success", leaveOut(s, req, l)).with("message_detail", "Your leave request has been updated");
        if (!revised) return ok.with("email", new JsonArray()).with("notif", new JsonArray());
        // A revised request starts its approval again from the first approver.
        l.addProperty("index_status", 1);
        l.add("approvers", freshApprovers(req.user));
        s.insert("leave_history", Json.o("leave_id", Json.num(l, "id", 0), "account_id", id(req.user), "approved_status", 1,
            "approved_note", "Revised by the requester", "created_at", now(s)));
        JsonObject first = s.user(Json.num(currentApprover(l), "account_id", -1));
        return ok.with("email", mails(s, l, first, "Revised leave request", "leave_request"))
            .with("notif", pushes(s, l, first, "Revised leave request", Json.str(req.user, "name") + " revised a leave request"));
    }

    static Reply deleteAttachment(Store s, Req req) {
        JsonObject l = editable(s, req, req.num(-1, "id"));
        long fileId = req.num(-1, "file_id");
        JsonArray files = Json.array(l, "attachments");
        for (int i = 0; i < files.size(); i++) {
            if (Json.num(files.get(i).getAsJsonObject(), "id", -2) == fileId) {
                files.remove(i);
                return Reply.ok("Attachment has been deleted", null).with("id", fileId);
            }
        }
        return Reply.fail(404, "Not found", "No such attachment");
    }

    static Reply delete(Store s, Req req) {
        JsonObject l = editable(s, req, req.num(-1, "id"));
        l.addProperty("status", "N");
        l.addProperty("deleted_at", now(s));
        return Reply.ok("Success", null).with("message_detail", "Leave request has been deleted").with("errList", new JsonArray());
    }

    // ---- approval ----

    /** The leave of that token waiting for the caller's answer; stops with a refusal otherwise. */
    private static JsonObject awaiting(Store s, Req req, String token) {
        JsonObject l = s.findBy("leaves", "token", token == null ? "" : token);
        if (l == null || Json.num(l, "cus_id", -1) != cusId(req.user) || !"Y".equals(Json.str(l, "status", "Y"))) {
            throw Reply.stop(Reply.fail(404, "Not found", "No such leave request"));
        }
        JsonObject cur = currentApprover(l);
        if (cur == null || Json.num(cur, "account_id", -1) != id(req.user)) {
            throw Reply.stop(Reply.fail(403, "Forbidden", "This request is not waiting for your approval"));
        }
        return l;
    }

    private static void answer(Store s, Req req, JsonObject leave, int status, String note) {
        JsonObject cur = currentApprover(leave);
        cur.addProperty("status", status);
        cur.addProperty("approved_date", now(s));
        cur.addProperty("approved_note", note);
        s.insert("leave_history", Json.o("leave_id", Json.num(leave, "id", 0), "account_id", id(req.user), "approved_status", status,
            "approved_note", note, "created_at", now(s)));
        if (status == 3) {
            // The next approver in line gets the request; after the last one it is approved.
            JsonObject next = null;
            for (JsonElement e : Json.array(leave, "approvers")) {
                if (Json.num(e.getAsJsonObject(), "status", -1) == 1) {
                    next = e.getAsJsonObject();
                    break;
                }
            }
            if (next != null) {
                next.addProperty("status", 2);
                leave.addProperty("index_status", 2);
            } else {
                leave.addProperty("index_status", 3);
            }
        } else {
            leave.addProperty("index_status", status);
        }
    }

    /** Approves (3) or rejects (0, note required) every leave of leave_data that waits for the caller. */
    static Reply changeStatus(Store s, Req req) {
        sameCustomer(req);
        int status = (int) req.num(-1, "status");
        if (status != 3 && status != 0) return Reply.fail(400, "Bad request", "status must be 3 (approve) or 0 (reject)");
        String note = req.strOr("", "note").trim();
        if (status == 0 && note.isEmpty()) return Reply.fail(400, "Bad request", "A remark is required to reject");
        JsonArray items = Json.array(req.params, "leave_data");
        if (items.size() == 0) return Reply.fail(400, "Bad request", "leave_data is required");
        List<JsonObject> leaves = new ArrayList<>();
        for (JsonElement e : items) leaves.add(awaiting(s, req, Json.str(e.getAsJsonObject(), "leave_token")));
        JsonArray mails = new JsonArray();
        JsonArray pushes = new JsonArray();
        for (JsonObject l : leaves) {
            answer(s, req, l, status, note);
            JsonObject requester = s.user(Json.num(l, "account_id", 0));
            long st = Json.num(l, "index_status", 0);
            String what = st == 3 ? "approved" : st == 0 ? "rejected" : "approved by " + Json.str(req.user, "name") + " and sent on";
            mails.addAll(mails(s, l, requester, "Your leave request was " + what, "leave_status"));
            pushes.addAll(pushes(s, l, requester, "Leave request", "Your leave request was " + what));
            JsonObject next = s.user(Json.num(currentApprover(l), "account_id", -1));
            if (next != null) {
                mails.addAll(mails(s, l, next, "New leave request", "leave_request"));
                pushes.addAll(pushes(s, l, next, "New leave request", Json.str(requester, "name") + " asks for leave"));
            }
        }
        return Reply.ok("Success", null).with("message_detail", status == 3 ? "Leave request approved" : "Leave request rejected")
            .with("email", mails).with("notif", pushes);
    }

    /** Sends the leave back to its requester for revision (note required). */
    static Reply revision(Store s, Req req) {
        sameCustomer(req);
        String note = req.strOr("", "note").trim();
        if (note.isEmpty()) return Reply.fail(400, "Bad request", "A remark is required to ask for a revision");
        JsonObject l = awaiting(s, req, req.str("leave_token"));
        answer(s, req, l, 4, note);
        JsonObject requester = s.user(Json.num(l, "account_id", 0));
        return Reply.ok("Success", null).with("message_detail", "Leave request sent back for revision")
            .with("email", mails(s, l, requester, "Your leave request needs a revision", "leave_revision"))
            .with("notif", pushes(s, l, requester, "Leave request", "Your leave request needs a revision: " + note));
    }

    // ---- cancellation requests ----

    private static JsonArray cancellationApprovers(Store s, JsonObject c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(c, "approvers")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject u = s.user(Json.num(a, "account_id", 0));
            out.add(Json.o("account_id", Json.num(a, "account_id", 0), "name", Json.str(u, "name", ""), "position", Json.str(u, "position", ""),
                "approved_status", Json.num(a, "status", 1), "approved_date", Json.str(a, "approved_date", ""),
                "approved_note", Json.str(a, "approved_note", "")));
        }
        return out;
    }

    private static JsonObject cancellationOut(Store s, JsonObject c) {
        JsonObject requester = s.user(Json.num(c, "account_id", 0));
        JsonObject leave = s.get("leaves", Json.num(c, "leave_id", 0));
        JsonObject t = leave == null ? null : s.get("leave_types", Json.num(leave, "leave_type_id", 0));
        String approvedBy = "", rejectedBy = "", waiting = "", approvedDate = "", approvedNote = "";
        for (JsonElement e : Json.array(c, "approvers")) {
            JsonObject a = e.getAsJsonObject();
            String n = userName(s, Json.num(a, "account_id", 0));
            long st = Json.num(a, "status", 1);
            if (st == 3) approvedBy = n;
            if (st == 0) rejectedBy = n;
            if (st == 2) waiting = n;
            if (st == 3 || st == 0) {
                approvedDate = Json.str(a, "approved_date", "");
                approvedNote = Json.str(a, "approved_note", "");
            }
        }
        return Json.o("id", Json.num(c, "id", 0), "account_id", Json.num(c, "account_id", 0), "u_name", Json.str(requester, "name", ""),
            "type", Json.str(c, "type", "Leave cancellation"), "type_id", Json.num(c, "leave_id", 0), "token", Json.str(c, "token", ""),
            "date", dayTime(Json.str(c, "created_at")), "reason", Json.str(c, "reason", ""), "status_approval", Json.num(c, "index_status", 1),
            "approved_by_name", approvedBy, "rejected_by_name", rejectedBy, "approver_name", waiting,
            "approved_status", Json.num(c, "index_status", 1), "approved_date", approvedDate, "approved_note", approvedNote,
            "leave_type", Json.str(t, "name", ""), "leave_start_time", leave == null ? "" : day(Json.str(leave, "start_date")),
            "leave_end_time", leave == null ? "" : day(Json.str(leave, "end_date")), "approver", cancellationApprovers(s, c));
    }

    /** The caller's cancellation requests whose index_status is one of the asked ones, newest first. */
    static Reply cancellationList(Store s, Req req) {
        sameCustomer(req);
        List<String> st = statuses(req);
        List<JsonObject> rows = s.where("cancellations", c -> Json.num(c, "account_id", -1) == id(req.user)
            && (st.isEmpty() || st.contains(Json.str(c, "index_status"))));
        boolean desc = !"ASC".equalsIgnoreCase(req.strOr("DESC", "sortOrder"));
        Comparator<JsonObject> c = Comparator.comparingLong(o -> Json.num(o, "id", 0));
        rows.sort(desc ? c.reversed() : c);
        JsonArray data = new JsonArray();
        for (JsonObject o : Paging.cut(rows, (int) req.num(0, "skip"), (int) req.num(0, "limit"))) data.add(cancellationOut(s, o));
        return Reply.ok("Success", data).with("totalRecords", rows.size());
    }

    static Reply cancellationShow(Store s, Req req) {
        sameCustomer(req);
        req.need("id");
        JsonObject c = s.get("cancellations", req.num(-1, "id"));
        if (c == null || Json.num(c, "cus_id", -1) != cusId(req.user)
                || (Json.num(c, "account_id", -1) != id(req.user) && cancellationMine(c, id(req.user)) == null)) {
            return Reply.fail(404, "Not found", "No such cancellation request");
        }
        return Reply.ok("Success", cancellationOut(s, c)).with("approver", cancellationApprovers(s, c));
    }

    private static JsonObject cancellationMine(JsonObject c, long approver) {
        for (JsonElement e : Json.array(c, "approvers")) {
            if (Json.num(e.getAsJsonObject(), "account_id", -1) == approver) return e.getAsJsonObject();
        }
        return null;
    }
}
