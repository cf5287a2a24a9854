// Part of the local stand-in backend for this app: attendance records (clock in/out, for others, offline), the day and month views, and their lookups.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static stub.backend.Router.API;
import static stub.backend.Router.GO;

/**
 * Area "attendance". Records live in the "attendance" collection: account_id, cus_id, datetime
 * ("yyyy-MM-dd HH:mm:ss" in the user's zone), category, location, remark, image (stored path),
 * attachments (stored paths), lat, long, in_area, site_id, timezone, timezone_id, visit_id,
 * offline, recorded_by (the account that recorded it for someone else) and created_at.
 * Mock-location reports go to "gps_violations". Reads users, departments, offices, shifts,
 * events (holidays) and the approved "leaves" for the month view.
 */
public final class AttendanceRoutes {
    /** The categories attCheckin takes; a record without one is a clock-in. */
    public static final Set<String> CATEGORIES = Set.of("CLOCK_IN", "BREAK_IN", "BREAK_OUT", "CLOCK_OUT", "ACTIVITY_RECORD");
    /** The attendance card date, e.g. "05-March-2025" (the card shows it with spaces). */
    static final DateTimeFormatter CARD_DATE = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

    private AttendanceRoutes() {
    }

    public static void register(Router r, Store s) {
        r.post(API + "attCheckin", req -> checkin(s, req));
        r.post(API + "attDetail", req -> attDetail(s, req));
        r.post(API + "attendance/history", req -> history(s, req));
        r.post(API + "attendance-list", req -> monthly(s, req));
        r.post(API + "siteList", req -> siteList(s, req));
        r.post(API + "attendance-validation", req -> validation(req));
        r.post(API + "gps-violation", req -> gpsViolation(s, req));
        r.post(API + "wmsusers/list-record-other", req -> listRecordOther(s, req));
        r.post(API + "department/index", req -> departments(s, req));
        r.post(GO + "getTimezone", req -> timezone(s, req));
    }

    // ---- recording ----

    /**
     * One attendance record, own or (for_other) for other_id. The place decides in_area: inside
     * the radius of one of the user's offices, else outside; outside needs the account's
     * is_outside_allowed and a remark. An offline record refused for being outside answers 200
     * "Not allowed", as the offline queue drops those. Sending the same account and time again
     * stores nothing new.
     */
    static Reply checkin(Store s, Req req) {
        JsonObject me = req.user;
        boolean forOther = req.bool(false, "for_other");
        boolean offline = req.bool(false, "offline");
        JsonObject u = me;
        if (forOther) {
            if (!Json.bool(me, "allow_record_other", false)) {
                return Reply.fail(403, "Not allowed", "Recording for others is not allowed for this account");
            }
            req.need("other_id");
            u = s.user(req.num(0, "other_id"));
            if (u == null || CoreRoutes.cusId(u) != CoreRoutes.cusId(me)) {
                return Reply.fail(404, "Not found", "Employee " + req.str("other_id") + " was not found");
            }
            if (!Json.bool(u, "active", true)) {
                return Reply.fail(403, "Not allowed", Json.str(u, "name") + "'s account is not active");
            }
        }
        if (CoreRoutes.shift(s, u) == null) return Reply.fail(400, "No workshift", "No workshift");

        String category = req.strOr("CLOCK_IN", "category").toUpperCase(Locale.ROOT);
        if (!CATEGORIES.contains(category)) return Reply.fail(400, "Bad request", "Unknown category " + category);

        LocalDateTime at = req.str("datetime") == null ? s.now(u).toLocalDateTime() : Times.dateTime(req.str("datetime"));
        if (at == null) return Reply.fail(400, "Bad request", "datetime must be yyyy-MM-dd HH:mm:ss");
        String datetime = at.format(Times.DATE_TIME);
        long account = CoreRoutes.id(u);
        JsonObject same = s.first("attendance", a -> Json.num(a, "account_id", -1) == account
            && datetime.equals(Json.str(a, "datetime")) && category.equals(Json.str(a, "category")));
        if (same != null) return Reply.ok("Success", view(req, same)).with("message_detail", "Already recorded");

        String lat = req.str("lat");
        String lng = req.str("long");
        JsonObject site = null;
        String inArea = req.strOr("", "in_area");
        double[] p = HostRoutes.latLng(lat + "," + lng);
        if (p != null) {
            site = siteAt(s, u, p[0], p[1]);
            inArea = site != null ? "Y" : "N";
        }
        String remark = req.strOr("", "remark").trim();
        if ("N".equals(inArea)) {
            if (!Json.bool(u, "is_outside_allowed", false)) {
                String detail = "Recording outside the office area is not allowed for this account";
                return offline ? Reply.ok("Not allowed", null).with("message_detail", detail)
                    : Reply.fail(403, "Not allowed", detail);
            }
            if (remark.isEmpty()) return Reply.fail(400, "Remark is required", "A remark is required outside the office area");
        }

        String location = req.strOr(site != null ? Json.str(site, "site_name", "") : "", "location");
        JsonObject rec = Json.o(
            "account_id", account, "cus_id", CoreRoutes.cusId(u), "datetime", datetime, "category", category,
            "location", location, "remark", remark,
            "lat", lat, "long", lng, "in_area", inArea,
            "site_id", site != null ? Json.str(site, "site_id") : req.strOr("", "site_id"),
            "timezone", req.strOr("", "timezone"), "timezone_id", req.strOr("", "timezone_id"),
            "visit_id", req.strOr("", "visit_id"), "offline", offline,
            "recorded_by", forOther ? CoreRoutes.id(me) : null,
            "created_at", s.now(me).format(Times.DATE_TIME));
        s.insert("attendance", rec);
        rec.addProperty("image", keep(s, rec, req.file("images"), "photo"));
        JsonArray attachments = new JsonArray();
        for (Req.FilePart f : req.files("attachment")) attachments.add(keep(s, rec, f, "attachment"));
        rec.add("attachments", attachments);
        return Reply.ok("Success", view(req, rec));
    }

    /** Stores an uploaded file under the documents host; "" when there is none. */
    private static String keep(Store s, JsonObject rec, Req.FilePart f, String kind) {
        if (f == null || f.bytes.length == 0) return "";
        String name = f.filename == null || f.filename.isEmpty() ? kind : f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = Router.DOCS + Json.num(rec, "cus_id", 0) + "/attendance/" + Json.str(rec, "id") + "-"
            + s.nextId("attendance_files") + "-" + name;
        s.putFile(path, f.bytes, f.contentType);
        return path;
    }

    /** The office of the user whose radius holds the point (the nearest such), or null. */
    static JsonObject siteAt(Store s, JsonObject u, double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : CoreRoutes.sites(s, u)) {
            JsonObject o = e.getAsJsonObject();
            double d = HostRoutes.distance(lat, lng, Json.dbl(o, "lat", 0), Json.dbl(o, "long", 0));
            if (d <= Json.dbl(o, "radius", 0) && d < bestDistance) {
                best = o;
                bestDistance = d;
            }
        }
        return best;
    }

    /** A record as the app reads it back: files as URLs. */
    private static JsonObject view(Req req, JsonObject rec) {
        JsonObject v = Json.copy(rec);
        v.addProperty("image", CoreRoutes.url(req, Json.str(rec, "image")));
        JsonArray urls = new JsonArray();
        for (String a : Json.strings(Json.array(rec, "attachments"))) urls.add(CoreRoutes.url(req, a));
        v.add("attachments", urls);
        return v;
    }

    static Reply gpsViolation(Store s, Req req) {
        JsonObject u = req.user;
        JsonObject rec = s.insert("gps_violations", Json.o(
            "account_id", CoreRoutes.id(u), "cus_id", CoreRoutes.cusId(u),
            "lat", req.strOr("", "lat"), "long", req.strOr("", "long"),
            "created_at", s.now(u).format(Times.DATE_TIME)));
        return Reply.ok("Reported", rec);
    }

    // ---- the day ----

    /** The landing page's clock card: first and last clock of today. */
    static Reply attDetail(Store s, Req req) {
        JsonObject u = req.user;
        if (CoreRoutes.shift(s, u) == null) return Reply.fail(400, "No workshift", "No workshift");
        return Reply.ok("Success", CoreRoutes.attDetail(s, u, s.today(u), req));
    }

    /** The account of account_id (the caller when absent), which must be of the caller's customer. */
    private static JsonObject member(Store s, Req req) {
        String id = req.str("account_id");
        JsonObject u = id == null ? req.user : s.user(Json.num(req.params, "account_id", 0));
        if (u == null || CoreRoutes.cusId(u) != CoreRoutes.cusId(req.user)) {
            throw Reply.stop(Reply.fail(404, "Not found", "Employee " + id + " was not found"));
        }
        return u;
    }

    /** The records of one account on one day (date_time), oldest first, as attendance cards. */
    static Reply history(Store s, Req req) {
        JsonObject u = member(s, req);
        LocalDate day = Times.date(req.str("date_time", "date"));
        if (day == null) return Reply.fail(400, "Bad request", "date_time must be yyyy-MM-dd");
        JsonArray detail = new JsonArray();
        for (JsonObject a : dayRecords(s, CoreRoutes.id(u), day)) {
            LocalDateTime t = Times.dateTime(Json.str(a, "datetime"));
            List<String> attachments = Json.strings(Json.array(a, "attachments"));
            detail.add(Json.o(
                "id", Json.num(a, "id", 0), "account_id", String.valueOf(Json.num(a, "account_id", 0)),
                "hour", t == null ? "" : t.format(HOUR), "category", Json.str(a, "category", ""),
                "location", Json.str(a, "location", ""), "remark", Json.str(a, "remark", ""),
                "images", CoreRoutes.url(req, Json.str(a, "image")),
                "attachment", attachments.isEmpty() ? "" : CoreRoutes.url(req, attachments.get(0)),
                "in_area", Json.str(a, "in_area", ""), "timezone", Json.str(a, "timezone", "")));
        }
        return Reply.ok("Success", Json.o("datetime", day.format(CARD_DATE), "account_id", CoreRoutes.id(u),
            "name", Json.str(u, "name", ""), "detail", detail));
    }

    private static List<JsonObject> dayRecords(Store s, long account, LocalDate day) {
        return Paging.sort(s.where("attendance", a -> Json.num(a, "account_id", -1) == account
            && day.equals(Times.date(Json.str(a, "datetime")))), "datetime", false);
    }

    // ---- the month ----

    /**
     * One row per account and day of att_date [from, to]: first and last clock, hours worked, and
     * the day's status codes. Accounts: lst_resource (the caller's own list) or, when empty, the
     * active members of the customer, narrowed to the offices of filter_location.
     */
    static Reply monthly(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        List<String> dates = req.list("att_date");
        LocalDate from = dates.isEmpty() ? null : Times.date(dates.get(0));
        LocalDate to = dates.isEmpty() ? null : Times.date(dates.get(dates.size() - 1));
        if (from == null || to == null) return Reply.fail(400, "Bad request", "att_date needs a start and an end date");
        if (to.isBefore(from)) return Reply.fail(400, "Bad request", "The end date is before the start date");
        if (from.plusDays(62).isBefore(to)) return Reply.fail(400, "Bad request", "The period is longer than two months");

        long cus = CoreRoutes.cusId(req.user);
        List<JsonObject> people = new ArrayList<>();
        List<String> ids = req.list("lst_resource");
        if (!ids.isEmpty()) {
            for (String id : ids) {
                JsonObject p = s.findBy("users", "account_id", id.trim());
                if (p == null || CoreRoutes.cusId(p) != cus) return Reply.fail(404, "Not found", "Employee " + id + " was not found");
                people.add(p);
            }
        } else {
            List<String> sites = req.list("filter_location");
            people = s.where("users", p -> CoreRoutes.cusId(p) == cus && Json.bool(p, "active", true)
                && (sites.isEmpty() || Json.array(p, "site_ids").size() == 0
                    || sites.stream().anyMatch(id -> Json.contains(Json.array(p, "site_ids"), id))));
            people = Paging.sort(people, "name", false);
        }

        LocalDate today = s.today(req.user);
        JsonArray rows = new JsonArray();
        for (JsonObject p : people) {
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) rows.add(dayRow(s, req, p, d, today));
        }
        // detail: the rows with a clock-in (the timesheet form reads it to tell a day with attendance)
        JsonArray detail = new JsonArray();
        rows.forEach(row -> { if (!Json.str(row.getAsJsonObject(), "time_in", "").isEmpty()) detail.add(row); });
        return Reply.ok("Success", rows).with("detail", detail);
    }

    private static JsonObject dayRow(Store s, Req req, JsonObject p, LocalDate day, LocalDate today) {
        long account = CoreRoutes.id(p);
        List<JsonObject> recs = dayRecords(s, account, day);
        JsonObject first = recs.isEmpty() ? null : recs.get(0);
        JsonObject last = recs.isEmpty() ? null : recs.get(recs.size() - 1);
        JsonObject shift = CoreRoutes.shift(s, p);
        LocalTime start = shift == null ? null : LocalTime.parse(Json.str(shift, "start"));
        LocalTime end = shift == null ? null : LocalTime.parse(Json.str(shift, "end"));
        LocalDateTime in = first == null ? null : Times.dateTime(Json.str(first, "datetime"));
        LocalDateTime out = last == null ? null : Times.dateTime(Json.str(last, "datetime"));

        boolean late = in != null && start != null && in.toLocalTime().isAfter(start);
        boolean early = recs.size() > 1 && end != null && out.toLocalTime().isBefore(end);
        List<String> status = new ArrayList<>();
        if (holiday(s, p, day)) status.add("PH");
        if (onLeave(s, account, day)) status.add("PL");
        if (in != null) {
            status.add("AR");
            if (late) status.add("LC");
            if (early) status.add("EL");
        } else if (status.isEmpty() && day.isBefore(today) && !weekend(day)) {
            status.add("NAR");
        }
        String worked = "";
        if (in != null) {
            long minutes = Duration.between(in, out).toMinutes();
            worked = (minutes / 60) + " hr " + (minutes % 60) + " min";
        }
        String lateHour = "";
        if (late) {
            long minutes = Duration.between(start, in.toLocalTime()).toMinutes();
            lateHour = String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
        }
        JsonObject dept = s.get("departments", Json.num(p, "department_id", 0));
        return Json.o(
            "att_id_token", account + "-" + day.format(Times.DATE),
            "att_account_id", String.valueOf(account),
            "att_mem_name", Json.str(p, "name", ""),
            "department_name", Json.str(dept, "name", ""),
            "att_date", day.format(Times.DATE),
            "att_day", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
            "time_in", in == null ? "" : in.format(Times.DATE_TIME),
            "time_out", out == null ? "" : out.format(Times.DATE_TIME),
            "location_first", Json.str(first, "location", ""),
            "location_last", Json.str(last, "location", ""),
            "total_working_hour", worked,
            "timezone_first", Json.str(first, "timezone", ""),
            "timezone_last", Json.str(last, "timezone", ""),
            "remark_first", Json.str(first, "remark", ""),
            "remark_last", Json.str(last, "remark", ""),
            "images_first", CoreRoutes.url(req, Json.str(first, "image")),
            "images_last", CoreRoutes.url(req, Json.str(last, "image")),
            "status", String.join(",", status),
            "first_half", in == null ? "" : (late ? "A" : "P"),
            "late_hour", lateHour);
    }

    private static boolean weekend(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** A customer event of type "holiday" on that day (yearly ones every year). */
    private static boolean holiday(Store s, JsonObject p, LocalDate day) {
        return !s.where("events", e -> "holiday".equals(Json.str(e, "event_type"))
            && Json.num(e, "cus_id", CoreRoutes.cusId(p)) == CoreRoutes.cusId(p) && sameDay(e, day)).isEmpty();
    }

    private static boolean sameDay(JsonObject event, LocalDate day) {
        LocalDate d = Times.date(Json.str(event, "event_date"));
        if (d == null) return false;
        return "yearly".equals(Json.str(event, "repeat"))
            ? d.getMonth() == day.getMonth() && d.getDayOfMonth() == day.getDayOfMonth() : d.equals(day);
    }

    /** An approved (index_status 3) leave of the account covering the day: start_date to end_date, or days long. */
    private static boolean onLeave(Store s, long account, LocalDate day) {
        return !s.where("leaves", l -> {
            if (Json.num(l, "account_id", -1) != account || Json.num(l, "index_status", -1) != 3) return false;
            LocalDate from = Times.date(Json.str(l, "start_date"));
            if (from == null) return false;
            LocalDate to = Times.date(Json.str(l, "end_date"));
            if (to == null) to = from.plusDays(Math.max(1, (long) Math.ceil(Json.dbl(l, "days", 1))) - 1);
            return !day.isBefore(from) && !day.isAfter(to);
        }).isEmpty();
    }

    // ---- lookups ----

    static Reply siteList(Store s, Req req) {
        if (CoreRoutes.shift(s, req.user) == null) return Reply.fail(400, "No workshift", "No workshift");
        return Reply.ok("Success", CoreRoutes.sites(s, req.user));
    }

    static Reply validation(Req req) {
        JsonObject u = req.user;
        return Reply.ok("Success", Json.o("id", CoreRoutes.id(u), "u_name", Json.str(u, "name", ""),
            "u_nip", Json.str(u, "mem_nip", ""), "is_outsite_allowed", CoreRoutes.yn(u, "is_outside_allowed"),
            "allow_photos_access", CoreRoutes.yn(u, "allow_photos_access")));
    }

    /** The active colleagues (same customer, not the caller) the caller may record for. */
    static Reply listRecordOther(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        JsonObject me = req.user;
        if (!Json.bool(me, "allow_record_other", false)) {
            return Reply.fail(403, "Not allowed", "Recording for others is not allowed for this account");
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : Paging.sort(s.where("users", p -> CoreRoutes.cusId(p) == CoreRoutes.cusId(me)
            && CoreRoutes.id(p) != CoreRoutes.id(me) && Json.bool(p, "active", true)), "name", false)) {
            JsonObject dept = s.get("departments", Json.num(p, "department_id", 0));
            out.add(Json.o("account_id", CoreRoutes.id(p), "u_name", Json.str(p, "name", ""),
                "department_name", Json.str(dept, "name", ""), "department_id", Json.num(p, "department_id", 0)));
        }
        return Reply.ok("Success", out);
    }

    /**
     * The customer's departments sorted by order/sortOrder; is_export gives them all, else skip and
     * limit cut a page; filters.department_name (or search) narrows by name.
     */
    static Reply departments(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long cus = CoreRoutes.cusId(req.user);
        JsonObject filters = req.obj("filters");
        String search = req.str("search");
        if (search == null) search = Json.str(filters, "department_name");
        final String text = search;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : s.where("departments", d -> Json.num(d, "cus_id", cus) == cus
            && Paging.search(d, text, "name", "code"))) {
            rows.add(Json.o("id", Json.num(d, "id", 0), "department_name", Json.str(d, "name", ""),
                "department_code", Json.str(d, "code", "DEP-" + Json.str(d, "id")), "status", Json.str(d, "status", "active")));
        }
        if (req.bool(false, "is_export")) {
            String dir = req.str("sortOrder", "sort_order");
            List<JsonObject> sorted = Paging.sort(rows, req.strOr("department_name", "order"), "DESC".equalsIgnoreCase(dir));
            return Reply.ok("Success", sorted).with("totalRecords", sorted.size());
        }
        Paging.Page page = Paging.page(rows, req, "department_name", false);
        return Reply.ok("Success", page.items).with("totalRecords", page.total);
    }

    /**
     * The zone of a point: the one of the nearest office, else settings.timezone_id; timezone is
     * its current offset in whole hours ("+7", "-5", "0"), as the app sends it with records.
     */
    static Reply timezone(Store s, Req req) {
        double lat = req.dbl(Double.NaN, "lat");
        double lng = req.dbl(Double.NaN, "long", "lng");
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return Reply.json(200, Json.o("response_code", 400, "message", "Bad request",
                "message_detail", "lat and long must be coordinates", "timezone", "", "timezone_id", "", "raw_offset", 0));
        }
        List<JsonObject> near = HostRoutes.officesByDistance(s, lat, lng, null);
        ZoneId zone = near.isEmpty() ? null : Times.zone(Json.str(near.get(0), "timezone_id"));
        if (zone == null) zone = s.zone(null);
        int offset = s.now(null).withZoneSameInstant(zone).getOffset().getTotalSeconds();
        int hours = offset / 3600;
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "Success",
            "timezone", hours > 0 ? "+" + hours : String.valueOf(hours), "timezone_id", zone.getId(), "raw_offset", offset));
    }
}
