// Part of the local stand-in backend for this app: team lists, work shifts, calendar, announcements, blog, company documents, goals and visit requests.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stub.backend.Router.API;
import static stub.backend.Router.DOCS;
import static stub.backend.Router.GO;

/**
 * Area "small features". Seed: seed_features.json (added to the store at start). Collections:
 * "work_shifts" (account_id, date, shift_id: a day off the user's usual weekday shift),
 * "announcements" (title, detail HTML, short_detail, status "1" published, thumbnail_image path,
 * department_ids (empty = everyone), attachments [{file_name, path}], created_by, created_at),
 * "blog_categories" (id, Name), "blogs" (the blog fields of the app, category_ids, status,
 * visibility "all" or cus_ids), "blog_logs", "company_documents" (name, description,
 * department_ids, file path + file_name, or directory_name + files [paths] for a folder),
 * "goals" (owners, members [account ids], type PUBLIC/PRIVATE), "goal_targets" (goal_id, type
 * NUMBER/BOOLEAN/TASKS, start, target, current, members, task_ids), "goal_timelines",
 * "goal_tasks" (tasks a target lists when the "tasks" collection has no such id), and
 * "visit_requests" (account_id visits location_id (an office site_id) between start_date and
 * end_date for requester_id). Reads users, departments, offices, shifts, events, leaves,
 * leave_types, attendance (check-ins carrying visit_id) and tasks.
 */
public final class FeaturesRoutes {
    /** Golang dates, e.g. "2025-03-05T00:00:00Z". */
    static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00'Z'", Locale.ENGLISH);
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    /** The work shift list date, e.g. "05 Mar 2025". */
    static final DateTimeFormatter SHIFT_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    /** Calendar event types: the app's chips Public Holiday 0, Public Leave 1, Birthday 2, Leave 3. */
    static final int HOLIDAY = 0, PUBLIC_LEAVE = 1, BIRTHDAY = 2, LEAVE = 3;
    /** Visit request tabs (tab_value). */
    static final int PENDING = 0, COMPLETED = 1, EXPIRED = 2;

    private FeaturesRoutes() {
    }

    public static void register(Router r, Store s) {
        seed(s);
        r.post(API + "wmsusers/index", req -> users(s, req));
        r.post(API + "member-by-department", req -> membersByDepartment(s, req));
        r.post(GO + "get-calendar", req -> calendar(s, req));
        r.post(API + "workshift/shift", req -> shiftCodes(s, req));
        r.post(API + "workshift/index", req -> workShifts(s, req));
        r.post(API + "announcement/index", req -> announcements(s, req));
        r.post(API + "announcement/show-single", req -> announcement(s, req));
        r.get(GO + "blog/category", req -> Reply.ok("Success", blogCategories(s)));
        r.post(GO + "blog/index", req -> blogs(s, req));
        r.post(GO + "blog/detail", req -> blogDetail(s, req));
        r.post(GO + "blog/log-store", req -> blogLog(s, req));
        r.post(API + "company-document/index", req -> documents(s, req));
        r.post(API + "company-document/zip-archive", req -> zipArchive(s, req));
        r.post(GO + "task-management/goal/list", req -> goals(s, req));
        r.post(GO + "task-management/goal/detail", req -> Reply.ok("Success", goalOut(s, visibleGoal(s, req, req.str("id")))));
        r.post(GO + "task-management/goal/list-user", req -> goalUsers(s, req));
        r.post(GO + "task-management/goal/target/list", req -> targets(s, req));
        r.post(GO + "task-management/goal/target/list-timeline", req -> timeline(s, req));
        r.post(GO + "task-management/goal/target/list-task", req -> targetTasks(s, req));
        r.post(API + "visit-request/index", req -> visits(s, req));
        r.post(API + "visit-request/show", req -> Reply.ok("Success", visitDetail(s, myVisit(s, req))));
        r.post(API + "visit-request/history", req -> visitHistory(s, req));
    }

    /** Adds the collections and files of seed_features.json to the store. */
    private static void seed(Store s) {
        try (InputStream in = FeaturesRoutes.class.getResourceAsStream("/seed_features.json")) {
            if (in == null) return;
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.setLenient(true);
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (e.getValue().isJsonArray() && !e.getKey().equals("files")) s.all(e.getKey()).addAll(e.getValue().getAsJsonArray());
            }
            for (JsonElement e : Json.array(seed, "files")) {
                JsonObject f = e.getAsJsonObject();
                byte[] bytes = f.has("base64") ? java.util.Base64.getDecoder().decode(Json.str(f, "base64"))
                    : Json.str(f, "text", "").getBytes(StandardCharsets.UTF_8);
                s.putFile(Json.str(f, "path"), bytes, Json.str(f, "type", "application/octet-stream"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared helpers ----

    private static long me(Req req) {
        return CoreRoutes.id(req.user);
    }

    private static long cus(Req req) {
        return CoreRoutes.cusId(req.user);
    }

    private static boolean ofCustomer(JsonObject record, long cus) {
        return Json.num(record, "cus_id", cus) == cus;
    }

    private static String name(Store s, long accountId) {
        return Json.str(s.user(accountId), "name", "");
    }

    private static String departmentName(Store s, JsonObject user) {
        return Json.str(s.get("departments", Json.num(user, "department_id", 0)), "name", "");
    }

    /** Whether a record limited by department_ids (empty = everyone) is open to the user. */
    private static boolean forDepartment(JsonObject record, JsonObject user) {
        JsonArray ids = Json.array(record, "department_ids");
        return ids.size() == 0 || Json.contains(ids, Json.num(user, "department_id", 0));
    }

    /** The department names of department_ids, "All" when it is empty. */
    private static String departments(Store s, JsonObject record) {
        List<String> names = new ArrayList<>();
        for (String id : Json.strings(Json.array(record, "department_ids"))) {
            names.add(Json.str(s.get("departments", Long.parseLong(id)), "name", id));
        }
        return names.isEmpty() ? "All" : String.join(", ", names);
    }

    private static Reply notFound(String what) {
        return Reply.fail(404, "Not found", what + " was not found");
    }

    // ---- team ----

    /**
     * wmsusers/index: the employees of the caller's customer, filtered by filters.status ("1"
     * active, "0" not), sorted (u_name, department_name...) and paged.
     */
    static Reply users(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long cus = cus(req);
        JsonObject status = Json.obj(req.obj("filters"), "status");
        List<String> statuses = status == null ? new ArrayList<>() : Json.strings(Json.array(status, "value"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : s.where("users", u -> ofCustomer(u, cus))) {
            JsonObject row = profile(s, u);
            if (Paging.in(row, "status", statuses)) rows.add(row);
        }
        Paging.Page page = Paging.page(rows, req, "u_name", false);
        return Reply.ok("Success", page.items).with("totalRecords", page.total);
    }

    private static JsonObject profile(Store s, JsonObject u) {
        long id = CoreRoutes.id(u);
        JsonArray approvers = Json.array(u, "approver_ids");
        String dept = departmentName(s, u);
        return Json.o("account_id", id, "id", id, "u_id", id, "cus_id", Json.num(u, "cus_id", 0),
            "cus_name", Json.str(s.customer(Json.num(u, "cus_id", 0)), "name", ""),
            "u_name", Json.str(u, "name", ""), "u_email", Json.str(u, "email", ""), "u_nip", Json.str(u, "mem_nip", ""),
            "u_position", Json.str(u, "position", ""), "u_mobile", Json.str(u, "mobile", ""), "u_phone", Json.str(u, "phone", ""),
            "u_image", Json.str(u, "photo", ""), "u_dob", Json.str(u, "birth_date", ""), "u_address", "", "u_gender", "",
            "u_employment_type", "", "u_role", 0, "u_status", Json.bool(u, "active", true) ? 1 : 0,
            "status", Json.bool(u, "active", true) ? "1" : "0",
            "department_id", Json.num(u, "department_id", 0), "department_name", dept, "dept_name", dept, "department_code", "",
            "shift_id", Json.num(u, "shift_id", 0), "is_approver", Json.num(u, "is_approver", 0),
            "approver_1", approvers.size() > 0 ? approvers.get(0).getAsLong() : 0,
            "approver_2", approvers.size() > 1 ? approvers.get(1).getAsLong() : 0,
            "approver_3", approvers.size() > 2 ? approvers.get(2).getAsLong() : 0,
            "app_name_1", approvers.size() > 0 ? name(s, approvers.get(0).getAsLong()) : "",
            "app_name_2", approvers.size() > 1 ? name(s, approvers.get(1).getAsLong()) : "",
            "app_name_3", approvers.size() > 2 ? name(s, approvers.get(2).getAsLong()) : "",
            "allow_photos_access", Json.str(u, "allow_photos_access", "N"), "is_outsite_allowed", Json.str(u, "is_outside_allowed", "N"),
            "employee_level", "", "level_name", "", "pos_id", 0, "face_id", "", "ignore_fr", "N", "recognition_image", "",
            "join_date", "", "last_login", "", "user_imei", Json.str(u, "device_id", ""));
    }

    /** member-by-department: the active employees of the customer, by department then name. */
    static Reply membersByDepartment(Store s, Req req) {
        long cus = cus(req);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : s.where("users", u -> ofCustomer(u, cus) && Json.bool(u, "active", true))) {
            rows.add(Json.o("account_id", CoreRoutes.id(u), "mem_id", CoreRoutes.id(u), "cus_id", cus,
                "department_id", Json.num(u, "department_id", 0), "mem_name", Json.str(u, "name", ""),
                "mem_nip", Json.str(u, "mem_nip", ""), "email", Json.str(u, "email", ""),
                "u_position", Json.str(u, "position", ""), "firebase_token", Json.str(u, "firebase_token", "")));
        }
        rows.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "department_id", 0))
            .thenComparing(o -> Json.str(o, "mem_name", "")));
        return Reply.ok("Success", rows);
    }

    // ---- calendar ----

    /**
     * get-calendar: the events of one month (year, month) for the kinds in type: CALENDAR
     * (holidays 0 and collective public leave 1, yearly ones repeated), BIRTHDAY (2, from the
     * employees' birth dates) and LEAVE (3, one entry per day of each approved leave).
     */
    static Reply calendar(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        req.need("year", "month");
        int year = (int) req.num(0, "year");
        int month = (int) req.num(0, "month");
        if (month < 1 || month > 12) return Reply.fail(400, "Bad request", "month must be 1 to 12");
        LocalDate first = LocalDate.of(year, month, 1);
        LocalDate last = first.withDayOfMonth(first.lengthOfMonth());
        long cus = cus(req);
        List<String> types = req.list("type");
        List<JsonObject> out = new ArrayList<>();
        if (types.contains("CALENDAR")) {
            for (JsonObject e : s.where("events", e -> ofCustomer(e, cus))) {
                String kind = Json.str(e, "event_type", "");
                int type = kind.equals("holiday") ? HOLIDAY : kind.equals("public_leave") ? PUBLIC_LEAVE : -1;
                LocalDate d = Times.date(Json.str(e, "event_date"));
                if (type < 0 || d == null) continue;
                if ("yearly".equals(Json.str(e, "repeat"))) d = d.withYear(year);
                if (!d.isBefore(first) && !d.isAfter(last)) out.add(event(cus, d, type, Json.str(e, "event_name", ""), "", null));
            }
        }
        if (types.contains("BIRTHDAY")) {
            for (JsonObject u : s.where("users", u -> ofCustomer(u, cus) && Json.bool(u, "active", true))) {
                LocalDate b = Times.date(Json.str(u, "birth_date"));
                if (b != null && b.getMonthValue() == month) {
                    out.add(event(cus, first.withDayOfMonth(Math.min(b.getDayOfMonth(), first.lengthOfMonth())), BIRTHDAY, Json.str(u, "name", ""), "", null));
                }
            }
        }
        if (types.contains("LEAVE")) {
            for (JsonObject l : s.where("leaves", l -> ofCustomer(l, cus) && Json.num(l, "index_status", -1) == 3)) {
                LocalDate from = Times.date(Json.str(l, "start_date"));
                if (from == null) continue;
                LocalDate to = Times.date(Json.str(l, "end_date"));
                if (to == null) to = from.plusDays(Math.max(1, (long) Math.ceil(Json.dbl(l, "days", 1))) - 1);
                JsonObject u = s.user(Json.num(l, "account_id", 0));
                JsonObject type = s.get("leave_types", Json.num(l, "leave_type_id", 0));
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    if (d.isBefore(first) || d.isAfter(last)) continue;
                    out.add(event(cus, d, LEAVE, Json.str(u, "name", ""), Json.str(type, "name", ""), leaveResult(s, l, u, type, d)));
                }
            }
        }
        out.sort(Comparator.comparing(o -> Json.str(o, "EventDate", "")));
        return Reply.ok("Success", out).with("err", null);
    }

    private static JsonObject event(long cus, LocalDate d, int type, String name, String leaveName, JsonObject leave) {
        return Json.o("CusID", cus, "EventDate", d.format(ISO_DAY), "EventName", name, "EventLeaveName", leaveName,
            "EventStatus", "1", "EventType", type, "LeaveResult", leave == null ? new JsonObject() : leave);
    }

    private static JsonObject leaveResult(Store s, JsonObject l, JsonObject u, JsonObject type, LocalDate d) {
        return Json.o("LeaveDate", d.format(ISO_DAY), "LeaveType", Json.str(type, "name", ""),
            "LeaveTypeID", Json.num(l, "leave_type_id", 0), "UName", Json.str(u, "name", ""),
            "account_id", Json.num(l, "account_id", 0), "department_id", Json.num(u, "department_id", 0),
            "department_name", departmentName(s, u), "include_holiday", Json.str(l, "include_holiday", "N"),
            "leave_day", Json.dbl(l, "days", 1), "leave_day_type", Json.num(l, "leave_day_type", 1),
            "leave_status", Json.num(l, "index_status", 3), "leave_start_time", Json.str(l, "start_time", ""),
            "leave_end_time", Json.str(l, "end_time", ""), "created_at", Json.str(l, "created_at", ""));
    }

    // ---- work shifts ----

    /** workshift/shift: the customer's shift codes. */
    static Reply shiftCodes(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long cus = cus(req);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject sh : s.where("shifts", sh -> ofCustomer(sh, cus))) {
            String start = hour(Json.str(sh, "start", "")), end = hour(Json.str(sh, "end", ""));
            rows.add(Json.o("shift_id", Json.num(sh, "id", 0), "cus_id", cus, "shift_code", Json.str(sh, "shift_code", ""),
                "shift", Json.str(sh, "shift_code", ""), "hour_start", start, "hour_end", end, "start_work_hour", start,
                "late_hour", Json.str(sh, "late_hour", start), "late_type", Json.str(sh, "late_type", "minute"),
                "min_overtime_hour", Json.str(sh, "min_overtime_hour", "01:00"), "overtime_start", Json.str(sh, "overtime_start", end),
                "work_day", Json.str(sh, "work_day", "Monday-Friday")));
        }
        return Reply.ok("Success", rows);
    }

    private static String hour(String hms) {
        return hms.length() >= 5 ? hms.substring(0, 5) : hms;
    }

    /**
     * workshift/index: the caller's shifts by day in filters.date_time [from, to]: the usual shift
     * on weekdays, replaced or added by "work_shifts" entries (shift_id 0 = day off); filtered by
     * filters.shift_code, sorted by date and paged (limit, skip).
     */
    static Reply workShifts(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        JsonObject filters = req.obj("filters");
        List<String> range = Json.strings(Json.array(Json.obj(filters, "date_time"), "value"));
        List<String> codes = Json.strings(Json.array(Json.obj(filters, "shift_code"), "value"));
        LocalDate today = s.today(req.user);
        LocalDate from = range.isEmpty() ? today.withDayOfMonth(1) : Times.date(range.get(0));
        LocalDate to = range.isEmpty() ? today.withDayOfMonth(today.lengthOfMonth()) : Times.date(range.get(range.size() - 1));
        if (from == null || to == null || to.isBefore(from)) return Reply.fail(400, "Bad request", "date_time needs a start and an end date");
        long me = me(req);
        List<JsonObject> rows = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            LocalDate day = d;
            JsonObject planned = s.first("work_shifts", w -> Json.num(w, "account_id", 0) == me && day.equals(Times.date(Json.str(w, "date"))));
            long shiftId = planned != null ? Json.num(planned, "shift_id", 0)
                : (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : Json.num(req.user, "shift_id", 0));
            JsonObject shift = s.get("shifts", shiftId);
            if (shift == null) continue;
            JsonObject row = Json.o("id", d.toEpochDay() * 1000 + me % 1000,
                "account_id", me, "cus_id", cus(req), "cus_name", Json.str(s.customer(cus(req)), "name", ""),
                "u_name", Json.str(req.user, "name", ""), "u_nip", Json.str(req.user, "mem_nip", ""),
                "date_time", d.format(SHIFT_DATE), "sort_date", d.toString(), "shift_id", shiftId,
                "shift_code", Json.str(shift, "shift_code", ""), "hour_start", hour(Json.str(shift, "start", "")),
                "hour_end", hour(Json.str(shift, "end", "")), "created_at", Json.str(planned, "created_at", d + " 00:00:00"));
            if (Paging.in(row, "shift_code", codes)) rows.add(row);
        }
        boolean desc = "DESC".equalsIgnoreCase(req.str("sortOrder"));
        List<JsonObject> sorted = Paging.sort(rows, "sort_date", desc);
        List<JsonObject> page = Paging.cut(sorted, (int) req.num(0, "skip"), (int) req.num(0, "limit"));
        for (JsonObject o : page) o.remove("sort_date");
        return Reply.ok("Success", page).with("totalRecords", sorted.size());
    }

    // ---- announcements ----

    private static List<JsonObject> announcementsFor(Store s, JsonObject user) {
        long cus = CoreRoutes.cusId(user);
        return s.where("announcements", a -> ofCustomer(a, cus) && "1".equals(Json.str(a, "status", "1")) && forDepartment(a, user));
    }

    private static JsonObject announcementOut(Store s, Req req, JsonObject a) {
        String thumb = Json.str(a, "thumbnail_image", "");
        return Json.o("id", Json.num(a, "id", 0), "cus_id", Json.num(a, "cus_id", 0), "title", Json.str(a, "title", ""),
            "detail", Json.str(a, "detail", ""), "short_detail", Json.str(a, "short_detail", ""), "status", Json.str(a, "status", "1"),
            "department", departments(s, a), "thumbnail_image", thumb, "thumbnail_image_name", thumb.substring(thumb.lastIndexOf('/') + 1),
            "thumbnail_image_url", CoreRoutes.url(req, thumb), "u_name", name(s, Json.num(a, "created_by", 0)),
            "created_at", Json.str(a, "created_at", ""));
    }

    /** announcement/index: the published announcements the caller's department may read, paged. */
    static Reply announcements(Store s, Req req) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : announcementsFor(s, req.user)) rows.add(announcementOut(s, req, a));
        Paging.Page page = Paging.page(rows, req, "id", true);
        return Reply.ok("Success", page.items).with("totalRecords", page.total);
    }

    /** announcement/show-single: one announcement with its department access and attachments. */
    static Reply announcement(Store s, Req req) {
        req.need("id");
        JsonObject a = null;
        for (JsonObject o : announcementsFor(s, req.user)) if (Json.num(o, "id", -1) == req.num(0, "id")) a = o;
        if (a == null) return notFound("Announcement " + req.str("id"));
        JsonObject data = announcementOut(s, req, a);
        data.remove("short_detail");
        List<JsonObject> access = new ArrayList<>();
        for (String id : Json.strings(Json.array(a, "department_ids"))) {
            JsonObject d = s.get("departments", Long.parseLong(id));
            access.add(Json.o("id", access.size() + 1, "announcement_id", Json.num(a, "id", 0), "cus_id", Json.num(a, "cus_id", 0),
                "department_id", Long.parseLong(id), "department_code", "", "department_name", Json.str(d, "name", ""),
                "status", "1", "created_at", Json.str(a, "created_at", ""), "created_by", Json.num(a, "created_by", 0),
                "updated_at", Json.str(a, "created_at", ""), "updated_by", Json.num(a, "created_by", 0), "deleted_at", null, "deleted_by", null));
        }
        List<JsonObject> attachments = new ArrayList<>();
        for (JsonElement e : Json.array(a, "attachments")) {
            JsonObject f = e.getAsJsonObject();
            String path = Json.str(f, "path", "");
            attachments.add(Json.o("id", attachments.size() + 1, "file_name", Json.str(f, "file_name", path.substring(path.lastIndexOf('/') + 1)),
                "file_name_real", path.substring(path.lastIndexOf('/') + 1), "url", CoreRoutes.url(req, path), "isDeleteable", false));
        }
        return Reply.ok("Success", data).with("access", access).with("attachment", attachments);
    }

    // ---- blog ----

    static List<JsonObject> blogCategories(Store s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : Paging.sort(s.list("blog_categories"), "id", false)) {
            out.add(Json.o("id", Json.num(c, "id", 0), "Name", Json.str(c, "Name", "")));
        }
        return out;
    }

    /** Published posts whose publish_on has come, visible to the customer ("all" or listed). */
    private static List<JsonObject> blogsFor(Store s, Req req) {
        long cus = cus(req);
        String now = s.now(req.user).format(ISO);
        return s.where("blogs", b -> "published".equals(Json.str(b, "status"))
            && Json.str(b, "publish_on", "").compareTo(now) <= 0
            && ("all".equals(Json.str(b, "visibility", "all")) || Json.contains(Json.array(b, "cus_ids"), cus)));
    }

    private static JsonObject blogOut(Store s, JsonObject b) {
        JsonObject o = Json.copy(b);
        List<JsonObject> cats = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : Json.strings(Json.array(b, "category_ids"))) {
            String n = Json.str(s.get("blog_categories", Long.parseLong(id)), "Name", "");
            cats.add(Json.o("id", Long.parseLong(id), "name", n));
            names.add(n);
        }
        o.add("category", Json.arr(cats));
        o.addProperty("categories", String.join(",", names));
        o.add("arrCategory", Json.array(b, "category_ids"));
        o.add("arrCusId", Json.array(b, "cus_ids"));
        o.add("customer_visibility", Json.array(b, "cus_ids"));
        o.addProperty("status_blog", Json.str(b, "status", ""));
        o.addProperty("author_name", name(s, Json.num(b, "author", 0)));
        for (String k : new String[]{"content_en", "content_id", "content_th", "title_en", "title_id", "title_th", "slug_en", "slug_id",
            "slug_th", "highlight_en", "highlight_id", "highlight_th", "meta_description_en", "meta_description_id",
            "meta_description_th", "featured_image", "tag", "token", "author", "created_at", "publish_on", "visibility", "status"}) {
            if (!o.has(k) || o.get(k).isJsonNull()) o.addProperty(k, "");
        }
        if (!o.has("read_estimation")) o.addProperty("read_estimation", 1);
        if (!o.has("total_view")) o.addProperty("total_view", 0);
        o.remove("category_ids");
        o.remove("cus_ids");
        return o;
    }

    /**
     * blog/index: filters.status (e.g. ["published"]), filters.categories (category names, empty =
     * all) and filters.title_en (contains) over the visible posts, sorted and paged.
     */
    static Reply blogs(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        JsonObject filters = req.obj("filters");
        List<String> statuses = Json.strings(Json.array(filters, "status"));
        List<String> categories = Json.strings(Json.array(filters, "categories"));
        categories.removeIf(String::isEmpty);
        String title = Json.str(filters, "title_en", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : blogsFor(s, req)) {
            JsonObject o = blogOut(s, b);
            boolean inCategory = categories.isEmpty();
            for (JsonElement c : Json.array(o, "category")) inCategory |= categories.contains(Json.str(c.getAsJsonObject(), "name"));
            if (Paging.in(o, "status", statuses) && inCategory && Paging.search(o, title, "title_en")) rows.add(o);
        }
        Paging.Page page = Paging.page(rows, req, "created_at", true);
        return Reply.ok("Success", page.items).with("totalRecords", page.total);
    }

    /** blog/detail: the post of that id, as a one-item list. */
    static Reply blogDetail(Store s, Req req) {
        req.need("id");
        for (JsonObject b : blogsFor(s, req)) {
            if (Json.num(b, "id", -1) == req.num(0, "id")) return Reply.ok("Success", List.of(blogOut(s, b)));
        }
        return notFound("Blog " + req.str("id"));
    }

    /** blog/log-store: records who opened a post from where and counts the view. */
    static Reply blogLog(Store s, Req req) {
        req.need("blog_id");
        JsonObject blog = null;
        for (JsonObject b : blogsFor(s, req)) if (Json.num(b, "id", -1) == req.num(0, "blog_id")) blog = b;
        if (blog == null) return notFound("Blog " + req.str("blog_id"));
        JsonObject log = s.insert("blog_logs", Json.o("blog_id", Json.num(blog, "id", 0), "open_by", req.num(me(req), "open_by"),
            "open_from", req.strOr("", "open_from"), "created_at", s.now(req.user).format(Times.DATE_TIME)));
        blog.addProperty("total_view", Json.num(blog, "total_view", 0) + 1);
        return Reply.ok("Success", null).with("id", Json.num(log, "id", 0));
    }

    // ---- company documents ----

    /** company-document/index: the files and folders the caller's department may see, paged. */
    static Reply documents(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long cus = cus(req);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : s.where("company_documents", d -> ofCustomer(d, cus) && forDepartment(d, req.user))) {
            String file = Json.str(d, "file", "");
            rows.add(Json.o("id", Json.num(d, "id", 0), "cus_id", cus, "name", Json.str(d, "name", ""),
                "description", Json.str(d, "description", ""), "department", departments(s, d),
                "directory_name", Json.str(d, "directory_name", ""), "file", file, "file_name", Json.str(d, "file_name", ""),
                "file_url", CoreRoutes.url(req, file), "u_name", name(s, Json.num(d, "created_by", 0)),
                "created_at", Json.str(d, "created_at", ""), "is_request_download", ""));
        }
        Paging.Page page = Paging.page(rows, req, "id", true);
        return Reply.ok("Success", page.items).with("totalRecords", page.total);
    }

    /** company-document/zip-archive: zips the stored files of a folder and answers the zip's URL. */
    static Reply zipArchive(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        req.need("directory");
        String dir = req.str("directory");
        JsonObject folder = s.first("company_documents", d -> ofCustomer(d, cus(req)) && forDepartment(d, req.user)
            && dir.equals(Json.str(d, "directory_name")));
        if (folder == null) return notFound("Folder " + dir);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : Json.strings(Json.array(folder, "files"))) {
                Store.StoredFile f = s.file(path);
                if (f == null) continue;
                zip.putNextEntry(new ZipEntry(path.substring(path.lastIndexOf('/') + 1)));
                zip.write(f.bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String path = DOCS + "company-document/zip/" + dir.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + s.nextId("document_zips") + ".zip";
        s.putFile(path, bytes.toByteArray(), "application/zip");
        return Reply.ok("Success", null).with("url", CoreRoutes.url(req, path));
    }

    // ---- goals ----

    /** A goal the caller may see: public in the customer, or one they own or belong to. */
    private static boolean canSee(JsonObject g, Req req) {
        return ofCustomer(g, cus(req)) && ("PUBLIC".equals(Json.str(g, "type"))
            || Json.contains(Json.array(g, "owners"), me(req)) || Json.contains(Json.array(g, "members"), me(req)));
    }

    private static JsonObject visibleGoal(Store s, Req req, String id) {
        JsonObject g = s.first("goals", o -> String.valueOf(id).equals(Json.str(o, "id")));
        if (g == null || !canSee(g, req)) throw Reply.stop(notFound("Goal " + id));
        return g;
    }

    private static List<JsonObject> goalPeople(Store s, JsonObject g, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : Json.strings(Json.array(g, key))) {
            JsonObject u = s.user(Long.parseLong(id));
            out.add(Json.o("id", Json.str(g, "id") + "-" + key + "-" + id, "goal_id", Json.str(g, "id"), "account_id", Long.parseLong(id),
                "created_at", Json.str(g, "created_at", ""), "created_by", Json.num(g, "created_by", 0),
                "created_by_name", Json.str(u, "name", ""), "created_by_image", Json.str(u, "photo", "")));
        }
        return out;
    }

    /** Progress of a target in percent: done tasks for TASKS, else how far current went from start to target. */
    private static double percentage(Store s, JsonObject t) {
        if ("TASKS".equals(Json.str(t, "type"))) {
            List<JsonObject> tasks = tasksOf(s, t);
            if (tasks.isEmpty()) return 0;
            long done = tasks.stream().filter(k -> "Y".equals(Json.str(k, "complete"))).count();
            return Math.floor(done * 100.0 / tasks.size());
        }
        double start = Json.dbl(t, "start", 0), target = Json.dbl(t, "target", 0), current = Json.dbl(t, "current", 0);
        if (target == start) return current >= target ? 100 : 0;
        return Math.max(0, Math.min(100, Math.floor((current - start) * 100 / (target - start))));
    }

    private static List<JsonObject> targetsOf(Store s, JsonObject g) {
        return s.where("goal_targets", t -> Json.str(g, "id").equals(Json.str(t, "goal_id")));
    }

    private static JsonObject goalOut(Store s, JsonObject g) {
        List<JsonObject> targets = targetsOf(s, g);
        double sum = 0;
        int complete = 0;
        for (JsonObject t : targets) {
            double p = percentage(s, t);
            sum += p;
            if (p >= 100) complete++;
        }
        String id = Json.str(g, "id");
        JsonObject creator = s.user(Json.num(g, "created_by", 0));
        return Json.o("id", id, "cus_id", Json.num(g, "cus_id", 0), "title", Json.str(g, "title", ""),
            "description", Json.str(g, "description", ""), "color", Json.str(g, "color", "#1B5E20"), "type", Json.str(g, "type", "PUBLIC"),
            "start_date", Json.str(g, "start_date"), "end_date", Json.str(g, "end_date"),
            "created_at", Json.str(g, "created_at", ""), "updated_at", Json.str(g, "updated_at", Json.str(g, "created_at", "")),
            "created_by", Json.num(g, "created_by", 0), "created_by_name", Json.str(creator, "name", ""),
            "created_by_image", Json.str(creator, "photo", ""),
            "progress", targets.isEmpty() ? 0 : Math.floor(sum / targets.size()), "total_target", targets.size(),
            "total_complete_target", complete,
            "total_activities", s.where("goal_timelines", tl -> id.equals(Json.str(tl, "goal_id"))).size(),
            "owners", goalPeople(s, g, "owners"), "members", goalPeople(s, g, "members"));
    }

    /** goal/list: the goals the caller may see, sorted (updated_at, title, end_date, progress) and cut at limit. */
    static Reply goals(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        List<String> ids = req.list("ids");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : s.where("goals", g -> canSee(g, req) && (ids.isEmpty() || ids.contains(Json.str(g, "id"))))) {
            rows.add(goalOut(s, g));
        }
        List<JsonObject> sorted = Paging.sort(rows, req.strOr("updated_at", "sort_by"), "desc".equalsIgnoreCase(req.strOr("desc", "sort_direction")));
        return Reply.ok("Success", Paging.cut(sorted, 0, (int) req.num(0, "limit")));
    }

    /** goal/list-user: the owners (type OWNER) or members (MEMBER) of a goal. */
    static Reply goalUsers(Store s, Req req) {
        JsonObject g = visibleGoal(s, req, req.str("id"));
        String type = req.strOr("OWNER", "type");
        return Reply.ok("Success", goalPeople(s, g, type.equalsIgnoreCase("MEMBER") ? "members" : "owners"));
    }

    /** goal/target/list: the targets of a goal with their progress and members. */
    static Reply targets(Store s, Req req) {
        JsonObject g = visibleGoal(s, req, req.str("goal_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : targetsOf(s, g)) {
            List<JsonObject> members = new ArrayList<>();
            for (String id : Json.strings(Json.array(t, "members"))) {
                JsonObject u = s.user(Long.parseLong(id));
                members.add(Json.o("id", Json.str(t, "id") + "-" + id, "target_id", Json.str(t, "id"), "account_id", Long.parseLong(id),
                    "created_by", Json.num(t, "created_by", 0), "created_by_name", Json.str(u, "name", ""), "created_by_image", Json.str(u, "photo", "")));
            }
            rows.add(Json.o("id", Json.str(t, "id"), "goal_id", Json.str(g, "id"), "title", Json.str(t, "title", ""),
                "type", Json.str(t, "type", "NUMBER"), "unit", Json.str(t, "unit", ""), "start", Json.dbl(t, "start", 0),
                "target", Json.dbl(t, "target", 0), "current", Json.dbl(t, "current", 0), "percentage", percentage(s, t),
                "members", members, "total_tasks", tasksOf(s, t).size(),
                "start_date", Json.str(t, "start_date", "0001-01-01T00:00:00Z"), "due_date", Json.str(t, "due_date", "0001-01-01T00:00:00Z"),
                "created_at", Json.str(t, "created_at", ""), "created_by", Json.num(t, "created_by", 0),
                "updated_at", Json.str(t, "updated_at", Json.str(t, "created_at", "")), "updated_by", Json.num(t, "created_by", 0),
                "isTaskShow", "close", "tasks", new JsonArray()));
        }
        List<JsonObject> sorted = Paging.sort(rows, req.strOr("created_at", "sort_by"), "desc".equalsIgnoreCase(req.strOr("desc", "sort_direction")));
        return Reply.ok("Success", Paging.cut(sorted, 0, (int) req.num(0, "limit")));
    }

    /** goal/target/list-timeline: the changes of a goal's targets, newest first by default. */
    static Reply timeline(Store s, Req req) {
        JsonObject g = visibleGoal(s, req, req.str("goal_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject tl : s.where("goal_timelines", tl -> Json.str(g, "id").equals(Json.str(tl, "goal_id")))) {
            JsonObject t = s.first("goal_targets", o -> Json.str(tl, "target_id", "").equals(Json.str(o, "id")));
            JsonObject u = s.user(Json.num(tl, "created_by", 0));
            rows.add(Json.o("id", Json.str(tl, "id"), "goal_id", Json.str(g, "id"), "target_id", Json.str(tl, "target_id", ""),
                "target_name", Json.str(t, "title", ""), "changes", Json.str(tl, "changes", "INCREASE"), "value", Json.dbl(tl, "value", 0),
                "note", Json.str(tl, "note", ""), "target_first_history", Json.num(tl, "target_first_history", 0),
                "created_at", Json.str(tl, "created_at"), "created_by", Json.num(tl, "created_by", 0),
                "created_by_name", Json.str(u, "name", ""), "created_by_image", Json.str(u, "photo", "")));
        }
        List<JsonObject> sorted = Paging.sort(rows, req.strOr("created_at", "sort_by"), "desc".equalsIgnoreCase(req.strOr("desc", "sort_direction")));
        return Reply.ok("Success", Paging.cut(sorted, 0, (int) req.num(0, "limit")));
    }

    /** The tasks a target lists (task_ids), from "tasks", else from "goal_tasks". */
    private static List<JsonObject> tasksOf(Store s, JsonObject target) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : Json.strings(Json.array(target, "task_ids"))) {
            JsonObject t = s.findBy("tasks", "id", id);
            if (t == null) t = s.findBy("goal_tasks", "id", id);
            if (t != null) out.add(t);
        }
        return out;
    }

    /** goal/target/list-task: the tasks of one target of a goal. */
    static Reply targetTasks(Store s, Req req) {
        JsonObject g = visibleGoal(s, req, req.str("goal_id"));
        String targetId = req.strOr("", "target_id");
        JsonObject t = s.first("goal_targets", o -> targetId.equals(Json.str(o, "id")) && Json.str(g, "id").equals(Json.str(o, "goal_id")));
        if (t == null) return notFound("Target " + targetId);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject k : tasksOf(s, t)) {
            JsonObject o = Json.copy(k);
            long assignee = Json.num(k, "assignee", 0);
            JsonObject u = s.user(assignee);
            if (!o.has("assignee_name")) o.addProperty("assignee_name", Json.str(u, "name", ""));
            if (!o.has("assignee_photo")) o.addProperty("assignee_photo", Json.str(u, "photo", ""));
            for (String key : new String[]{"code", "column_name", "complete", "complete_date", "complete_percentage", "created_at",
                "description", "due_date", "project_name", "start_date", "started_at", "title", "updated_at", "url"}) {
                if (!o.has(key) || o.get(key).isJsonNull()) o.addProperty(key, "");
            }
            for (String key : new String[]{"childs", "column_log", "collaborators"}) if (!o.has(key)) o.add(key, new JsonArray());
            rows.add(o);
        }
        return Reply.ok("Success", rows);
    }

    // ---- visit requests ----

    /** Completed once the employee checked in for it; expired once its end date passed without one; else pending. */
    static int visitTab(Store s, JsonObject v, LocalDate today) {
        long id = Json.num(v, "id", 0);
        boolean checkedIn = !s.where("attendance", a -> Json.num(a, "visit_id", -1) == id).isEmpty();
        if (checkedIn) return COMPLETED;
        LocalDate end = Times.date(Json.str(v, "end_date"));
        return end != null && end.isBefore(today) ? EXPIRED : PENDING;
    }

    private static final String[] STATUS = {"pending", "completed", "expired"};
    /** The submission index_status the landing page counts: 1 waiting, 3 done, 0 closed. */
    private static final int[] INDEX_STATUS = {1, 3, 0};

    private static JsonObject visitOut(Store s, JsonObject v, int tab) {
        JsonObject site = s.findBy("offices", "site_id", Json.num(v, "location_id", 0));
        v.addProperty("index_status", INDEX_STATUS[tab]);
        return Json.o("id", Json.num(v, "id", 0), "location_id", Json.num(v, "location_id", 0), "site_name", Json.str(site, "site_name", ""),
            "title", Json.str(v, "title", ""), "work_instruction", Json.str(v, "work_instruction", ""),
            "start_date", Json.str(v, "start_date", ""), "end_date", Json.str(v, "end_date", ""), "status", STATUS[tab],
            "created_at", Json.str(v, "created_at", ""), "requester_name", name(s, Json.num(v, "requester_id", 0)),
            "is_selected", false, "tab_value", "");
    }

    /**
     * visit-request/index: the caller's visits (my_visit; else the ones they requested) in the tab
     * of tab_value, whose start date falls in filters.start_date [from, to], sorted and paged.
     */
    static Reply visits(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = me(req);
        boolean mine = req.bool(true, "my_visit");
        int tab = (int) req.num(PENDING, "tab_value");
        List<String> range = Json.strings(Json.array(Json.obj(req.obj("filters"), "start_date"), "value"));
        range.removeIf(String::isEmpty);
        LocalDate from = range.isEmpty() ? null : Times.date(range.get(0));
        LocalDate to = range.isEmpty() ? null : Times.date(range.get(range.size() - 1));
        LocalDate today = s.today(req.user);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : s.where("visit_requests", v -> ofCustomer(v, cus(req))
            && Json.num(v, mine ? "account_id" : "requester_id", -1) == me)) {
            int t = visitTab(s, v, today);
            if (t == tab && (range.isEmpty() || Paging.between(v, "start_date", from, to))) rows.add(visitOut(s, v, t));
        }
        return Reply.ok("Success", Paging.page(rows, req, "id", true).items);
    }

    /** The visit of the request's id that the caller makes or asked for. */
    private static JsonObject myVisit(Store s, Req req) {
        req.need("id");
        long me = me(req);
        JsonObject v = s.get("visit_requests", req.num(0, "id"));
        if (v == null || !ofCustomer(v, cus(req)) || (Json.num(v, "account_id", -1) != me && Json.num(v, "requester_id", -1) != me)) {
            throw Reply.stop(notFound("Visit request " + req.str("id")));
        }
        return v;
    }

    /** visit-request/show: the visit with its site's place and radius. */
    static JsonObject visitDetail(Store s, JsonObject v) {
        int tab = visitTab(s, v, s.today(s.user(Json.num(v, "account_id", 0))));
        JsonObject site = s.findBy("offices", "site_id", Json.num(v, "location_id", 0));
        JsonObject out = visitOut(s, v, tab);
        out.addProperty("account_id", Json.num(v, "account_id", 0));
        out.addProperty("cus_id", Json.num(v, "cus_id", 0));
        out.addProperty("u_name", name(s, Json.num(v, "account_id", 0)));
        out.addProperty("lat", Json.str(site, "lat", "0"));
        out.addProperty("long", Json.str(site, "long", "0"));
        out.addProperty("radius", Json.num(site, "radius", 0));
        String address = Json.str(site, "address", "");
        String[] parts = address.split(",");
        out.addProperty("city", parts.length > 2 ? parts[parts.length - 2].trim() : address);
        return out;
    }

    /** visit-request/history: the check-ins recorded for the visit, oldest first. */
    static Reply visitHistory(Store s, Req req) {
        JsonObject v = myVisit(s, req);
        long id = Json.num(v, "id", 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : s.where("attendance", a -> Json.num(a, "visit_id", -1) == id)) {
            JsonObject u = s.user(Json.num(a, "account_id", 0));
            rows.add(Json.o("visit_id", id, "account_id", Json.num(a, "account_id", 0), "u_name", Json.str(u, "name", ""),
                "u_nip", Json.str(u, "mem_nip", ""), "time_record", Json.str(a, "datetime", ""),
                "remark", Json.str(a, "remark", ""), "images", CoreRoutes.url(req, Json.str(a, "image", ""))));
        }
        return Reply.ok("Success", Paging.sort(rows, "time_record", false));
    }
}
