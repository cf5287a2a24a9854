// Part of the local stand-in backend for this app: login, tokens, profile and what the landing page loads.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static stub.backend.Router.API;
import static stub.backend.Router.AUTH;
import static stub.backend.Router.GO;

/**
 * Area "core". Reads the seed collections users, customers, offices, departments, shifts, roles,
 * menus, events, quotes, versions, satisfaction_ratings, and the collections other areas fill:
 * attendance, leaves, tasks, chat_rooms/chat_messages and the submission collections of
 * {@link #SUBMISSIONS} (see there for the fields they are counted by).
 */
public final class CoreRoutes {
    /**
     * TotalData key -> collection of those submissions. A submission record carries account_id
     * (requester), cus_id, index_status (0 rejected, 1 waiting, 2 in approval, 3 approved,
     * 4 revision) and approvers [{account_id, status}], status 2 = waiting for that approver.
     * Overtime requisitions ("ovt_requisitions") also carry members [{account_id, status}]: the
     * employees asked to work.
     */
    public static final String[][] SUBMISSIONS = {
        {"total_leave", "leaves"},
        {"total_overtime", "overtimes"},
        {"total_claim", "claims"},
        {"total_exceptional", "exceptionals"},
        {"total_business_trip", "business_trips"},
        {"total_cancellation_request", "cancellations"},
        {"visit_request", "visit_requests"},
        {"visit_request_for_other", "visit_requests_other"},
        {"total_cash_advance", "cash_advances"},
        {"total_monthly_approval", "monthly_approvals"},
    };
    /** Statuses that count as still open for the requester. */
    private static final Set<String> OPEN = Set.of("1", "2", "4");

    private CoreRoutes() {
    }

    public static void register(Router r, Store s) {
        r.postOpen(API + "login", req -> login(s, req));
        r.postOpen(API + "imei/reset/request", req -> requestImeiReset(s, req));
        r.postOpen(API + "forgotPassword", req -> forgotPassword(s, req));
        r.postOpen(API + "generate-token", req -> generateToken(s, req));
        r.postOpen(API + "auth/setFirebaseToken", req -> setFirebaseToken(req, req.sessionUser(s)));
        r.postOpen(AUTH + "auth/me", req -> {
            JsonObject u = r.bearerUser(req);
            return me(u != null ? u : req.sessionUser(s));
        });
        r.post(GO + "user/get-profile", req -> profile(s, req));
        r.post(API + "getProfile", req -> profile(s, req));
        r.post(API + "changepassword", req -> changePassword(req));
        r.post(API + "member-change-photo", req -> changePhoto(s, req));
        r.post(API + "menu/index-new", req -> Reply.ok("Success", allowedMenuList(s, req.user)));
        r.post(API + "leave-setting/get-balance", req -> leaveBalance(s, req));
        r.post(API + "insert-livetracking", req -> liveTracking(s, req));
        r.post(GO + "get-event", req -> events(s, req));
        r.post(GO + "task-management/due-soon", req -> dueSoon(s, req));
        r.post(GO + "total-submission", req -> totalSubmission(s, req));
        r.post(GO + "total-request", req -> totalRequest(s, req));
        r.post(GO + "message/total-unread-all", req -> totalUnread(s, req));
        r.post(GO + "general/user-satisfaction-rating/check", req -> satisfactionCheck(s, req));
        r.post(GO + "general/user-satisfaction-rating/create", req -> satisfactionCreate(s, req));
        r.post(GO + "error-log", req -> errorLog(s, req));
        r.post(GO + "wmsusers/battery-level", req -> battery(s, req));
        r.post(GO + "general/version/list", req -> versionList(s, req));
    }

    // ---- small shared helpers (public ones are meant for other areas too) ----

    public static long id(JsonObject user) {
        return Json.num(user, "account_id", Json.num(user, "id", 0));
    }

    public static long cusId(JsonObject user) {
        return Json.num(user, "cus_id", 0);
    }

    /** Stops with 403 when the request names a cus_id other than the user's. */
    public static void sameCustomer(Req req) {
        String c = req.str("cus_id");
        if (c != null && Json.num(req.params, "cus_id", -1) != cusId(req.user)) {
            throw Reply.stop(Reply.fail(403, "Forbidden", "cus_id " + c + " is not the customer of this account"));
        }
    }

    /** A stored path ("/wms-api-ktm/public/...") as an absolute URL of this server; URLs and "" pass. */
    public static String url(Req req, String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return "";
        return pathOrUrl.startsWith("/") ? req.baseUrl() + pathOrUrl : pathOrUrl;
    }

    /** "Y"/"N" from a boolean, 1/0 or "Y"/"N" field. */
    static String yn(JsonObject o, String key) {
        return Json.bool(o, key, false) ? "Y" : "N";
    }

    private static boolean isMine(JsonObject record, long me) {
        return Json.num(record, "account_id", -1) == me;
    }

    private static boolean sameCus(JsonObject record, long cus) {
        return !record.has("cus_id") || Json.num(record, "cus_id", cus) == cus;
    }

    /** A submission its requester deleted: "deleted" (overtime, timesheet, requisition), status "N" (leave), claim_status "N" (claim, business trip). */
    private static boolean deleted(JsonObject record) {
        return Json.bool(record, "deleted", false) || "N".equals(Json.str(record, "status")) || "N".equals(Json.str(record, "claim_status"));
    }

    public static JsonObject shift(Store s, JsonObject user) {
        return s.get("shifts", Json.num(user, "shift_id", 0));
    }

    // ---- login and tokens ----

    private static Reply refuse(int code, String message, boolean resettable) {
        return Reply.fail(code, message, message).with("is_resettable", resettable);
    }

    static Reply login(Store s, Req req) {
        String email = req.str("mem_email", "email");
        String password = req.str("mem_password", "password");
        String device = req.str("is_imei", "imei");
        if (email == null || password == null) return refuse(400, "Email and password are required", false);
        JsonObject u = s.userByEmail(email);
        if (u == null) return refuse(404, "The e-mail address " + email + " is not registered", false);
        if (!password.equals(Json.str(u, "password"))) return refuse(401, "The password is incorrect", false);
        if (!Json.bool(u, "active", true)) return refuse(403, "Your account is not active!", false);
        if (device == null) return refuse(400, "The device id is required", false);
        String bound = Json.str(u, "device_id", "");
        if (!bound.isEmpty() && !bound.equals(device)) {
            boolean pending = pendingReset(s, id(u)) != null;
            return refuse(403, pending
                ? "This account is registered on another device. Your reset request is waiting for approval."
                : "This account is registered on another device.", !pending);
        }
        if (bound.isEmpty()) u.addProperty("device_id", device);
        u.addProperty("last_login", s.now(u).format(Times.DATE_TIME));
        String token = s.issueToken("session", id(u));
        String wmsToken = s.issueToken("bearer", id(u));
        JsonObject data = Json.o(
            "token", token,
            "user_name", Json.str(u, "username", email),
            "user_email", Json.str(u, "email"),
            "user_type", Json.str(u, "user_type", "Requester"),
            "account_id", String.valueOf(id(u)),
            "wms_token", wmsToken,
            "user_data", Json.o(
                "name", Json.str(u, "name", ""),
                "cus_id", String.valueOf(cusId(u)),
                "is_approver", Json.num(u, "is_approver", 0),
                "approver_ids", Json.array(u, "approver_ids")));
        return Reply.ok("Login success", data).with("is_resettable", false);
    }

    static JsonObject pendingReset(Store s, long accountId) {
        return s.first("imei_reset_requests", r -> isMine(r, accountId) && "pending".equals(Json.str(r, "status")));
    }

    /** Records a device reset request and returns the e-mails (EmailPayload) the app then sends. */
    static Reply requestImeiReset(Store s, Req req) {
        req.need("email");
        JsonObject u = s.userByEmail(req.str("email"));
        if (u == null) return Reply.fail(404, "Not found", "The e-mail address " + req.str("email") + " is not registered");
        if (Json.str(u, "device_id", "").isEmpty()) {
            return Reply.fail(400, "Nothing to reset", "No device is registered for this account yet");
        }
        if (pendingReset(s, id(u)) != null) {
            return Reply.fail(409, "Already requested", "Your earlier reset request is still waiting for approval");
        }
        JsonObject request = s.insert("imei_reset_requests", Json.o(
            "account_id", id(u), "cus_id", cusId(u), "email", Json.str(u, "email"),
            "device_id", Json.str(u, "device_id"), "status", "pending",
            "created_at", s.now(u).format(Times.DATE_TIME)));
        Set<String> to = new LinkedHashSet<>();
        List<String> names = new ArrayList<>();
        for (String approverId : Json.strings(Json.array(u, "approver_ids"))) {
            JsonObject a = s.user(Long.parseLong(approverId));
            if (a != null && to.add(Json.str(a, "email"))) names.add(Json.str(a, "name"));
        }
        String admin = Json.str(s.customer(cusId(u)), "admin_email");
        if (admin != null && to.add(admin)) names.add(admin);
        JsonArray mails = new JsonArray();
        for (String address : to) {
            mails.add(Json.o(
                "data", Json.o("request_id", request.get("id"), "name", Json.str(u, "name"), "email", Json.str(u, "email"),
                    "device_id", Json.str(u, "device_id"), "requested_at", Json.str(request, "created_at")),
                "bcc", new JsonArray(), "cc", new JsonArray(),
                "file_name", "imei-reset-request",
                "from", Json.str(s.settings(), "mail_from", ""),
                "from_name", Json.str(s.settings(), "mail_from_name", ""),
                "subject", "Device reset request from " + Json.str(u, "name"),
                "to", address));
        }
        String detail = names.isEmpty() ? "Your reset request has been recorded"
            : "Your reset request has been sent to " + String.join(", ", names);
        return Reply.ok("Request sent", null).with("message_detail", detail).with("email", mails);
    }

    /** Issues a reset link and puts the mail with it into the outbox. */
    static Reply forgotPassword(Store s, Req req) {
        req.need("email");
        JsonObject u = s.userByEmail(req.str("email"));
        if (u == null) return Reply.fail(404, "Not found", "The e-mail address " + req.str("email") + " is not registered");
        String token = s.issueToken("reset", id(u));
        String appName = req.strOr(Json.str(s.settings(), "app_name", ""), "app_name");
        s.insert("password_resets", Json.o("account_id", id(u), "email", Json.str(u, "email"), "token", token,
            "app_name", appName, "created_at", s.now(u).format(Times.DATE_TIME)));
        s.insert("outbox", Json.o(
            "to", List.of(Json.str(u, "email")), "cc", new JsonArray(), "bcc", new JsonArray(),
            "from", Json.str(s.settings(), "mail_from", ""), "from_name", Json.str(s.settings(), "mail_from_name", ""),
            "subject", appName + ": reset your password", "file_name", "forgot-password",
            "data", Json.o("name", Json.str(u, "name"),
                "link", req.baseUrl() + "/" + req.strOr("wms", "email_url") + "/reset-password?token=" + token),
            "created_at", s.now(u).format(Times.DATE_TIME)));
        return Reply.ok("Email sent", null)
            .with("message_detail", "We have sent a link to reset your password to " + Json.str(u, "email"));
    }

    /** A new wms_token (Bearer) for the login token + account id. */
    static Reply generateToken(Store s, Req req) {
        Long id = s.accountOf("session", req.str("token"));
        if (id == null) return Reply.unauthorized("The token is missing or not valid").with("wms_token", "");
        String account = req.str("account_id");
        if (account != null && !account.equals(String.valueOf(id))) {
            return Reply.unauthorized("The token does not belong to account " + account).with("wms_token", "");
        }
        JsonObject u = s.user(id);
        if (!Json.bool(u, "active", true)) {
            return Reply.fail(999, "Your account is not active!", "Your account is not active!").with("wms_token", "");
        }
        return Reply.ok("Token generated", null).with("wms_token", s.issueToken("bearer", id));
    }

    static Reply setFirebaseToken(Req req, JsonObject u) {
        String fb = req.str("firebase_token");
        if (fb == null) return Reply.fail(400, "Bad request", "firebase_token is required");
        u.addProperty("firebase_token", fb);
        return Reply.ok("Firebase token saved", Json.o("account_id", id(u), "firebase_token", fb));
    }

    static Reply me(JsonObject u) {
        return Reply.ok("Success", Json.o(
            "account_id", id(u), "name", Json.str(u, "name"), "email", Json.str(u, "email"),
            "user_type", Json.str(u, "user_type"), "cus_id", cusId(u), "is_approver", Json.num(u, "is_approver", 0)));
    }

    // ---- profile ----

    /** user/get-profile (Golang) and getProfile (legacy): one shape. */
    static Reply profile(Store s, Req req) {
        JsonObject u = req.user;
        if (Times.zone(req.str("timezone_id")) != null) u.addProperty("timezone_id", req.str("timezone_id"));
        for (String k : new String[]{"timezone", "device", "app_version"}) {
            if (req.str(k) != null) u.addProperty(k, req.str(k));
        }
        if (shift(s, u) == null) return Reply.fail(400, "No workshift", "No workshift");
        return Reply.ok("Success", profileData(s, u, req));
    }

    public static JsonObject profileData(Store s, JsonObject u, Req req) {
        LocalDate today = s.today(u);
        JsonObject dept = s.get("departments", Json.num(u, "department_id", 0));
        JsonObject shift = shift(s, u);
        JsonObject c = s.customer(cusId(u));
        String end = Json.str(c, "contract_end");
        LocalDate contractEnd = Times.date(end);
        return Json.o(
            "account_id", id(u),
            "cus_id", cusId(u),
            "user_type", Json.str(u, "user_type", "Requester"),
            "user_image", url(req, Json.str(u, "photo")),
            "user_fullname", Json.str(u, "name", ""),
            "mem_nip", Json.str(u, "mem_nip", ""),
            "user_position", Json.str(u, "position", ""),
            "user_department", Json.str(dept, "name", ""),
            "user_email", Json.str(u, "email", ""),
            "user_mobile", Json.str(u, "mobile", ""),
            "user_phone", Json.str(u, "phone", ""),
            "is_outsite_allowed", yn(u, "is_outside_allowed"),
            "allow_photos_access", yn(u, "allow_photos_access"),
            "allow_record_other", yn(u, "allow_record_other"),
            "allow_face_recognition", yn(u, "allow_face_recognition"),
            "wms_verify_claim_approval", yn(u, "verify_claim_approval"),
            "is_approver", Json.num(u, "is_approver", 0),
            "site_list", sites(s, u),
            "server_time", s.now(u).format(Times.DATE_TIME),
            "att_detail", attDetail(s, u, today, req),
            "mobile_version", mobileVersion(s, req.strOr("android", "device")),
            "splash_screen_message", quote(s, today),
            "user_imei", Json.str(u, "device_id", ""),
            "firebase_token", Json.str(u, "firebase_token", ""),
            "current_shift", shift == null ? null : Json.o(
                "shift_id", Json.num(shift, "id", 0),
                "shift_code", Json.str(shift, "shift_code", ""),
                "start", Json.str(shift, "start", ""),
                "end", Json.str(shift, "end", "")),
            "menu_access_mobile", menuGroups(s, u),
            "contract_active", c != null && (end == null || (contractEnd != null && !today.isAfter(contractEnd))));
    }

    /** The user's offices (site_ids), or all offices of the customer when none are assigned. */
    public static JsonArray sites(Store s, JsonObject u) {
        JsonArray ids = Json.array(u, "site_ids");
        JsonArray out = new JsonArray();
        for (JsonObject o : s.where("offices", o -> Json.num(o, "cus_id", 0) == cusId(u)
            && (ids.size() == 0 || Json.contains(ids, Json.str(o, "site_id"))))) {
            out.add(Json.o(
                "site_id", Json.num(o, "site_id", 0), "site_name", Json.str(o, "site_name", ""),
                "lat", Json.str(o, "lat", ""), "long", Json.str(o, "long", ""), "radius", Json.str(o, "radius", "0"),
                "address", Json.str(o, "address", ""), "timezone_id", Json.str(o, "timezone_id", "")));
        }
        return out;
    }

    /**
     * First and last clock of the day from "attendance" records (account_id, datetime
     * "yyyy-MM-dd HH:mm:ss", location, remark, image). A half is "A" when the first clock is after
     * the shift start or the last before the shift end, else "P"; "" when there is no clock.
     */
    public static JsonObject attDetail(Store s, JsonObject u, LocalDate day, Req req) {
        long me = id(u);
        List<JsonObject> recs = Paging.sort(s.where("attendance", a -> isMine(a, me)
            && day.equals(Times.date(Json.str(a, "datetime")))), "datetime", false);
        JsonObject first = recs.isEmpty() ? null : recs.get(0);
        JsonObject last = recs.size() < 2 ? null : recs.get(recs.size() - 1);
        JsonObject shift = shift(s, u);
        LocalTime start = shift == null ? null : LocalTime.parse(Json.str(shift, "start"));
        LocalTime end = shift == null ? null : LocalTime.parse(Json.str(shift, "end"));
        LocalDateTime t1 = first == null ? null : Times.dateTime(Json.str(first, "datetime"));
        LocalDateTime t2 = last == null ? null : Times.dateTime(Json.str(last, "datetime"));
        return Json.o(
            "is_date", day.format(Times.LONG_DATE),
            "time_first", t1 == null ? "" : String.format(Locale.ROOT, "%02d.%02d", t1.getHour(), t1.getMinute()),
            "time_last", t2 == null ? "" : String.format(Locale.ROOT, "%02d.%02d", t2.getHour(), t2.getMinute()),
            "location_first", Json.str(first, "location", ""),
            "location_last", Json.str(last, "location", ""),
            "remark_first", Json.str(first, "remark", ""),
            "remark_last", Json.str(last, "remark", ""),
            "images_first", url(req, Json.str(first, "image")),
            "images_last", url(req, Json.str(last, "image")),
            "first_half", t1 == null ? "" : (start != null && t1.toLocalTime().isAfter(start) ? "A" : "P"),
            "second_half", t2 == null ? "" : (end != null && t2.toLocalTime().isBefore(end) ? "A" : "P"));
    }

    /** The newest release of that platform in "versions" (highest id). */
    static JsonObject mobileVersion(Store s, String platform) {
        List<JsonObject> v = Paging.sort(s.where("versions", x -> platform.equalsIgnoreCase(Json.str(x, "type"))), "id", true);
        if (v.isEmpty()) return Json.o("version", "", "force_update", "N", "message", "");
        JsonObject top = v.get(0);
        return Json.o("version", Json.str(top, "to", ""), "force_update", yn(top, "force_update"),
            "message", Json.str(top, "message", ""), "created_at", Json.str(top, "created_at", ""));
    }

    /** One quote of "quotes" per day of the year. */
    static JsonObject quote(Store s, LocalDate today) {
        List<JsonObject> q = s.list("quotes");
        JsonObject pick = q.isEmpty() ? null : q.get(today.getDayOfYear() % q.size());
        return Json.o("category", Json.str(pick, "category", ""), "content", Json.str(pick, "content", ""),
            "reference", Json.str(pick, "reference", ""));
    }

    // ---- menus ----

    /** Menu ids the user may open: the user's own "menus" list, else the one of its role. */
    public static Set<String> allowedMenus(Store s, JsonObject u) {
        JsonArray own = Json.array(u, "menus");
        if (own.size() == 0) own = Json.array(s.findBy("roles", "user_type", Json.str(u, "user_type")), "menus");
        return new HashSet<>(Json.strings(own));
    }

    private static JsonObject menuItem(Store s, JsonObject m, Set<String> allowed, boolean onlyAllowed) {
        JsonArray sub = new JsonArray();
        for (JsonObject c : Paging.sort(s.where("menus", x -> Json.num(x, "parent_id", 0) == Json.num(m, "id", -1)), "id", false)) {
            if (!onlyAllowed || allowed.contains(Json.str(c, "id"))) sub.add(menuItem(s, c, allowed, onlyAllowed));
        }
        return Json.o(
            "id", Json.num(m, "id", 0), "menu_id", Json.str(m, "id"), "parent_id", Json.num(m, "parent_id", 0),
            "title", Json.str(m, "title", ""), "class", Json.str(m, "class", ""), "icon", Json.str(m, "icon", ""),
            "path", Json.str(m, "path", ""), "mMenuLinkRedirect", Json.str(m, "path", ""),
            "mMenuSubmenuToggle", sub.size() > 0 ? "Y" : "N", "routerLinkActive", "active",
            "allow_module", allowed.contains(Json.str(m, "id")) ? 1 : 0, "submenu", sub);
    }

    /** menu_access_mobile: one {title, menu} per group of settings.menu_groups, every item with allow_module. */
    public static JsonArray menuGroups(Store s, JsonObject u) {
        Set<String> allowed = allowedMenus(s, u);
        JsonArray out = new JsonArray();
        for (String g : Json.strings(Json.array(s.settings(), "menu_groups"))) {
            JsonArray items = new JsonArray();
            for (JsonObject m : Paging.sort(s.where("menus", x -> g.equals(Json.str(x, "group")) && Json.num(x, "parent_id", 0) == 0), "id", false)) {
                items.add(menuItem(s, m, allowed, false));
            }
            out.add(Json.o("title", g, "menu", items));
        }
        return out;
    }

    /** menu/index-new: the allowed top-level menus of every group with their allowed submenus. */
    static JsonArray allowedMenuList(Store s, JsonObject u) {
        Set<String> allowed = allowedMenus(s, u);
        JsonArray out = new JsonArray();
        for (JsonObject m : Paging.sort(s.where("menus", x -> Json.num(x, "parent_id", 0) == 0 && allowed.contains(Json.str(x, "id"))), "id", false)) {
            out.add(menuItem(s, m, allowed, true));
        }
        return out;
    }

    // ---- landing page data ----

    /**
     * data = yearly quota, entitlement = quota + carried forward, taken = days of this year's
     * approved (index_status 3) "leaves" (start_date, days, leave_type_id) whose type deducts,
     * total = entitlement - taken.
     */
    static Reply leaveBalance(Store s, Req req) {
        sameCustomer(req);
        JsonObject u = req.user;
        int year = s.today(u).getYear();
        double quota = Json.dbl(u, "leave_quota", 0);
        double entitlement = quota + Json.dbl(u, "leave_carry_forward", 0);
        double taken = 0;
        for (JsonObject l : s.where("leaves", l -> isMine(l, id(u)) && Json.num(l, "index_status", -1) == 3)) {
            LocalDate d = Times.date(Json.str(l, "start_date"));
            JsonObject type = s.get("leave_types", Json.num(l, "leave_type_id", 0));
            if (d != null && d.getYear() == year && Json.bool(type, "deduct_balance", true)) taken += Json.dbl(l, "days", 0);
        }
        return Reply.ok("Success", quota).with("entitlement", entitlement).with("taken", taken).with("total", entitlement - taken);
    }

    /** [from, to] of the request: an array of dates under a known key, or start/end keys; null if none. */
    public static LocalDate[] dateRange(Req req) {
        for (String k : new String[]{"range", "date_range", "dates", "date", "event_date", "period"}) {
            List<String> l = req.list(k);
            if (!l.isEmpty() && Times.date(l.get(0)) != null) {
                return new LocalDate[]{Times.date(l.get(0)), Times.date(l.get(l.size() - 1))};
            }
        }
        LocalDate from = Times.date(req.str("start_date", "from", "date_from", "start"));
        LocalDate to = Times.date(req.str("end_date", "to", "date_to", "end"));
        if (from != null || to != null) return new LocalDate[]{from != null ? from : to, to != null ? to : from};
        for (java.util.Map.Entry<String, JsonElement> e : req.params.entrySet()) {
            if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() > 0) {
                List<String> l = req.list(e.getKey());
                if (Times.date(l.get(0)) != null) return new LocalDate[]{Times.date(l.get(0)), Times.date(l.get(l.size() - 1))};
            }
        }
        return null;
    }

    /** The days in [from, to] on which a date falls, once, or every year when yearly. */
    private static List<LocalDate> occurrences(LocalDate date, boolean yearly, LocalDate from, LocalDate to) {
        List<LocalDate> out = new ArrayList<>();
        if (date == null) return out;
        if (!yearly) {
            if (!date.isBefore(from) && !date.isAfter(to)) out.add(date);
            return out;
        }
        MonthDay md = MonthDay.from(date);
        for (int y = from.getYear(); y <= to.getYear(); y++) {
            if (!md.isValidYear(y)) continue;
            LocalDate d = md.atYear(y);
            if (!d.isBefore(from) && !d.isAfter(to)) out.add(d);
        }
        return out;
    }

    /** Customer events ("events": event_date, repeat "yearly") and colleagues' birthdays in the range. */
    static Reply events(Store s, Req req) {
        sameCustomer(req);
        JsonObject u = req.user;
        LocalDate[] range = dateRange(req);
        LocalDate from = range != null ? range[0] : s.today(u);
        LocalDate to = range != null ? range[1] : from.plusDays(6);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : s.where("events", e -> sameCus(e, cusId(u)))) {
            for (LocalDate d : occurrences(Times.date(Json.str(e, "event_date")), "yearly".equals(Json.str(e, "repeat")), from, to)) {
                out.add(Json.o("id", Json.num(e, "id", 0), "event_type", eventCode(Json.str(e, "event_type", "")),
                    "event_type_name", Json.str(e, "event_type_name", ""), "event_name", Json.str(e, "event_name", ""),
                    "event_date", d.format(Times.DATE)));
            }
        }
        for (JsonObject p : s.where("users", p -> cusId(p) == cusId(u) && Json.bool(p, "active", true))) {
            for (LocalDate d : occurrences(Times.date(Json.str(p, "birth_date")), true, from, to)) {
                out.add(Json.o("id", id(p), "event_type", "BIRTHDAY", "event_type_name", "Birthday",
                    "event_name", Json.str(p, "name", "") + "'s Birthday", "event_date", d.format(Times.DATE)));
            }
        }
        return Reply.ok("Success", Paging.sort(out, "event_date", false)).with("err", null);
    }

    /** The app's code for a stored event type: holiday, public_leave; others (company) show their own name, as LEAVE does. */
    static String eventCode(String type) {
        return "holiday".equals(type) ? "PUBLIC_HOLIDAY" : "public_leave".equals(type) ? "PUBLIC_LEAVE" : "LEAVE";
    }

    /** "tasks" of the user (assignee or collaborator), not complete: DUE_SOON, OVERDUE or UNTRACKED. */
    static Reply dueSoon(Store s, Req req) {
        sameCustomer(req);
        JsonObject u = req.user;
        long me = id(u);
        LocalDate today = s.today(u);
        LocalDate soon = today.plusDays(Json.num(s.settings(), "due_soon_days", 7));
        List<String> activities = req.list("activities_id");
        // A project's dashboard asks for one project ("id") and, optionally, one assignee.
        long project = req.num(0, "id");
        JsonObject filters = req.obj("filters");
        long assignee = filters == null ? 0 : Json.num(filters, "assignee", 0);
        List<JsonObject> mine = s.where("tasks", t -> sameCus(t, cusId(u))
            && (project == 0 || Json.num(t, "project_id", -1) == project)
            && (assignee != 0 ? Json.num(t, "assignee", -1) == assignee
                : project != 0 || Json.num(t, "assignee", -1) == me || collaborates(t, me))
            && !Json.bool(t, "complete", false)
            && (activities.isEmpty() || activities.contains(Json.str(t, "id"))));
        Set<String> wanted = new HashSet<>(req.list("types"));
        if (wanted.isEmpty()) wanted.add(req.strOr("DUE_SOON", "type", "filter", "task_status", "priority").toUpperCase(Locale.ROOT));
        int dueSoon = 0;
        int overdue = 0;
        int untracked = 0;
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject t : mine) {
            LocalDate due = Times.date(Json.str(t, "due_date"));
            String kind = due == null ? "UNTRACKED" : due.isBefore(today) ? "OVERDUE" : !due.isAfter(soon) ? "DUE_SOON" : "";
            if (kind.equals("UNTRACKED")) untracked++;
            if (kind.equals("OVERDUE")) overdue++;
            if (kind.equals("DUE_SOON")) dueSoon++;
            if (wanted.contains(kind)) picked.add(taskRow(s, t));
        }
        Paging.Page page = Paging.page(picked, req, "due_date", false);
        return Reply.ok("Success", page.items).with("total_due_soon", dueSoon).with("total_overdue", overdue)
            .with("total_untracked", untracked).with("total", page.total);
    }

    private static boolean collaborates(JsonObject task, long me) {
        for (JsonElement c : Json.array(task, "collaborators")) {
            if (c.isJsonObject() && Json.num(c.getAsJsonObject(), "account_id", -1) == me) return true;
        }
        return false;
    }

    /** A task with every field the DataDueSoon rows need. */
    public static JsonObject taskRow(Store s, JsonObject t) {
        JsonObject row = Json.copy(t);
        JsonObject assignee = s.user(Json.num(t, "assignee", 0));
        Object[] defaults = {
            "assignee", 0, "assignee_name", Json.str(assignee, "name", ""), "assignee_photo", Json.str(assignee, "photo", ""),
            "childs", new JsonArray(), "code", "", "collaborators", new JsonArray(), "column_id", 0, "column_log", new JsonArray(),
            "column_name", "", "complete", "N", "complete_date", "", "complete_percentage", "0", "created_at", "",
            "description", "", "due_date", "", "files", new JsonArray(), "histories", new JsonArray(), "order", 0,
            "parent_id", 0, "priority", 0, "project_id", 0, "project_name", "", "start_date", "", "started_at", "",
            "tags", new JsonArray(), "title", "", "total_comment", 0, "total_file", 0, "updated_at", ""};
        for (int i = 0; i < defaults.length; i += 2) {
            String k = (String) defaults[i];
            if (!row.has(k) || row.get(k).isJsonNull()) row.add(k, Json.el(defaults[i + 1]));
        }
        return row;
    }

    /** Whether a list field ([{account_id, status}]) holds the account with that status. */
    public static boolean awaiting(JsonObject record, String listField, long accountId, long status) {
        for (JsonElement a : Json.array(record, listField)) {
            if (a.isJsonObject() && Json.num(a.getAsJsonObject(), "account_id", -1) == accountId
                && Json.num(a.getAsJsonObject(), "status", -1) == status) return true;
        }
        return false;
    }

    /** TotalData from one test per submission record not deleted; total sums every kind but the warrant ones. */
    private static JsonObject totals(Store s, long cus, java.util.function.Predicate<JsonObject> counts,
                                     int warrantRequest, int warrantApproval) {
        JsonObject data = new JsonObject();
        int total = 0;
        int notAnswered = 0;
        for (String[] kind : SUBMISSIONS) {
            List<JsonObject> hits = s.where(kind[1], rec -> sameCus(rec, cus) && !deleted(rec) && counts.test(rec));
            data.addProperty(kind[0], hits.size());
            total += hits.size();
            for (JsonObject h : hits) if (Json.num(h, "index_status", -1) == 1) notAnswered++;
        }
        data.addProperty("total", total);
        data.addProperty("not_answered", notAnswered);
        data.addProperty("warrant_overtime_request", warrantRequest);
        data.addProperty("warrant_overtime_approval", warrantApproval);
        return data;
    }

    /** The user's own submissions still open (index_status 1, 2 or 4), per kind. */
    static Reply totalSubmission(Store s, Req req) {
        sameCustomer(req);
        long me = id(req.user);
        long cus = cusId(req.user);
        int ownRequisitions = s.where("ovt_requisitions", r -> sameCus(r, cus) && !deleted(r) && isMine(r, me)
            && OPEN.contains(Json.str(r, "index_status"))).size();
        return Reply.ok("Success", totals(s, cus, r -> isMine(r, me) && OPEN.contains(Json.str(r, "index_status")), ownRequisitions, 0));
    }

    /** Submissions whose approvers entry for the user has the requested status (2 = waiting for them). */
    static Reply totalRequest(Store s, Req req) {
        sameCustomer(req);
        long me = id(req.user);
        long cus = cusId(req.user);
        long status = req.num(2, "index_status");
        int asked = s.where("ovt_requisitions", r -> sameCus(r, cus) && !deleted(r) && awaiting(r, "members", me, status)).size();
        int toApprove = s.where("ovt_requisitions", r -> sameCus(r, cus) && !deleted(r) && awaiting(r, "approvers", me, status)).size();
        return Reply.ok("Success", totals(s, cus, r -> awaiting(r, "approvers", me, status), asked, toApprove));
    }

    /** Messages ("chat_messages": room_id, sender_id, read_by[]) in the user's "chat_rooms" (participants[]) not read by them. */
    static Reply totalUnread(Store s, Req req) {
        sameCustomer(req);
        long me = id(req.user);
        Set<String> rooms = new HashSet<>();
        for (JsonObject r : s.where("chat_rooms", r -> Json.contains(Json.array(r, "participants"), me))) rooms.add(Json.str(r, "id"));
        int unread = s.where("chat_messages", m -> rooms.contains(Json.str(m, "room_id"))
            && Json.num(m, "sender_id", -1) != me && !Json.contains(Json.array(m, "read_by"), me)).size();
        return Reply.ok("Success", unread);
    }

    /** data = the user has rated (status 1), or chose "later" (status 0) within settings.satisfaction_ask_again_days. */
    static Reply satisfactionCheck(Store s, Req req) {
        JsonObject u = req.user;
        String platform = req.strOr("ANDROID", "platform");
        LocalDateTime since = s.now(u).toLocalDateTime().minusDays(Json.num(s.settings(), "satisfaction_ask_again_days", 30));
        boolean answered = !s.where("satisfaction_ratings", r -> {
            LocalDateTime at = Times.dateTime(Json.str(r, "created_at"));
            return isMine(r, id(u)) && platform.equalsIgnoreCase(Json.str(r, "platform"))
                && (Json.num(r, "status", 0) == 1 || (at != null && !at.isBefore(since)));
        }).isEmpty();
        return Reply.ok(answered ? "Already answered" : "Not answered yet", answered).with("notif", null);
    }

    static Reply satisfactionCreate(Store s, Req req) {
        JsonObject u = req.user;
        long status = req.num(-1, "status");
        long score = req.num(0, "score");
        if (status != 0 && status != 1) return Reply.fail(400, "Bad request", "status must be 0 (later) or 1 (submit)");
        if (status == 1 && (score < 1 || score > 5)) return Reply.fail(400, "Bad request", "score must be between 1 and 5");
        LocalDateTime now = s.now(u).toLocalDateTime();
        JsonObject rating = s.insert("satisfaction_ratings", Json.o(
            "account_id", id(u), "platform", req.strOr("ANDROID", "platform").toUpperCase(Locale.ROOT),
            "remark", req.strOr("", "remark"), "score", score, "status", status,
            "created_at", now.format(Times.DATE_TIME), "date_of_string", now.toLocalDate().format(Times.LONG_DATE)));
        return Reply.ok(status == 1 ? "Thank you for your rating" : "We will ask again later", rating).with("notif", new JsonArray());
    }

    static Reply errorLog(Store s, Req req) {
        req.need("message");
        JsonObject log = s.insert("error_logs", Json.o("account_id", id(req.user), "message", req.str("message"),
            "device", req.strOr("", "device"), "created_at", s.now(req.user).format(Times.DATE_TIME)));
        return Reply.ok("Log saved", null).with("id", log.get("id"));
    }

    static Reply battery(Store s, Req req) {
        sameCustomer(req);
        req.need("battery_level");
        JsonObject u = req.user;
        long level = req.num(0, "battery_level");
        String at = s.now(u).format(Times.DATE_TIME);
        u.addProperty("battery_level", level);
        u.addProperty("battery_updated_at", at);
        s.insert("battery_logs", Json.o("account_id", id(u), "cus_id", cusId(u), "battery_level", level, "created_at", at));
        return Reply.ok("Battery level saved", Json.o("battery_level", level, "updated_at", at));
    }

    /** "versions" of a platform (type/operating_system), sorted and paged: {totalRecords, versions}; created_at as yyyy-MM-dd'T'HH:mm:ss'Z'. */
    static Reply versionList(Store s, Req req) {
        String platform = req.strOr("android", "type", "operating_system");
        Paging.Page page = Paging.page(s.where("versions", v -> platform.equalsIgnoreCase(Json.str(v, "type"))), req, "id", true);
        JsonArray versions = new JsonArray();
        for (JsonObject v : page.items) {
            versions.add(Json.o("id", Json.num(v, "id", 0), "type", Json.str(v, "type", ""), "from", Json.str(v, "from", ""),
                "to", Json.str(v, "to", ""), "message", Json.str(v, "message", ""), "created_at", Json.str(v, "created_at", "").replace(' ', 'T') + "Z"));
        }
        return Reply.ok("Success", Json.o("totalRecords", page.total, "versions", versions));
    }

    /** Stores a position; in_area and the site come from the nearest of the user's offices. */
    static Reply liveTracking(Store s, Req req) {
        req.need("lat", "long");
        JsonObject u = req.user;
        double lat = req.dbl(0, "lat");
        double lng = req.dbl(0, "long");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : sites(s, u)) {
            JsonObject o = e.getAsJsonObject();
            double d = HostRoutes.distance(lat, lng, Json.dbl(o, "lat", 0), Json.dbl(o, "long", 0));
            if (d < best) {
                best = d;
                nearest = o;
            }
        }
        boolean inArea = nearest != null && best <= Json.dbl(nearest, "radius", 0);
        JsonObject rec = s.insert("live_tracking", Json.o(
            "account_id", id(u), "cus_id", cusId(u), "lat", lat, "long", lng,
            "timezone", req.strOr("", "timezone"), "timezone_id", req.strOr("", "timezone_id"),
            "in_area", inArea ? "Y" : "N", "site_id", nearest == null ? null : nearest.get("site_id"),
            "site_name", Json.str(nearest, "site_name", ""), "distance", nearest == null ? null : Math.round(best),
            "created_at", s.now(u).format(Times.DATE_TIME)));
        return Reply.ok("Location saved", rec);
    }

    // ---- personal detail ----

    static Reply changePassword(Req req) {
        req.need("oldPassword", "newPassword");
        JsonObject u = req.user;
        String old = req.str("oldPassword");
        String now = req.str("newPassword");
        if (!old.equals(Json.str(u, "password"))) return Reply.fail(400, "Your old password is incorrect", "Your old password is incorrect");
        if (now.equals(old)) return Reply.fail(400, "The new password must differ from the old one", "The new password must differ from the old one");
        u.addProperty("password", now);
        return Reply.ok("Your password has been changed", null);
    }

    private static final Set<String> IMAGE_EXT = Set.of("jpg", "jpeg", "png", "gif", "webp", "bmp");

    /** Keeps the uploaded mem_image and serves it under the documents host. */
    static Reply changePhoto(Store s, Req req) {
        Req.FilePart f = req.file("mem_image");
        if (f == null && !req.files.isEmpty()) f = req.files.get(0);
        if (f == null || f.bytes.length == 0) return Reply.fail(400, "Bad request", "mem_image is required");
        String name = f.filename == null ? "" : f.filename;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        boolean image = f.contentType.startsWith("image/") || IMAGE_EXT.contains(ext);
        if (!image) return Reply.fail(415, "Only image files can be uploaded", "Only image files can be uploaded");
        if (!IMAGE_EXT.contains(ext)) ext = f.contentType.substring(6).replaceAll("[^a-z0-9]", "");
        JsonObject u = req.user;
        String path = Router.DOCS + cusId(u) + "/profile/" + id(u) + "-" + s.nextId("profile_photos") + "." + ext;
        s.putFile(path, f.bytes, f.contentType.startsWith("image/") ? f.contentType : "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        u.addProperty("photo", path);
        return Reply.ok("Photo has been changed", Json.o("user_image", url(req, path)));
    }
}
