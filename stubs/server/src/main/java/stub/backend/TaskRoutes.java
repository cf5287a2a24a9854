// Part of the local stand-in backend for this app: task management (projects, columns, tasks, comments, files, discussions, dashboards).
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stub.backend.CoreRoutes.cusId;
import static stub.backend.CoreRoutes.id;
import static stub.backend.CoreRoutes.url;
import static stub.backend.Router.API;
import static stub.backend.Router.GO;

/**
 * Area "task". Collections: "task_projects" {id, cus_id, title, description, privacy PUBLIC|PRIVATE,
 * color, image (path), image_name, due_date, code (task code prefix), created_by, created_at},
 * "task_project_members" {project_id, account_id, type ADMIN|MEMBER, created_at, created_by},
 * "task_favorites" {project_id, account_id}, "task_columns" {project_id, title, order,
 * auto_complete_task Y|N, created_by, created_at}, "tasks" (shared with the landing page's due-soon
 * card) {cus_id, project_id, column_id, parent_id, code, title, description, priority 0-3, assignee,
 * start_date, due_date, complete Y|N, complete_date, complete_by, order, collaborators [account ids],
 * tags [{tag, color}], histories [{id, message, before, created_by, created_at}], started_at,
 * paused_at, duration, current_status, created_by, created_at}, "task_comments" {activity_id,
 * message, expressions [account ids], created_by, created_at}, "task_files" {activity_id, path,
 * file_name, mime_type, created_by, created_at}, "task_templates" {position, columns [titles]},
 * "task_discussions" {project_id, parent_id, message, path, filename (the stored name: a 19-character stamp, then the sent name), pinned Y|N, pinned_at,
 * created_by, created_at}, "task_discussion_files" {project_id, discussion_id, path, file_name,
 * created_by, created_at, shared_with [account ids]}, "task_firebase" (what the app asks the
 * backend to write to the realtime database). Seed: seed_task.json; its "*_in_days" and "*_days_ago"
 * fields become dates from today at start.
 */
public final class TaskRoutes {
    /** The Golang form of a date-time, e.g. "2025-03-05T08:00:00Z". */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    /** A task without a date keeps "" (the app's zero date "0001-01-01..." is read the same way). */
    static final String NO_DATE = "";
    static final int MAX_UPLOAD = 5 * 1024 * 1024;

    private TaskRoutes() {
    }

    public static void register(Router r, Store s) {
        seed(s);
        r.post(GO + "task-management/index", req -> projects(s, req));
        r.post(GO + "task-management/store", req -> addProject(s, req));
        r.post(GO + "task-management/edit", req -> editProject(s, req));
        r.post(GO + "task-management/delete", req -> deleteProject(s, req));
        r.post(GO + "task-management/favorite", req -> favorite(s, req));
        r.post(GO + "task-management/position-list", req -> templates(s));
        r.post(GO + "task-management/show", req -> projectDetail(s, req));
        r.post(GO + "task-management/show-activities", req -> moreActivities(s, req));
        r.post(GO + "task-management/store-column", req -> addColumn(s, req));
        r.post(GO + "task-management/edit-column", req -> editColumn(s, req));
        r.post(GO + "task-management/delete-column", req -> deleteColumn(s, req));
        r.post(GO + "task-management/move-column", req -> moveColumn(s, req));
        r.post(GO + "task-management/store-activity", req -> addActivity(s, req));
        r.post(GO + "task-management/edit-activity", req -> editActivity(s, req));
        r.post(GO + "task-management/complete-activity", req -> completeActivity(s, req));
        r.post(GO + "task-management/move-activity", req -> moveActivity(s, req));
        r.post(GO + "task-management/move-sub-activity", req -> moveSubActivity(s, req));
        r.post(GO + "task-management/delete-activity", req -> deleteActivity(s, req));
        r.post(GO + "task-management/show-activity", req -> activityDetail(s, req));
        r.post(GO + "task-management/start-activity", req -> startActivity(s, req));
        r.post(GO + "task-management/action-collaborator", req -> collaborator(s, req));
        r.post(GO + "task-management/action-tags", req -> tags(s, req));
        r.post(GO + "task-management/suggestion-tags", req -> suggestionTags(s, req));
        r.post(GO + "task-management/show-comments", req -> comments(s, req));
        r.post(GO + "task-management/store-comment", req -> addComment(s, req));
        r.post(GO + "task-management/like-comment", req -> likeComment(s, req));
        r.post(GO + "task-management/delete-comment", req -> deleteComment(s, req));
        r.post(GO + "task-management/members", req -> members(s, req));
        r.post(GO + "task-management/store-member", req -> addMember(s, req));
        r.post(GO + "task-management/edit-member", req -> editMember(s, req));
        r.post(GO + "task-management/delete-member", req -> deleteMember(s, req));
        r.post(GO + "task-management/complete-message", req -> completeMessage(s, req));
        r.post(GO + "task-management/due-soon-summary", req -> dueSoonSummary(s, req));
        r.post(GO + "task-management/dashboard/workload", req -> workload(s, req));
        r.post(GO + "task-management/dashboard/summary", req -> summary(s, req));
        r.post(GO + "task-management/dashboard/comparison", req -> comparison(s, req));
        r.post(GO + "task-management/dashboard/milestone", req -> milestone(s, req));
        r.post(GO + "task-management/get-discussion", req -> discussions(s, req));
        r.post(GO + "task-management/set-discussion", req -> addDiscussion(s, req));
        r.post(GO + "task-management/set-discussion-pinned", req -> pinDiscussion(s, req));
        r.post(GO + "task-management/delete-discussion", req -> deleteDiscussion(s, req));
        r.post(GO + "task-management/get-discussion-count", req -> discussionCount(s, req));
        r.post(GO + "task-management/get-discussion-file", req -> discussionFiles(s, req));
        r.post(GO + "rooms/get-id", req -> projectRoom(s, req));
        r.post(API + "task-management/upload-activity", req -> uploadActivityFile(s, req));
        r.post(API + "task-management/delete-activity-file", req -> deleteActivityFile(s, req));
        r.post(API + "task-management/upload", req -> uploadCover(s, req, false));
        r.post(API + "task-management/upload-update", req -> uploadCover(s, req, true));
        r.post(API + "task-management/upload-delete", req -> deleteCover(s, req));
        r.post(API + "task-management/duplicate", req -> duplicate(s, req));
        r.post(API + "task-management/columns", req -> projectColumns(s, req));
        r.post(API + "task-management/move-task-project", req -> moveToProject(s, req));
        r.post(API + "task-management/copy-task-project", req -> copyToProject(s, req));
        r.post(API + "task-management/upload-discussion-file", req -> uploadDiscussionFile(s, req));
        r.post(API + "task-management/delete-discussion-file", req -> deleteDiscussionFile(s, req));
        r.post(API + "task-management/share-discussion-file", req -> shareDiscussionFile(s, req));
        r.post(API + "firebase/store", req -> firebaseStore(s, req));
    }

    /** Adds the collections and files of seed_task.json, turning relative day fields into dates. */
    private static void seed(Store s) {
        try (InputStream in = TaskRoutes.class.getResourceAsStream("/seed_task.json")) {
            if (in == null) return;
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.setLenient(true);
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            LocalDate today = s.today(null);
            for (JsonElement f : Json.array(seed, "files")) {
                JsonObject o = f.getAsJsonObject();
                s.putFile(Json.str(o, "path"), Json.str(o, "text", "").getBytes(StandardCharsets.UTF_8), Json.str(o, "type", "application/octet-stream"));
            }
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (!e.getValue().isJsonArray() || e.getKey().equals("files")) continue;
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    for (String key : new ArrayList<>(o.keySet())) {
                        if (key.endsWith("_in_days") || key.endsWith("_days_ago")) {
                            boolean ago = key.endsWith("_days_ago");
                            String field = key.substring(0, key.length() - (ago ? "_days_ago".length() : "_in_days".length()));
                            long days = Json.num(o, key, 0);
                            LocalDate d = ago ? today.minusDays(days) : today.plusDays(days);
                            o.addProperty(field, d.atTime(field.startsWith("due") ? 17 : 9, 0).format(ISO));
                            o.remove(key);
                        }
                    }
                    s.all(e.getKey()).add(o);
                }
            }
            for (JsonObject t : s.list("tasks")) if (t.has("project_id")) stamp(s, t);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static long me(Req req) {
        return id(req.user);
    }

    private static String now(Store s) {
        return s.now(null).withZoneSameInstant(ZoneOffset.UTC).format(ISO);
    }

    private static Reply ok(String message) {
        return Reply.json(200, Json.o("response_code", 200, "message", message, "message_detail", message));
    }

    private static Reply.Stop stop(int code, String message, String detail) {
        return Reply.stop(Reply.fail(code, message, detail));
    }

    private static String name(Store s, long account) {
        return Json.str(s.user(account), "name", "");
    }

    private static String photo(Store s, Req req, long account) {
        return url(req, Json.str(s.user(account), "photo", ""));
    }

    /** The array under the key, attached to the record when it had none, so it can be changed in place. */
    private static JsonArray arr(JsonObject o, String key) {
        JsonArray a = Json.array(o, key);
        o.add(key, a);
        return a;
    }

    private static JsonObject project(Store s, Req req, long projectId) {
        JsonObject p = s.get("task_projects", projectId);
        if (p == null || Json.num(p, "cus_id", -1) != cusId(req.user)) throw stop(404, "Project not found", "No project " + projectId);
        return p;
    }

    private static JsonObject membership(Store s, long projectId, long account) {
        return s.first("task_project_members", m -> Json.num(m, "project_id", -1) == projectId && Json.num(m, "account_id", -1) == account);
    }

    private static boolean canSee(Store s, JsonObject p, long account) {
        return "PUBLIC".equals(Json.str(p, "privacy")) || membership(s, Json.num(p, "id", 0), account) != null;
    }

    /** The project, if the caller may read it (a member, or any employee for a public one). */
    private static JsonObject visibleProject(Store s, Req req, long projectId) {
        JsonObject p = project(s, req, projectId);
        if (!canSee(s, p, me(req))) throw stop(403, "Forbidden", "You're not a member of this project");
        return p;
    }

    /** The project, if the caller is one of its members. */
    private static JsonObject memberProject(Store s, Req req, long projectId) {
        JsonObject p = project(s, req, projectId);
        if (membership(s, projectId, me(req)) == null) throw stop(403, "Forbidden", "You're not a member of this project");
        return p;
    }

    /** The project, if the caller is one of its admins. */
    private static JsonObject adminProject(Store s, Req req, long projectId) {
        JsonObject p = memberProject(s, req, projectId);
        if (!"ADMIN".equals(Json.str(membership(s, projectId, me(req)), "type"))) {
            throw stop(403, "You're not a project admin", "Only a project admin can do this");
        }
        return p;
    }

    private static JsonObject task(Store s, Req req, long taskId) {
        JsonObject t = s.get("tasks", taskId);
        if (t == null || Json.num(t, "cus_id", -1) != cusId(req.user)) throw stop(404, "Task not found", "No task " + taskId);
        return t;
    }

    /** The task, if the caller is a member of its project. */
    private static JsonObject memberTask(Store s, Req req, long taskId) {
        JsonObject t = task(s, req, taskId);
        memberProject(s, req, Json.num(t, "project_id", 0));
        return t;
    }

    private static JsonObject column(Store s, long columnId) {
        return s.get("task_columns", columnId);
    }

    private static List<JsonObject> columnsOf(Store s, long projectId) {
        List<JsonObject> cols = s.where("task_columns", c -> Json.num(c, "project_id", -1) == projectId);
        cols.sort(Comparator.comparingLong(c -> Json.num(c, "order", 0)));
        return cols;
    }

    private static List<JsonObject> tasksOf(Store s, long projectId) {
        return s.where("tasks", t -> Json.num(t, "project_id", -1) == projectId);
    }

    private static List<JsonObject> childrenOf(Store s, long taskId) {
        List<JsonObject> out = s.where("tasks", t -> Json.num(t, "parent_id", 0) == taskId);
        out.sort(Comparator.comparingLong(t -> Json.num(t, "order", 0)));
        return out;
    }

    private static boolean done(JsonObject t) {
        return "Y".equals(Json.str(t, "complete"));
    }

    /** The due day of a task, or null when it has none. */
    private static LocalDate due(JsonObject t) {
        String d = Json.str(t, "due_date", "");
        return d.isEmpty() || d.startsWith("0001") ? null : Times.date(d);
    }

    private static boolean overdue(Store s, Req req, JsonObject t) {
        LocalDate d = due(t);
        return !done(t) && d != null && d.isBefore(s.today(req.user));
    }

    private static String priorityName(long p) {
        return p == 1 ? "High" : p == 2 ? "Medium" : p == 3 ? "Low" : "";
    }

    /** The next free task code of the project, e.g. "MOB-7". */
    private static String nextCode(Store s, JsonObject p) {
        String prefix = Json.str(p, "code", "PRJ");
        long n = tasksOf(s, Json.num(p, "id", 0)).size() + 1;
        while (true) {
            String code = prefix + "-" + n;
            if (s.first("tasks", x -> code.equals(Json.str(x, "code"))) == null) return code;
            n++;
        }
    }

    /** Keeps the project and column names on the task, for the due-soon rows that read them. */
    private static void stamp(Store s, JsonObject t) {
        t.addProperty("project_name", Json.str(s.get("task_projects", Json.num(t, "project_id", 0)), "title", ""));
        t.addProperty("column_name", Json.str(column(s, Json.num(t, "column_id", 0)), "title", ""));
    }

    private static void history(Store s, JsonObject t, long by, String message, String before) {
        arr(t, "histories").add(Json.o("id", s.nextId("task_histories"), "activity_id", Json.num(t, "id", 0), "message", message,
            "before", before, "created_by", by, "created_at", now(s)));
    }

    private static List<Long> collaboratorIds(JsonObject t) {
        List<Long> out = new ArrayList<>();
        for (JsonElement e : Json.array(t, "collaborators")) {
            if (e.isJsonObject()) out.add(Json.num(e.getAsJsonObject(), "account_id", 0));
        }
        return out;
    }

    private static JsonArray collaboratorsOut(Store s, Req req, JsonObject t) {
        JsonArray out = new JsonArray();
        long n = 0;
        for (long acc : collaboratorIds(t)) {
            out.add(Json.o("account_id", acc, "activity_id", Json.num(t, "id", 0), "created_at", Json.str(t, "created_at", ""),
                "created_by", Json.num(t, "created_by", 0), "id", ++n, "u_image", photo(s, req, acc), "u_name", name(s, acc)));
        }
        return out;
    }

    private static JsonArray tagsOut(JsonObject t) {
        JsonArray out = new JsonArray();
        long n = 0;
        for (JsonElement e : Json.array(t, "tags")) {
            JsonObject g = e.getAsJsonObject();
            out.add(Json.o("tag", Json.str(g, "tag", ""), "color", Json.str(g, "color", "#1E88E5"), "created_at", Json.str(g, "created_at", ""),
                "created_by", Json.num(g, "created_by", 0), "id", Json.num(g, "id", ++n), "task_id", Json.num(t, "project_id", 0)));
        }
        return out;
    }

    private static List<JsonObject> commentsOf(Store s, long taskId) {
        return s.where("task_comments", c -> Json.num(c, "activity_id", -1) == taskId);
    }

    private static List<JsonObject> filesOf(Store s, long taskId) {
        return s.where("task_files", f -> Json.num(f, "activity_id", -1) == taskId);
    }

    /** A task in the shape of the app's Activity / DataActivity (the detail adds histories and files). */
    private static JsonObject activityOut(Store s, Req req, JsonObject t, boolean detail) {
        long tid = Json.num(t, "id", 0);
        long assignee = Json.num(t, "assignee", 0);
        JsonObject col = column(s, Json.num(t, "column_id", 0));
        JsonObject p = s.get("task_projects", Json.num(t, "project_id", 0));
        JsonArray childs = new JsonArray();
        for (JsonObject c : childrenOf(s, tid)) childs.add(activityOut(s, req, c, false));
        JsonObject o = Json.o("id", tid, "code", Json.str(t, "code", ""), "title", Json.str(t, "title", ""),
            "description", Json.str(t, "description", ""), "priority", Json.num(t, "priority", 0),
            "assignee", assignee, "assignee_name", assignee == 0 ? "" : name(s, assignee), "assignee_photo", assignee == 0 ? "" : photo(s, req, assignee),
            "column_id", Json.num(t, "column_id", 0), "column_name", Json.str(col, "title", ""),
            "complete", done(t) ? "Y" : "N", "complete_date", Json.str(t, "complete_date", ""),
            "due_date", Json.str(t, "due_date", NO_DATE), "start_date", Json.str(t, "start_date", NO_DATE),
            "order", Json.num(t, "order", 0), "project_id", Json.num(t, "project_id", 0), "project_name", Json.str(p, "title", ""),
            "parent_id", Json.num(t, "parent_id", 0), "created_at", Json.str(t, "created_at", ""),
            "total_comment", commentsOf(s, tid).size(), "total_file", filesOf(s, tid).size(),
            "collaborators", collaboratorsOut(s, req, t), "tags", tagsOut(t), "childs", childs, "column_log", new JsonArray());
        if (detail) {
            JsonArray histories = new JsonArray();
            for (JsonElement e : Json.array(t, "histories")) {
                JsonObject h = Json.copy(e.getAsJsonObject());
                long by = Json.num(h, "created_by", 0);
                h.addProperty("u_name", name(s, by));
                h.addProperty("u_image", photo(s, req, by));
                histories.add(h);
            }
            JsonArray files = new JsonArray();
            for (JsonObject f : filesOf(s, tid)) {
                files.add(Json.o("activity_id", tid, "file_name", Json.str(f, "file_name", ""), "id", Json.num(f, "id", 0),
                    "url", url(req, Json.str(f, "path", ""))));
            }
            o.add("histories", histories);
            o.add("files", files);
            o.addProperty("started_at", Json.str(t, "started_at", ""));
            o.addProperty("paused_at", Json.str(t, "paused_at", ""));
            o.addProperty("duration", Json.str(t, "duration", "0:00:00"));
            o.addProperty("current_status", Json.str(t, "current_status", ""));
        }
        return o;
    }

    /** What the board's realtime listener reads for a new or changed task. */
    private static JsonObject firebaseTask(Store s, Req req, JsonObject t, String type) {
        JsonObject a = activityOut(s, req, t, false);
        JsonArray dueDate = new JsonArray();
        dueDate.add(Json.str(t, "start_date", NO_DATE));
        dueDate.add(Json.str(t, "due_date", NO_DATE));
        a.addProperty("type", type);
        a.addProperty("priority", priorityName(Json.num(t, "priority", 0)));
        a.add("dueDate", dueDate);
        a.addProperty("desc", Json.str(t, "description", ""));
        a.addProperty("account_id", me(req));
        a.addProperty("current_user_id", me(req));
        a.addProperty("complete_percentage", "0");
        a.addProperty("new_ticket", type.equals("NEW"));
        a.addProperty("field", "");
        a.addProperty("url", "");
        a.addProperty("started_at", Json.str(t, "started_at", ""));
        a.addProperty("startDate", Json.str(t, "start_date", NO_DATE));
        a.addProperty("endDate", Json.str(t, "due_date", NO_DATE));
        return a;
    }

    private static Reply taskReply(String message, JsonObject t, Object firebase) {
        return Reply.json(200, Json.o("response_code", 200, "message", message, "message_detail", message,
            "id", Json.num(t, "id", 0), "code", Json.str(t, "code", ""), "firebase_data", firebase));
    }

    // ---- projects ----

    private static JsonObject projectOut(Store s, Req req, JsonObject p) {
        long pid = Json.num(p, "id", 0);
        List<JsonObject> tasks = s.where("tasks", t -> Json.num(t, "project_id", -1) == pid && Json.num(t, "parent_id", 0) == 0);
        long completed = tasks.stream().filter(TaskRoutes::done).count();
        long overdue = tasks.stream().filter(t -> overdue(s, req, t)).count();
        long owner = Json.num(p, "created_by", 0);
        return Json.o("id", pid, "cus_id", Json.num(p, "cus_id", 0), "title", Json.str(p, "title", ""),
            "description", Json.str(p, "description", ""), "privacy", Json.str(p, "privacy", "PUBLIC"), "color", Json.str(p, "color", "#F9A825"),
            "image", url(req, Json.str(p, "image", "")), "image_name", Json.str(p, "image_name", ""), "due_date", Json.str(p, "due_date", ""),
            "created_at", Json.str(p, "created_at", ""), "created_by", owner, "created_by_name", name(s, owner),
            "total_member", membersOf(s, pid).size(), "members", membersOut(s, req, pid),
            "favorite", s.first("task_favorites", f -> Json.num(f, "project_id", -1) == pid && Json.num(f, "account_id", -1) == me(req)) == null ? 0 : 1,
            "completed_total", completed, "incompleted_total", tasks.size() - completed, "overdue_total", overdue,
            "task_total", tasks.size(), "isSelected", false, "column", null);
    }

    private static List<JsonObject> membersOf(Store s, long projectId) {
        return s.where("task_project_members", m -> Json.num(m, "project_id", -1) == projectId);
    }

    /** Members in the DetailMember shape (also read as MemberDetail). */
    private static JsonArray membersOut(Store s, Req req, long projectId) {
        JsonArray out = new JsonArray();
        for (JsonObject m : membersOf(s, projectId)) {
            long acc = Json.num(m, "account_id", 0);
            JsonObject u = s.user(acc);
            out.add(Json.o("id", Json.num(m, "id", 0), "account_id", acc, "task_id", projectId, "type", Json.str(m, "type", "MEMBER"),
                "u_name", Json.str(u, "name", ""), "u_email", Json.str(u, "email", ""), "u_image", url(req, Json.str(u, "photo", "")),
                "u_nip", Json.str(u, "mem_nip", ""), "background_image", 0, "count_chat", 0,
                "created_at", Json.str(m, "created_at", ""), "created_by", Json.num(m, "created_by", 0)));
        }
        return out;
    }

    static Reply projects(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = me(req);
        long cus = cusId(req.user);
        List<JsonObject> visible = s.where("task_projects", p -> Json.num(p, "cus_id", -1) == cus && canSee(s, p, me));
        JsonArray projectList = new JsonArray();
        JsonArray ownerList = new JsonArray();
        Set<Long> owners = new HashSet<>();
        for (JsonObject p : visible) {
            projectList.add(Json.o("id", Json.num(p, "id", 0), "title", Json.str(p, "title", "")));
            long owner = Json.num(p, "created_by", 0);
            if (owners.add(owner)) ownerList.add(Json.o("id", owner, "name", name(s, owner)));
        }
        boolean favorites = req.num(0, "favorite") == 1;
        JsonObject f = req.obj("filters");
        List<String> ids = f == null ? new ArrayList<>() : Json.strings(Json.array(f, "id"));
        List<String> privacy = f == null ? new ArrayList<>() : Json.strings(Json.array(f, "privacy"));
        List<String> owner = f == null ? new ArrayList<>() : Json.strings(Json.array(f, "owner"));
        String title = f == null ? "" : Json.str(f, "title", "").toLowerCase(Locale.ROOT);
        List<String> only = req.list("ids");
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject p : visible) {
            long pid = Json.num(p, "id", 0);
            if (favorites && s.first("task_favorites", x -> Json.num(x, "project_id", -1) == pid && Json.num(x, "account_id", -1) == me) == null) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(pid))) continue;
            if (!only.isEmpty() && !only.contains(String.valueOf(pid))) continue;
            if (!privacy.isEmpty() && !privacy.contains(Json.str(p, "privacy"))) continue;
            if (!owner.isEmpty() && !owner.contains(Json.str(p, "created_by"))) continue;
            if (!title.isEmpty() && !Json.str(p, "title", "").toLowerCase(Locale.ROOT).contains(title)) continue;
            picked.add(p);
        }
        picked.sort(Comparator.comparing((JsonObject p) -> Json.str(p, "title", "").toLowerCase(Locale.ROOT)));
        int total = picked.size();
        int limit = (int) req.num(0, "limit");
        JsonArray data = new JsonArray();
        for (JsonObject p : Paging.cut(picked, 0, limit)) data.add(projectOut(s, req, p));
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", data, "project_list", projectList,
            "owner_list", ownerList, "totalRecords", total));
    }

    static Reply addProject(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Please fill project name", "title is required");
        String privacy = req.strOr("PUBLIC", "privacy").toUpperCase(Locale.ROOT);
        if (!privacy.equals("PUBLIC") && !privacy.equals("PRIVATE")) return Reply.fail(400, "Bad request", "privacy must be PUBLIC or PRIVATE");
        String at = now(s);
        String words = title.trim().replaceAll("[^A-Za-z ]", "");
        String code = words.isEmpty() ? "PRJ" : (words.length() >= 3 ? words.substring(0, 3) : words).toUpperCase(Locale.ROOT);
        JsonObject p = s.insert("task_projects", Json.o("cus_id", cusId(req.user), "title", title.trim(),
            "description", req.strOr("", "description"), "privacy", privacy, "color", req.strOr("#F9A825", "color"),
            "image", req.strOr("", "image"), "image_name", req.strOr("", "image"), "due_date", req.strOr("", "due_date"),
            "code", code, "created_by", me(req), "created_at", at));
        long pid = Json.num(p, "id", 0);
        s.insert("task_project_members", Json.o("project_id", pid, "account_id", me(req), "type", "ADMIN", "created_at", at, "created_by", me(req)));
        JsonObject template = s.get("task_templates", req.num(0, "task_position_id"));
        List<String> titles = template == null ? List.of("To Do", "In Progress", "Done") : Json.strings(Json.array(template, "columns"));
        int order = 0;
        for (String c : titles) {
            s.insert("task_columns", Json.o("project_id", pid, "title", c, "order", ++order, "auto_complete_task", "N",
                "created_by", me(req), "created_at", at));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Project has been created",
            "message_detail", "Project has been created", "id", pid));
    }

    static Reply editProject(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Please fill project name", "title is required");
        p.addProperty("title", title.trim());
        for (JsonObject t : tasksOf(s, Json.num(p, "id", 0))) stamp(s, t);
        p.addProperty("description", req.strOr("", "description"));
        String privacy = req.strOr(Json.str(p, "privacy"), "privacy").toUpperCase(Locale.ROOT);
        if (privacy.equals("PUBLIC") || privacy.equals("PRIVATE")) p.addProperty("privacy", privacy);
        p.addProperty("due_date", req.strOr("", "due_date"));
        String image = req.str("image");
        if (image != null) {
            JsonObject upload = s.first("task_uploads", u -> image.equals(Json.str(u, "file_name")));
            if (upload != null) {
                p.addProperty("image", Json.str(upload, "path"));
                p.addProperty("image_name", image);
            }
        }
        return ok("Project has been updated");
    }

    static Reply deleteProject(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        for (JsonObject t : tasksOf(s, pid)) deleteTaskTree(s, t);
        for (JsonObject c : columnsOf(s, pid)) s.delete("task_columns", Json.num(c, "id", 0));
        for (JsonObject m : membersOf(s, pid)) s.delete("task_project_members", Json.num(m, "id", 0));
        for (JsonObject f : s.where("task_favorites", f -> Json.num(f, "project_id", -1) == pid)) s.all("task_favorites").remove(f);
        s.delete("task_projects", pid);
        return ok("Project has been deleted");
    }

    static Reply favorite(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonObject f = s.first("task_favorites", x -> Json.num(x, "project_id", -1) == pid && Json.num(x, "account_id", -1) == me(req));
        if (f == null) {
            s.insert("task_favorites", Json.o("project_id", pid, "account_id", me(req)));
            return ok("Project has been added to favorites");
        }
        s.all("task_favorites").remove(f);
        return ok("Project has been removed from favorites");
    }

    static Reply templates(Store s) {
        JsonArray data = new JsonArray();
        for (JsonObject t : s.list("task_templates")) {
            data.add(Json.o("id", Json.num(t, "id", 0), "position", Json.str(t, "position", ""), "UpdatedAt", Json.str(t, "updated_at", "")));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "data", data));
    }

    // ---- board ----

    /** Whether a task passes the board's filters (ProjectDetailFilter). */
    private static boolean matches(Store s, Req req, JsonObject t, JsonObject f) {
        if (f == null) return true;
        String title = Json.str(f, "title", "");
        if (!title.isEmpty() && !Json.str(t, "title", "").toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) return false;
        // assignee and collaborators are either/or: "My Task" sends the user as both
        long assignee = Json.num(f, "assignee", 0);
        List<String> collaborators = Json.strings(Json.array(f, "collaborators"));
        boolean mine = assignee != 0 && Json.num(t, "assignee", 0) == assignee;
        for (String c : collaborators) mine |= collaboratorIds(t).contains(Long.parseLong(c));
        if ((assignee != 0 || !collaborators.isEmpty()) && !mine) return false;
        String complete = Json.str(f, "complete", "");
        if (complete.equals("Y") != done(t) && !complete.isEmpty()) return false;
        long priority = Json.num(f, "priority", 0);
        if (priority != 0 && Json.num(t, "priority", 0) != priority) return false;
        if (!inRange(Json.array(f, "due_date"), due(t))) return false;
        if (!inRange(Json.array(f, "created_at"), Times.date(Json.str(t, "created_at")))) return false;
        if (!inRange(Json.array(f, "complete_date"), done(t) ? Times.date(Json.str(t, "complete_date")) : null)) return false;
        List<String> tags = Json.strings(Json.array(f, "tags"));
        if (!tags.isEmpty()) {
            boolean any = false;
            for (JsonElement e : Json.array(t, "tags")) any |= tags.contains(Json.str(e.getAsJsonObject(), "id"));
            if (!any) return false;
        }
        String type = Json.str(f, "is_type", "").toUpperCase(Locale.ROOT);
        if (type.equals("OVERDUE") && !overdue(s, req, t)) return false;
        if (type.equals("UNTRACKED") && due(t) != null) return false;
        return true;
    }

    /** A [from, to] range (yyyy-MM-dd; an empty or missing end is open) holds the day; no range holds all. */
    private static boolean inRange(JsonArray range, LocalDate day) {
        List<String> r = Json.strings(range);
        LocalDate from = r.size() > 0 ? Times.date(r.get(0)) : null;
        LocalDate to = r.size() > 1 ? Times.date(r.get(1)) : null;
        if (from == null && to == null) return true;
        if (day == null) return false;
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
    }

    private static List<JsonObject> sortTasks(List<JsonObject> tasks, String orderBy, String sortOrder) {
        String field = orderBy == null || orderBy.isEmpty() ? "order" : orderBy;
        Map<String, String> names = new LinkedHashMap<>();
        names.put("title", "title");
        names.put("assignee", "assignee");
        names.put("due_date", "due_date");
        names.put("created_at", "created_at");
        names.put("complete_date", "complete_date");
        names.put("priority", "priority");
        names.put("status", "complete");
        names.put("collaborator", "collaborators");
        String key = names.getOrDefault(field, "order");
        boolean desc = "DESC".equalsIgnoreCase(sortOrder);
        Comparator<JsonObject> c;
        if (key.equals("collaborators")) {
            c = Comparator.comparingInt(t -> Json.array(t, "collaborators").size());
        } else {
            c = (a, b) -> Paging.compare(Json.str(a, key), Json.str(b, key));
        }
        List<JsonObject> out = new ArrayList<>(tasks);
        out.sort(desc ? c.reversed() : c);
        return out;
    }

    static Reply projectDetail(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        int limit = (int) req.num(10, "limit");
        JsonObject filters = req.obj("filters");
        JsonArray columns = new JsonArray();
        for (JsonObject c : columnsOf(s, pid)) {
            long cid = Json.num(c, "id", 0);
            List<JsonObject> inColumn = s.where("tasks", t -> Json.num(t, "column_id", -1) == cid && Json.num(t, "parent_id", 0) == 0
                && matches(s, req, t, filters));
            List<JsonObject> sorted = sortTasks(inColumn, req.str("order_by"), req.str("sort_order"));
            JsonArray acts = new JsonArray();
            for (JsonObject t : Paging.cut(sorted, 0, limit)) acts.add(activityOut(s, req, t, false));
            columns.add(Json.o("id", cid, "task_id", pid, "title", Json.str(c, "title", ""), "order", Json.num(c, "order", 0),
                "auto_complete_task", Json.str(c, "auto_complete_task", "N"), "created_at", Json.str(c, "created_at", ""),
                "created_by", Json.num(c, "created_by", 0), "updated_at", Json.str(c, "updated_at", ""), "updated_by", Json.num(c, "updated_by", 0),
                "total_activity", sorted.size(), "activity", acts, "isSelected", false));
        }
        JsonObject data = projectOut(s, req, p);
        data.add("column", columns);
        List<JsonObject> all = s.where("tasks", t -> Json.num(t, "project_id", -1) == pid && Json.num(t, "parent_id", 0) == 0);
        long complete = all.stream().filter(TaskRoutes::done).count();
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "data", data,
            "total_all", all.size(), "total_complete", complete, "total_incomplete", all.size() - complete,
            "total_overdue", all.stream().filter(t -> overdue(s, req, t)).count(),
            "user_name", Json.str(req.user, "name", ""), "user_image", url(req, Json.str(req.user, "photo", "")), "user_background", ""));
    }

    static Reply moreActivities(Store s, Req req) {
        JsonObject c = column(s, req.num(0, "column_id"));
        if (c == null) return Reply.fail(404, "Column not found", "No column " + req.str("column_id"));
        visibleProject(s, req, Json.num(c, "project_id", 0));
        long cid = Json.num(c, "id", 0);
        List<String> shown = req.list("activities_id");
        JsonObject filters = req.obj("filters");
        List<JsonObject> rest = s.where("tasks", t -> Json.num(t, "column_id", -1) == cid && Json.num(t, "parent_id", 0) == 0
            && !shown.contains(Json.str(t, "id")) && matches(s, req, t, filters));
        JsonArray data = new JsonArray();
        for (JsonObject t : Paging.cut(sortTasks(rest, null, null), 0, (int) req.num(10, "limit"))) data.add(activityOut(s, req, t, true));
        return Reply.ok("Success", data);
    }

    static Reply addColumn(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Column name can not be empty", "title is required");
        long pid = Json.num(p, "id", 0);
        long order = columnsOf(s, pid).stream().mapToLong(c -> Json.num(c, "order", 0)).max().orElse(0) + 1;
        JsonObject c = s.insert("task_columns", Json.o("project_id", pid, "title", title.trim(), "order", order, "auto_complete_task", "N",
            "created_by", me(req), "created_at", now(s)));
        return Reply.json(200, Json.o("response_code", 200, "message", "Column has been created", "message_detail", "Column has been created",
            "id", Json.num(c, "id", 0)));
    }

    private static JsonObject projectColumn(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        JsonObject c = column(s, req.num(0, "column_id"));
        if (c == null || Json.num(c, "project_id", -1) != Json.num(p, "id", 0)) throw stop(404, "Column not found", "No such column in this project");
        return c;
    }

    static Reply editColumn(Store s, Req req) {
        JsonObject c = projectColumn(s, req);
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Column name can not be empty", "title is required");
        c.addProperty("title", title.trim());
        for (JsonObject t : s.where("tasks", x -> Json.num(x, "column_id", -1) == Json.num(c, "id", 0))) stamp(s, t);
        c.addProperty("updated_at", now(s));
        c.addProperty("updated_by", me(req));
        return ok("Column has been updated");
    }

    static Reply deleteColumn(Store s, Req req) {
        JsonObject c = projectColumn(s, req);
        long cid = Json.num(c, "id", 0);
        long pid = Json.num(c, "project_id", 0);
        if (columnsOf(s, pid).size() <= 1) return Reply.fail(400, "A project needs at least one column", "The last column can not be deleted");
        for (JsonObject t : s.where("tasks", t -> Json.num(t, "column_id", -1) == cid)) deleteTaskTree(s, t);
        s.delete("task_columns", cid);
        return ok("Column has been deleted");
    }

    static Reply moveColumn(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        for (JsonElement e : Json.array(req.params, "columns")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject c = column(s, Json.num(m, "id", 0));
            if (c != null && Json.num(c, "project_id", -1) == pid) c.addProperty("order", Json.num(m, "order", 0));
        }
        return ok("Columns have been moved");
    }

    // ---- tasks ----

    static Reply addActivity(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        JsonObject p = memberProject(s, req, req.num(0, "project_id"));
        long pid = Json.num(p, "id", 0);
        long parent = req.num(0, "parent_id");
        long cid = req.num(0, "column_id");
        JsonObject c = column(s, cid);
        if (parent != 0) {
            JsonObject up = task(s, req, parent);
            cid = Json.num(up, "column_id", 0);
            c = column(s, cid);
        }
        if (c == null || Json.num(c, "project_id", -1) != pid) return Reply.fail(404, "Column not found", "No such column in this project");
        final long finalCid = cid;
        long order = s.where("tasks", x -> Json.num(x, "column_id", -1) == finalCid && Json.num(x, "parent_id", 0) == parent).size() + 1;
        JsonObject t = s.insert("tasks", Json.o("cus_id", cusId(req.user), "project_id", pid, "column_id", cid, "parent_id", parent,
            "code", nextCode(s, p), "title", "", "description", "", "priority", 0, "assignee", 0,
            "start_date", NO_DATE, "due_date", NO_DATE, "complete", "N", "complete_date", "", "order", order,
            "collaborators", new JsonArray(), "tags", new JsonArray(), "histories", new JsonArray(),
            "created_by", me(req), "created_at", now(s)));
        stamp(s, t);
        history(s, t, me(req), "created this task", "");
        return taskReply("Task has been created", t, firebaseTask(s, req, t, "NEW"));
    }

    static Reply editActivity(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Text can not be empty", "title is required");
        if (!title.trim().equals(Json.str(t, "title", ""))) {
            if (!Json.str(t, "title", "").isEmpty()) history(s, t, me(req), "changed the title", Json.str(t, "title", ""));
            t.addProperty("title", title.trim());
        }
        long assignee = req.num(0, "assignee");
        if (assignee != Json.num(t, "assignee", 0)) {
            if (assignee != 0 && membership(s, Json.num(t, "project_id", 0), assignee) == null) {
                return Reply.fail(400, "Assignee is not a project member", "Add the member to the project first");
            }
            history(s, t, me(req), assignee == 0 ? "removed the assignee" : "assigned this task to " + name(s, assignee), name(s, Json.num(t, "assignee", 0)));
            t.addProperty("assignee", assignee);
        }
        long priority = req.num(Json.num(t, "priority", 0), "priority");
        if (priority != Json.num(t, "priority", 0)) {
            history(s, t, me(req), "set the priority to " + priorityName(priority), priorityName(Json.num(t, "priority", 0)));
            t.addProperty("priority", priority);
        }
        String description = req.strOr("", "description");
        if (!description.equals(Json.str(t, "description", ""))) {
            history(s, t, me(req), "changed the description", Json.str(t, "description", ""));
            t.addProperty("description", description);
        }
        String start = req.strOr(NO_DATE, "start_date");
        String due = req.strOr(NO_DATE, "due_date");
        if (start.startsWith("0001")) start = NO_DATE;
        if (due.startsWith("0001")) due = NO_DATE;
        if (!start.equals(Json.str(t, "start_date", NO_DATE)) || !due.equals(Json.str(t, "due_date", NO_DATE))) {
            history(s, t, me(req), "changed the dates", Json.str(t, "due_date", ""));
            t.addProperty("start_date", start);
            t.addProperty("due_date", due);
        }
        return taskReply("Task has been updated", t, firebaseTask(s, req, t, "CHANGE_DATA"));
    }

    private static void setComplete(Store s, Req req, JsonObject t, boolean complete) {
        t.addProperty("complete", complete ? "Y" : "N");
        t.addProperty("complete_date", complete ? now(s) : "");
        t.addProperty("complete_by", complete ? me(req) : 0);
        history(s, t, me(req), complete ? "completed this task" : "marked this task incomplete", "");
    }

    static Reply completeActivity(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        boolean complete = "Y".equalsIgnoreCase(req.strOr("N", "complete"));
        if (complete != done(t)) setComplete(s, req, t, complete);
        return taskReply(complete ? "Task has been completed" : "Task has been marked incomplete", t, firebaseTask(s, req, t, "CHANGE_DATA"));
    }

    static Reply moveActivity(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        long pid = Json.num(t, "project_id", 0);
        JsonObject c = column(s, req.num(0, "column_id"));
        if (c == null || Json.num(c, "project_id", -1) != pid) return Reply.fail(404, "Column not found", "No such column in this project");
        if (Json.num(c, "id", 0) != Json.num(t, "column_id", 0)) {
            history(s, t, me(req), "moved this task to " + Json.str(c, "title", ""), Json.str(column(s, Json.num(t, "column_id", 0)), "title", ""));
            moveTree(s, t, pid, Json.num(c, "id", 0));
            if ("Y".equals(Json.str(c, "auto_complete_task")) && !done(t)) setComplete(s, req, t, true);
        }
        JsonArray activities = Json.array(req.params, "activities");
        for (JsonElement e : activities) {
            JsonObject m = e.getAsJsonObject();
            JsonObject x = s.get("tasks", Json.num(m, "id", 0));
            if (x != null && Json.num(x, "project_id", -1) == pid) x.addProperty("order", Json.num(m, "order", 0));
        }
        JsonObject firebase = Json.o("type", "MOVEMENT", "id", Json.str(t, "id"), "column_id", Json.str(c, "id"), "activities", activities);
        return Reply.json(200, Json.o("response_code", 200, "message", "Task has been moved", "message_detail", "Task has been moved",
            "firebase_data", firebase, "id", Json.num(t, "id", 0)));
    }

    static Reply moveSubActivity(Store s, Req req) {
        JsonObject parent = memberTask(s, req, req.num(0, "parent_id"));
        long order = 0;
        for (JsonElement e : Json.array(req.params, "activities")) {
            JsonObject x = s.get("tasks", Json.num(e.getAsJsonObject(), "id", 0));
            if (x != null && Json.num(x, "parent_id", 0) == Json.num(parent, "id", -1)) x.addProperty("order", ++order);
        }
        return ok("Subtasks have been moved");
    }

    private static void deleteTaskTree(Store s, JsonObject t) {
        long tid = Json.num(t, "id", 0);
        for (JsonObject c : childrenOf(s, tid)) deleteTaskTree(s, c);
        for (JsonObject c : commentsOf(s, tid)) s.delete("task_comments", Json.num(c, "id", 0));
        for (JsonObject f : filesOf(s, tid)) s.delete("task_files", Json.num(f, "id", 0));
        s.delete("tasks", tid);
    }

    static Reply deleteActivity(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        JsonObject firebase = Json.o("type", "DELETE", "id", Json.str(t, "id"), "column_id", Json.str(t, "column_id"),
            "project_id", Json.str(t, "project_id"));
        deleteTaskTree(s, t);
        return Reply.json(200, Json.o("response_code", 200, "message", "Task has been deleted", "message_detail", "Task has been deleted",
            "firebase_data", firebase, "id", req.num(0, "activity_id"), "code", ""));
    }

    static Reply activityDetail(Store s, Req req) {
        JsonObject t = task(s, req, req.num(0, "activity_id"));
        visibleProject(s, req, Json.num(t, "project_id", 0));
        JsonArray columns = new JsonArray();
        for (JsonObject c : columnsOf(s, Json.num(t, "project_id", 0))) {
            long cid = Json.num(c, "id", 0);
            columns.add(Json.o("id", cid, "task_id", Json.num(t, "project_id", 0), "title", Json.str(c, "title", ""),
                "order", Json.num(c, "order", 0), "auto_complete_task", Json.str(c, "auto_complete_task", "N"),
                "created_at", Json.str(c, "created_at", ""), "created_by", Json.num(c, "created_by", 0), "updated_at", "", "updated_by", 0,
                "total_activity", s.where("tasks", x -> Json.num(x, "column_id", -1) == cid).size(), "activity", new JsonArray(),
                "isSelected", cid == Json.num(t, "column_id", 0)));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "",
            "data", activityOut(s, req, t, true), "columns", columns, "task_id", Json.num(t, "project_id", 0)));
    }

    /** Starts, pauses or resumes time tracking; the duration counts the running stretches. */
    static Reply startActivity(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        String status = req.strOr("ON", "current_status").toUpperCase(Locale.ROOT);
        String at = now(s);
        String startedAt = req.strOr(at, "started_at");
        boolean future = false;
        java.time.LocalDateTime start = Times.dateTime(startedAt);
        // kept and answered in the form the app reads (it sends "yyyy-MM-dd HH:mm:ss")
        if (start != null) startedAt = start.format(ISO);
        if (start != null && start.isAfter(s.now(null).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().plusMinutes(1))) future = true;
        if (future) {
            return Reply.json(200, Json.o("response_code", 400, "message", "The start can not be in the future",
                "message_detail", "The start can not be in the future", "date_future", true, "id", Json.num(t, "id", 0)));
        }
        long seconds = parseDuration(Json.str(t, "duration", "0:00:00"));
        if (status.equals("ON")) {
            t.addProperty("started_at", startedAt);
            t.addProperty("resumed_at", startedAt);
            seconds = 0;
        } else if (status.equals("PAUSE")) {
            java.time.LocalDateTime resumed = Times.dateTime(Json.str(t, "resumed_at", Json.str(t, "started_at", "")));
            java.time.LocalDateTime nowUtc = s.now(null).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            if (resumed != null && "ON|PLAY".contains(Json.str(t, "current_status", "ON"))) {
                seconds += Math.max(0, java.time.Duration.between(resumed, nowUtc).getSeconds());
            }
            t.addProperty("paused_at", at);
        } else if (status.equals("PLAY")) {
            t.addProperty("resumed_at", at);
        }
        t.addProperty("duration", formatDuration(seconds));
        t.addProperty("current_status", status);
        history(s, t, me(req), status.equals("PAUSE") ? "paused the timer" : status.equals("PLAY") ? "resumed the timer" : "started the timer", "");
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "date_future", false,
            "id", Json.num(t, "id", 0)));
    }

    private static long parseDuration(String d) {
        try {
            String[] p = d.split(":");
            return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String formatDuration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Adds the account as a collaborator, or removes it when it already is one. */
    static Reply collaborator(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "id"));
        long account = req.num(0, "account_id");
        if (membership(s, Json.num(t, "project_id", 0), account) == null) return Reply.fail(400, "Not a project member", "Add the member to the project first");
        JsonArray c = arr(t, "collaborators");
        if (collaboratorIds(t).contains(account)) {
            removeCollaborator(t, account);
            history(s, t, me(req), "removed " + name(s, account) + " from the collaborators", "");
        } else {
            c.add(Json.o("account_id", account, "created_by", me(req), "created_at", now(s)));
            history(s, t, me(req), "added " + name(s, account) + " as a collaborator", "");
        }
        return taskReply("Collaborators have been updated", t, firebaseTask(s, req, t, "CHANGE_DATA"));
    }

    private static void removeCollaborator(JsonObject t, long account) {
        JsonArray c = arr(t, "collaborators");
        for (int i = c.size() - 1; i >= 0; i--) {
            if (c.get(i).isJsonObject() && Json.num(c.get(i).getAsJsonObject(), "account_id", -1) == account) c.remove(i);
        }
    }

    /** Sets the task's tags to the given list; new names join the project's suggestions. */
    static Reply tags(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        long pid = Json.num(t, "project_id", 0);
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : Json.array(req.params, "tags")) {
            JsonObject g = e.getAsJsonObject();
            String tag = Json.str(g, "tag", "").trim();
            if (tag.isEmpty() || !seen.add(tag.toLowerCase(Locale.ROOT))) continue;
            JsonObject known = s.first("task_tags", x -> Json.num(x, "project_id", -1) == pid && tag.equalsIgnoreCase(Json.str(x, "tag")));
            if (known == null) {
                known = s.insert("task_tags", Json.o("project_id", pid, "tag", tag, "color", Json.str(g, "color", "#1E88E5"),
                    "created_by", me(req), "created_at", now(s)));
            }
            out.add(Json.o("id", Json.num(known, "id", 0), "tag", Json.str(known, "tag"), "color", Json.str(known, "color"),
                "created_by", Json.num(known, "created_by", 0), "created_at", Json.str(known, "created_at", "")));
        }
        t.add("tags", out);
        history(s, t, me(req), "changed the tags", "");
        return taskReply("Tags have been updated", t, firebaseTask(s, req, t, "CHANGE_DATA"));
    }

    static Reply suggestionTags(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonObject f = req.obj("filters");
        String q = f == null ? "" : Json.str(f, "tag", "").toLowerCase(Locale.ROOT);
        JsonArray data = new JsonArray();
        for (JsonObject g : s.where("task_tags", x -> Json.num(x, "project_id", -1) == pid)) {
            if (!Json.str(g, "tag", "").toLowerCase(Locale.ROOT).contains(q)) continue;
            data.add(Json.o("id", Json.num(g, "id", 0), "tag", Json.str(g, "tag"), "color", Json.str(g, "color"),
                "created_by", Json.num(g, "created_by", 0), "created_at", Json.str(g, "created_at", ""), "task_id", pid));
        }
        return Reply.ok("Success", data);
    }

    // ---- comments and files ----

    private static JsonArray expressionsOut(Store s, JsonObject c) {
        JsonArray out = new JsonArray();
        for (String a : Json.strings(Json.array(c, "expressions"))) {
            long acc = Long.parseLong(a);
            out.add(Json.o("created_by", acc, "expression", "LIKE", "u_name", name(s, acc)));
        }
        return out;
    }

    static Reply comments(Store s, Req req) {
        JsonObject t = task(s, req, req.num(0, "activity_id"));
        visibleProject(s, req, Json.num(t, "project_id", 0));
        long tid = Json.num(t, "id", 0);
        JsonArray data = new JsonArray();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : commentsOf(s, tid)) {
            long by = Json.num(c, "created_by", 0);
            data.add(Json.o("id", Json.num(c, "id", 0), "activity_id", tid, "message", Json.str(c, "message", ""), "parent_id", 0,
                "created_by", by, "created_at", Json.str(c, "created_at", ""), "updated_at", Json.str(c, "created_at", ""), "updated_by", by,
                "u_name", name(s, by), "u_image", photo(s, req, by), "expressions", expressionsOut(s, c)));
            all.add(Json.o("id", Json.num(c, "id", 0), "activity_id", tid, "message", Json.str(c, "message", ""), "type", "MESSAGE",
                "url", "", "file_name", "", "file_type", "", "file_url", "", "mime_type", "", "created_by", by,
                "created_at", Json.str(c, "created_at", ""), "u_name", name(s, by), "u_image", photo(s, req, by),
                "expressions", expressionsOut(s, c)));
        }
        for (JsonObject f : filesOf(s, tid)) {
            long by = Json.num(f, "created_by", 0);
            String u = url(req, Json.str(f, "path", ""));
            String mime = Json.str(f, "mime_type", "application/octet-stream");
            all.add(Json.o("id", Json.num(f, "id", 0), "activity_id", tid, "message", "", "type", mime.startsWith("image/") ? "IMAGE" : "FILE",
                "url", u, "file_name", Json.str(f, "file_name", ""), "file_type", mime, "file_url", u, "mime_type", mime, "created_by", by,
                "created_at", Json.str(f, "created_at", ""), "u_name", name(s, by), "u_image", photo(s, req, by), "expressions", new JsonArray()));
        }
        all.sort(Comparator.comparing((JsonObject o) -> Json.str(o, "created_at", "")));
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", data, "data_with_files", Json.arr(all)));
    }

    static Reply addComment(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        String message = req.str("message");
        if (message == null || message.replaceAll("<[^>]*>", "").trim().isEmpty()) return Reply.fail(400, "Comment can't be empty", "message is required");
        JsonObject c = s.insert("task_comments", Json.o("activity_id", Json.num(t, "id", 0), "message", message,
            "expressions", new JsonArray(), "created_by", me(req), "created_at", now(s)));
        return Reply.json(200, Json.o("response_code", 200, "message", "Comment has been sent", "message_detail", "Comment has been sent",
            "id", Json.num(c, "id", 0), "firebase_data", firebaseTask(s, req, t, "CHANGE_DATA")));
    }

    private static JsonObject comment(Store s, Req req) {
        JsonObject c = s.get("task_comments", req.num(0, "comment_id"));
        if (c == null) throw stop(404, "Comment not found", "No comment " + req.str("comment_id"));
        memberTask(s, req, Json.num(c, "activity_id", 0));
        return c;
    }

    static Reply likeComment(Store s, Req req) {
        JsonObject c = comment(s, req);
        JsonArray likes = arr(c, "expressions");
        if (Json.contains(likes, me(req))) likes.remove(Json.el(me(req)));
        else likes.add(me(req));
        return ok("Success");
    }

    static Reply deleteComment(Store s, Req req) {
        JsonObject c = comment(s, req);
        if (Json.num(c, "created_by", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the writer can delete a comment");
        s.delete("task_comments", Json.num(c, "id", 0));
        return ok("Comment has been deleted");
    }

    private static String keep(Store s, Req req, Req.FilePart f, String folder) {
        String name = f.filename == null || f.filename.isEmpty() ? "file" : f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = Router.DOCS + cusId(req.user) + "/task/" + folder + "/" + s.nextId("task_upload_seq") + "-" + name;
        s.putFile(path, f.bytes, f.contentType == null ? "application/octet-stream" : f.contentType);
        return path;
    }

    private static Req.FilePart upload(Req req) {
        Req.FilePart f = req.file("fileKey");
        if (f == null && !req.files.isEmpty()) f = req.files.get(0);
        if (f == null || f.bytes.length == 0) throw stop(400, "Bad request", "fileKey is required");
        if (f.bytes.length > MAX_UPLOAD) throw stop(413, "Maksimum file upload is 5 MB", "Maksimum file upload is 5 MB");
        return f;
    }

    static Reply uploadActivityFile(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        Req.FilePart f = upload(req);
        String path = keep(s, req, f, "activity/" + Json.num(t, "id", 0));
        JsonObject rec = s.insert("task_files", Json.o("activity_id", Json.num(t, "id", 0), "path", path,
            "file_name", f.filename == null ? "file" : f.filename, "mime_type", f.contentType, "created_by", me(req), "created_at", now(s)));
        history(s, t, me(req), "attached " + Json.str(rec, "file_name"), "");
        return Reply.json(200, Json.o("response_code", 200, "message", "File has been uploaded", "message_detail", "File has been uploaded",
            "file_name", Json.str(rec, "file_name"), "firebase_data", firebaseTask(s, req, t, "CHANGE_DATA")));
    }

    static Reply deleteActivityFile(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        JsonObject f = s.get("task_files", req.num(0, "file_id"));
        if (f == null || Json.num(f, "activity_id", -1) != Json.num(t, "id", 0)) return Reply.fail(404, "File not found", "No such file on this task");
        s.delete("task_files", Json.num(f, "id", 0));
        history(s, t, me(req), "removed " + Json.str(f, "file_name"), "");
        return ok("File has been deleted");
    }

    // ---- project cover ----

    static Reply uploadCover(Store s, Req req, boolean replace) {
        Req.FilePart f = upload(req);
        if (f.contentType != null && !f.contentType.startsWith("image/") && !f.contentType.startsWith("application/octet")) {
            return Reply.fail(400, "Only images can be a cover", "The cover must be an image");
        }
        JsonObject p = replace ? adminProject(s, req, req.num(0, "id")) : null;
        String path = keep(s, req, f, "cover");
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        s.insert("task_uploads", Json.o("file_name", fileName, "path", path, "account_id", me(req)));
        if (p != null) {
            p.addProperty("image", path);
            p.addProperty("image_name", fileName);
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Image has been uploaded", "file_name", fileName));
    }

    static Reply deleteCover(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        p.addProperty("image", "");
        p.addProperty("image_name", "");
        return ok("Image has been removed");
    }

    // ---- copies and moves ----

    private static JsonObject copyTask(Store s, Req req, JsonObject t, long projectId, long columnId, long parentId, String titleSuffix) {
        JsonObject p = s.get("task_projects", projectId);
        JsonObject copy = Json.copy(t);
        copy.remove("id");
        copy.addProperty("project_id", projectId);
        copy.addProperty("column_id", columnId);
        copy.addProperty("parent_id", parentId);
        copy.addProperty("code", nextCode(s, p));
        copy.addProperty("title", Json.str(t, "title", "") + titleSuffix);
        copy.addProperty("complete", "N");
        copy.addProperty("complete_date", "");
        copy.add("histories", new JsonArray());
        copy.addProperty("created_by", me(req));
        copy.addProperty("created_at", now(s));
        copy.addProperty("order", s.where("tasks", x -> Json.num(x, "column_id", -1) == columnId && Json.num(x, "parent_id", 0) == parentId).size() + 1);
        if (projectId != Json.num(t, "project_id", 0)) {
            copy.add("tags", new JsonArray());
            JsonArray keep = new JsonArray();
            for (JsonElement e : Json.array(t, "collaborators")) {
                if (e.isJsonObject() && membership(s, projectId, Json.num(e.getAsJsonObject(), "account_id", 0)) != null) keep.add(e.deepCopy());
            }
            copy.add("collaborators", keep);
            if (membership(s, projectId, Json.num(t, "assignee", 0)) == null) copy.addProperty("assignee", 0);
        }
        s.insert("tasks", copy);
        stamp(s, copy);
        history(s, copy, me(req), "created this task as a copy of " + Json.str(t, "code", ""), "");
        for (JsonObject child : childrenOf(s, Json.num(t, "id", 0))) copyTask(s, req, child, projectId, columnId, Json.num(copy, "id", 0), "");
        return copy;
    }

    static Reply duplicate(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "id"));
        JsonObject copy = copyTask(s, req, t, Json.num(t, "project_id", 0), Json.num(t, "column_id", 0), Json.num(t, "parent_id", 0), "");
        JsonObject firebase = Json.o("new", firebaseTask(s, req, copy, "NEW"), "change_data", firebaseTask(s, req, copy, "CHANGE_DATA"));
        return Reply.json(200, Json.o("response_code", 200, "message", "Task has been duplicated", "message_detail", "Task has been duplicated",
            "id", Json.num(copy, "id", 0), "firebase_data", firebase));
    }

    static Reply projectColumns(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        JsonArray data = new JsonArray();
        for (JsonObject c : columnsOf(s, Json.num(p, "id", 0))) {
            data.add(Json.o("id", Json.num(c, "id", 0), "task_id", Json.num(p, "id", 0), "title", Json.str(c, "title", ""),
                "order", Json.num(c, "order", 0), "auto_complete_task", Json.str(c, "auto_complete_task", "N"),
                "created_at", Json.str(c, "created_at", ""), "created_by", Json.num(c, "created_by", 0), "updated_at", "", "updated_by", 0));
        }
        return Reply.ok("Success", data);
    }

    /** Moves a task (and its subtasks) to the first column of another project the caller belongs to. */
    static Reply moveToProject(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        JsonObject target = memberProject(s, req, req.num(0, "id"));
        long pid = Json.num(target, "id", 0);
        if (pid == Json.num(t, "project_id", 0)) return ok("Task is already in this project");
        List<JsonObject> cols = columnsOf(s, pid);
        if (cols.isEmpty()) return Reply.fail(400, "The project has no column", "Add a column first");
        long cid = Json.num(cols.get(0), "id", 0);
        history(s, t, me(req), "moved this task to " + Json.str(target, "title", ""), req.strOr("", "project_name"));
        moveTree(s, t, pid, cid);
        if (membership(s, pid, Json.num(t, "assignee", 0)) == null) t.addProperty("assignee", 0);
        t.add("tags", new JsonArray());
        return ok("Task has been moved");
    }

    private static void moveTree(Store s, JsonObject t, long projectId, long columnId) {
        t.addProperty("project_id", projectId);
        t.addProperty("column_id", columnId);
        stamp(s, t);
        for (JsonObject c : childrenOf(s, Json.num(t, "id", 0))) moveTree(s, c, projectId, columnId);
    }

    static Reply copyToProject(Store s, Req req) {
        JsonObject t = memberTask(s, req, req.num(0, "activity_id"));
        JsonObject target = memberProject(s, req, req.num(0, "id"));
        JsonObject c = column(s, req.num(0, "column_id"));
        if (c == null || Json.num(c, "project_id", -1) != Json.num(target, "id", 0)) return Reply.fail(404, "Column not found", "No such column in that project");
        JsonObject copy = copyTask(s, req, t, Json.num(target, "id", 0), Json.num(c, "id", 0), 0, "");
        return Reply.json(200, Json.o("response_code", 200, "message", "Task has been copied", "message_detail", "Task has been copied",
            "id", Json.num(copy, "id", 0)));
    }

    // ---- members ----

    static Reply members(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonArray ids = new JsonArray();
        for (JsonObject m : membersOf(s, pid)) ids.add(Json.num(m, "account_id", 0));
        Set<Long> assignees = new HashSet<>();
        for (JsonObject t : tasksOf(s, pid)) if (Json.num(t, "assignee", 0) != 0) assignees.add(Json.num(t, "assignee", 0));
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "member_detail", membersOut(s, req, pid),
            "members", ids, "assignees", Json.arr(assignees)));
    }

    static Reply addMember(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        long account = req.num(0, "account_id");
        JsonObject u = s.user(account);
        if (u == null || Json.num(u, "cus_id", -1) != cusId(req.user) || !Json.bool(u, "active", true)) {
            return Reply.fail(400, "Employee not found", "No active employee " + account + " in your company");
        }
        if (membership(s, pid, account) != null) return Reply.fail(400, "Already a member", name(s, account) + " is already a member");
        s.insert("task_project_members", Json.o("project_id", pid, "account_id", account, "type", "MEMBER", "created_at", now(s), "created_by", me(req)));
        return ok("Member has been added");
    }

    static Reply editMember(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonObject m = membership(s, pid, req.num(0, "account_id"));
        if (m == null) return Reply.fail(404, "Member not found", "Not a member of this project");
        String type = req.strOr("MEMBER", "type_member").toUpperCase(Locale.ROOT);
        if (!type.equals("ADMIN") && !type.equals("MEMBER")) return Reply.fail(400, "Bad request", "type_member must be ADMIN or MEMBER");
        if (type.equals("MEMBER") && "ADMIN".equals(Json.str(m, "type")) && admins(s, pid) <= 1) {
            return Reply.fail(400, "A project needs an admin", "The last admin can not be dismissed");
        }
        m.addProperty("type", type);
        return ok(type.equals("ADMIN") ? "Member is now a project admin" : "Member is no longer a project admin");
    }

    private static long admins(Store s, long pid) {
        return membersOf(s, pid).stream().filter(x -> "ADMIN".equals(Json.str(x, "type"))).count();
    }

    static Reply deleteMember(Store s, Req req) {
        JsonObject p = adminProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        long account = req.num(0, "account_id");
        JsonObject m = membership(s, pid, account);
        if (m == null) return Reply.fail(404, "Member not found", "Not a member of this project");
        if ("ADMIN".equals(Json.str(m, "type")) && admins(s, pid) <= 1) return Reply.fail(400, "A project needs an admin", "The last admin can not be removed");
        s.delete("task_project_members", Json.num(m, "id", 0));
        for (JsonObject t : tasksOf(s, pid)) {
            if (Json.num(t, "assignee", 0) == account) t.addProperty("assignee", 0);
            removeCollaborator(t, account);
        }
        return ok("Member has been removed");
    }

    // ---- summaries ----

    static Reply completeMessage(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        LocalDate today = s.today(req.user);
        long me = me(req);
        List<JsonObject> tasks = tasksOf(s, pid);
        long created = tasks.stream().filter(t -> today.equals(Times.date(Json.str(t, "created_at")))).count();
        long self = tasks.stream().filter(t -> done(t) && today.equals(Times.date(Json.str(t, "complete_date"))) && Json.num(t, "complete_by", 0) == me).count();
        long other = tasks.stream().filter(t -> done(t) && today.equals(Times.date(Json.str(t, "complete_date"))) && Json.num(t, "complete_by", 0) != me).count();
        String lastSelf = tasks.stream().filter(t -> done(t) && Json.num(t, "complete_by", 0) == me).map(t -> Json.str(t, "complete_date", ""))
            .max(String::compareTo).orElse("");
        String lastOther = tasks.stream().filter(t -> done(t) && Json.num(t, "complete_by", 0) != me).map(t -> Json.str(t, "complete_date", ""))
            .max(String::compareTo).orElse("");
        String selfMessage = self > 0 ? "You have completed " + self + (self == 1 ? " task" : " tasks") + " today" : "";
        String otherMessage = other > 0 ? "Your team has completed " + other + (other == 1 ? " task" : " tasks") + " today"
            : lastOther.isEmpty() ? "" : "The team last completed a task on ";
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", Json.o(
            "created_task_today", created, "self_complete_today", self, "other_complete_today", other,
            "self_message", selfMessage, "other_message", otherMessage,
            "self_complete_date", lastSelf.isEmpty() ? "" : lastSelf.substring(0, 10),
            "other_complete_date", lastOther.isEmpty() ? "" : lastOther.substring(0, 10))));
    }

    /** The counts of the three tabs of the task summary: the caller's incomplete tasks by due date. */
    static Reply dueSoonSummary(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = me(req);
        long project = req.num(0, "id");
        LocalDate today = s.today(req.user);
        LocalDate soon = today.plusDays(Json.num(s.settings(), "due_soon_days", 7));
        int dueSoon = 0;
        int overdue = 0;
        int untracked = 0;
        for (JsonObject t : s.where("tasks", t -> Json.num(t, "cus_id", -1) == cusId(req.user) && !done(t)
            && (project == 0 || Json.num(t, "project_id", -1) == project)
            && (Json.num(t, "assignee", -1) == me || collaboratorIds(t).contains(me)))) {
            LocalDate d = due(t);
            if (d == null) untracked++;
            else if (d.isBefore(today)) overdue++;
            else if (!d.isAfter(soon)) dueSoon++;
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", new JsonArray(),
            "total_due_soon", dueSoon, "total_overdue", overdue, "total_untracked", untracked));
    }

    private static List<JsonObject> dashboardTasks(Store s, Req req, JsonObject p) {
        long pid = Json.num(p, "id", 0);
        JsonObject f = req.obj("filters");
        long assignee = f == null ? 0 : Json.num(f, "assignee", 0);
        List<String> assignees = f == null ? new ArrayList<>() : Json.strings(Json.array(f, "assignees"));
        return s.where("tasks", t -> Json.num(t, "project_id", -1) == pid && Json.num(t, "parent_id", 0) == 0
            && (assignee == 0 || Json.num(t, "assignee", 0) == assignee)
            && (assignees.isEmpty() || assignees.contains(Json.str(t, "assignee"))));
    }

    static Reply workload(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        List<String> only = req.list("ids");
        JsonArray data = new JsonArray();
        List<JsonObject> members = membersOf(s, pid);
        members.sort(Comparator.comparing((JsonObject m) -> Json.num(m, "account_id", 0) == me(req) ? 0 : 1)
            .thenComparing(m -> name(s, Json.num(m, "account_id", 0))));
        for (JsonObject m : members) {
            long acc = Json.num(m, "account_id", 0);
            if (!only.isEmpty() && !only.contains(String.valueOf(acc))) continue;
            List<JsonObject> mine = s.where("tasks", t -> Json.num(t, "project_id", -1) == pid && Json.num(t, "parent_id", 0) == 0
                && Json.num(t, "assignee", 0) == acc);
            long completed = mine.stream().filter(TaskRoutes::done).count();
            long overdue = mine.stream().filter(t -> overdue(s, req, t)).count();
            long unscheduled = mine.stream().filter(t -> !done(t) && due(t) == null).count();
            JsonArray columns = new JsonArray();
            for (JsonObject c : columnsOf(s, pid)) {
                long cid = Json.num(c, "id", 0);
                columns.add(Json.o("id", cid, "title", Json.str(c, "title", ""), "total", mine.stream().filter(t -> Json.num(t, "column_id", -1) == cid).count()));
            }
            JsonObject u = s.user(acc);
            data.add(Json.o("account_id", acc, "cus_id", Json.num(u, "cus_id", 0), "name", Json.str(u, "name", ""),
                "image", url(req, Json.str(u, "photo", "")), "position", Json.str(u, "position", ""), "department_name", "",
                "completed", completed, "incomplete", mine.size() - completed, "overdue", overdue, "unschedule", unscheduled,
                "progress", mine.isEmpty() ? 0.0 : Math.floor(completed * 1000.0 / mine.size()) / 10.0, "columns", columns));
        }
        int limit = (int) req.num(0, "limit");
        JsonArray page = new JsonArray();
        for (int i = 0; i < data.size() && (limit <= 0 || i < limit); i++) page.add(data.get(i));
        return Reply.ok("Success", page);
    }

    static Reply summary(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        List<JsonObject> tasks = dashboardTasks(s, req, p);
        long complete = tasks.stream().filter(TaskRoutes::done).count();
        long overdue = tasks.stream().filter(t -> overdue(s, req, t)).count();
        long untracked = tasks.stream().filter(t -> !done(t) && due(t) == null).count();
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "data", Json.o(
            "total_all", tasks.size(), "total_complete", complete, "total_incomplete", tasks.size() - complete,
            "total_overdue", overdue, "total_untracked", untracked,
            "progress", tasks.isEmpty() ? 0.0 : Math.floor(complete * 1000.0 / tasks.size()) / 10.0)));
    }

    /** Tasks completed this month against last month; percentage is the change (100 when last month had none). */
    static Reply comparison(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        LocalDate today = s.today(req.user);
        LocalDate last = today.minusMonths(1);
        long current = 0;
        long previous = 0;
        for (JsonObject t : dashboardTasks(s, req, p)) {
            LocalDate d = done(t) ? Times.date(Json.str(t, "complete_date")) : null;
            if (d == null) continue;
            if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) current++;
            if (d.getYear() == last.getYear() && d.getMonth() == last.getMonth()) previous++;
        }
        double percentage = previous == 0 ? (current == 0 ? 0 : 100) : Math.round((current - previous) * 1000.0 / previous) / 10.0;
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "data",
            Json.o("current_month", current, "last_month", previous, "percentage", percentage)));
    }

    /** This year's best month by completed tasks (month 1-12), its count and the monthly average so far. */
    static Reply milestone(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        LocalDate today = s.today(req.user);
        long[] perMonth = new long[13];
        for (JsonObject t : dashboardTasks(s, req, p)) {
            LocalDate d = done(t) ? Times.date(Json.str(t, "complete_date")) : null;
            if (d != null && d.getYear() == today.getYear()) perMonth[d.getMonthValue()]++;
        }
        int top = 0;
        long sum = 0;
        for (int m = 1; m <= today.getMonthValue(); m++) {
            sum += perMonth[m];
            if (perMonth[m] > perMonth[top]) top = m;
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "data",
            Json.o("top", top == 0 ? 0 : perMonth[top], "month", top, "year", today.getYear(), "average", sum / today.getMonthValue())));
    }

    // ---- discussion ----

    private static JsonObject discussionOut(Store s, Req req, JsonObject d, boolean withReplies) {
        long by = Json.num(d, "created_by", 0);
        JsonArray child = new JsonArray();
        if (withReplies) {
            List<JsonObject> replies = s.where("task_discussions", x -> Json.num(x, "parent_id", 0) == Json.num(d, "id", -1));
            replies.sort(Comparator.comparing((JsonObject x) -> Json.str(x, "created_at", "")));
            for (JsonObject r : replies) child.add(discussionOut(s, req, r, false));
        }
        return Json.o("id", Json.num(d, "id", 0), "task_id", Json.num(d, "project_id", 0), "parent_id", Json.num(d, "parent_id", 0),
            "message", Json.str(d, "message", ""), "url", url(req, Json.str(d, "path", "")), "filename", Json.str(d, "filename", ""),
            "pinned", Json.str(d, "pinned", "N"), "pinned_at", Json.str(d, "pinned_at", ""), "created_by", by,
            "created_at", Json.str(d, "created_at", ""), "u_name", name(s, by), "u_image", photo(s, req, by), "child", child);
    }

    static Reply discussions(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        boolean pinned = "Y".equalsIgnoreCase(req.strOr("N", "pinned"));
        List<String> ids = req.list("ids");
        List<JsonObject> top = s.where("task_discussions", d -> Json.num(d, "project_id", -1) == pid
            && (ids.isEmpty() ? Json.num(d, "parent_id", 0) == 0 : ids.contains(Json.str(d, "id")))
            && (!pinned || "Y".equals(Json.str(d, "pinned"))));
        top.sort(Comparator.comparing((JsonObject d) -> pinned ? Json.str(d, "pinned_at", "") : Json.str(d, "created_at", "")).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject d : Paging.cut(top, 0, (int) req.num(0, "limit"))) data.add(discussionOut(s, req, d, true));
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", data, "total_discussion", top.size()));
    }

    static Reply addDiscussion(Store s, Req req) {
        JsonObject p = memberProject(s, req, req.num(0, "id"));
        String message = req.str("message");
        if (message == null || message.replaceAll("<[^>]*>", "").trim().isEmpty()) return Reply.fail(400, "Message can't be empty", "message is required");
        long parent = req.num(0, "parent_id");
        if (parent != 0) {
            JsonObject up = s.get("task_discussions", parent);
            if (up == null || Json.num(up, "project_id", -1) != Json.num(p, "id", 0)) return Reply.fail(404, "Discussion not found", "No discussion " + parent);
        }
        JsonObject d = s.insert("task_discussions", Json.o("project_id", Json.num(p, "id", 0), "parent_id", parent, "message", message,
            "path", "", "filename", "", "pinned", "N", "pinned_at", "", "created_by", me(req), "created_at", now(s)));
        return Reply.json(200, Json.o("response_code", 200, "message", "Message has been sent", "id", Json.num(d, "id", 0),
            "firebase_data", Json.o("id", Json.num(d, "id", 0), "parent_id", parent, "type", "NEW")));
    }

    private static JsonObject discussion(Store s, Req req) {
        JsonObject p = memberProject(s, req, req.num(0, "id"));
        JsonObject d = s.get("task_discussions", req.num(0, "discussion_id"));
        if (d == null || Json.num(d, "project_id", -1) != Json.num(p, "id", 0)) throw stop(404, "Discussion not found", "No such discussion in this project");
        return d;
    }

    static Reply pinDiscussion(Store s, Req req) {
        JsonObject d = discussion(s, req);
        boolean pin = "Y".equalsIgnoreCase(req.strOr("N", "pinned"));
        d.addProperty("pinned", pin ? "Y" : "N");
        d.addProperty("pinned_at", pin ? now(s) : "");
        return ok(pin ? "Message has been pinned" : "Message has been unpinned");
    }

    static Reply deleteDiscussion(Store s, Req req) {
        JsonObject d = discussion(s, req);
        long pid = Json.num(d, "project_id", 0);
        boolean admin = "ADMIN".equals(Json.str(membership(s, pid, me(req)), "type"));
        if (Json.num(d, "created_by", -1) != me(req) && !admin) return Reply.fail(403, "Forbidden", "Only the writer or a project admin can delete a message");
        for (JsonObject r : s.where("task_discussions", x -> Json.num(x, "parent_id", 0) == Json.num(d, "id", -1))) s.delete("task_discussions", Json.num(r, "id", 0));
        s.delete("task_discussions", Json.num(d, "id", 0));
        return ok("Message has been deleted");
    }

    static Reply discussionCount(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        int n = s.where("task_discussions", d -> Json.num(d, "project_id", -1) == pid).size();
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", n));
    }

    static Reply uploadDiscussionFile(Store s, Req req) {
        JsonObject p = memberProject(s, req, req.num(0, "id"));
        Req.FilePart f = upload(req);
        long pid = Json.num(p, "id", 0);
        String path = keep(s, req, f, "discussion/" + pid);
        String name = f.filename == null || f.filename.isEmpty() ? "file" : f.filename;
        long parent = req.num(0, "parent_id");
        // the discussion keeps the stored name: 19 characters of stamp, then the sent name (the app cuts the first 19)
        String stored = String.format("%013d-%04d-", s.now(null).toInstant().toEpochMilli() % 10_000_000_000_000L, s.nextId("task_discussion_name_seq") % 10_000) + name;
        JsonObject d = s.insert("task_discussions", Json.o("project_id", pid, "parent_id", parent, "message", "", "path", path,
            "filename", stored, "pinned", "N", "pinned_at", "", "created_by", me(req), "created_at", now(s)));
        s.insert("task_discussion_files", Json.o("project_id", pid, "discussion_id", Json.num(d, "id", 0), "path", path,
            "file_name", name, "mime_type", f.contentType, "created_by", me(req), "created_at", now(s), "shared_with", new JsonArray()));
        return Reply.json(200, Json.o("response_code", 200, "message", "File has been uploaded"));
    }

    static Reply discussionFiles(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonObject f = req.obj("filters");
        List<String> types = f == null ? new ArrayList<>() : Json.strings(Json.array(f, "type"));
        List<JsonObject> files = s.where("task_discussion_files", x -> Json.num(x, "project_id", -1) == pid
            && (types.isEmpty() || types.contains(Json.str(x, "mime_type", "").startsWith("image/") ? "IMAGE" : "FILE")));
        files.sort(Comparator.comparing((JsonObject x) -> Json.str(x, "created_at", "")).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject x : Paging.cut(files, 0, (int) req.num(0, "limit"))) {
            long by = Json.num(x, "created_by", 0);
            data.add(Json.o("id", Json.num(x, "id", 0), "cus_id", cusId(req.user), "task_id", pid, "file_name", Json.str(x, "file_name", ""),
                "url", url(req, Json.str(x, "path", "")), "created_by", by, "created_at", Json.str(x, "created_at", ""),
                "u_name", name(s, by), "u_image", photo(s, req, by)));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", data));
    }

    private static JsonObject discussionFile(Store s, Req req, long projectId, long fileId) {
        memberProject(s, req, projectId);
        JsonObject x = s.get("task_discussion_files", fileId);
        if (x == null || Json.num(x, "project_id", -1) != projectId) throw stop(404, "File not found", "No such file in this project");
        return x;
    }

    static Reply deleteDiscussionFile(Store s, Req req) {
        JsonObject x = discussionFile(s, req, req.num(0, "id"), req.num(0, "file_id"));
        if (Json.num(x, "created_by", -1) != me(req)) return Reply.fail(403, "Forbidden", "Only the sender can delete a file");
        s.delete("task_discussion_files", Json.num(x, "id", 0));
        JsonObject d = s.get("task_discussions", Json.num(x, "discussion_id", 0));
        if (d != null) {
            d.addProperty("path", "");
            d.addProperty("filename", "");
            if (Json.str(d, "message", "").isEmpty()) s.delete("task_discussions", Json.num(d, "id", 0));
        }
        return ok("File has been deleted");
    }

    /** Shares a discussion file with one project member (kept on the file; the member gets a notification). */
    static Reply shareDiscussionFile(Store s, Req req) {
        long pid = req.num(0, "id");
        JsonObject x = discussionFile(s, req, pid, req.num(0, "file_id"));
        long to = req.num(0, "destination_id");
        if (membership(s, pid, to) == null) return Reply.fail(400, "Not a project member", "Files can be shared with project members only");
        JsonArray shared = arr(x, "shared_with");
        if (!Json.contains(shared, to)) shared.add(to);
        JsonObject u = s.user(to);
        JsonArray notif = new JsonArray();
        notif.add(Json.o("to", Json.str(u, "firebase_token", String.valueOf(to)), "token", "",
            "notification", Json.o("title", "File shared", "body", name(s, me(req)) + " shared " + Json.str(x, "file_name", "") + " with you",
                "click_action", ""),
            "data", Json.o("request_id", String.valueOf(Json.num(x, "discussion_id", 0)), "request_status", 0,
                "submission_type", "Discussion File", "user_type", "", "comment_id", "", "cus_id", String.valueOf(cusId(req.user)),
                "parent_id", "0", "project_id", String.valueOf(pid), "room_id", "", "message_id", "", "account_id", String.valueOf(to))));
        return Reply.json(200, Json.o("response_code", 200, "message", "File has been shared", "message_detail", "File has been shared",
            "notif", notif));
    }

    // ---- chat room and realtime database ----

    /** The id of the project's chat room, made (with the project's members) on first use. */
    static Reply projectRoom(Store s, Req req) {
        JsonObject p = visibleProject(s, req, req.num(0, "id"));
        long pid = Json.num(p, "id", 0);
        JsonObject room = s.first("chat_rooms", r -> "PROJECT".equals(Json.str(r, "type")) && Json.num(r, "project_id", -1) == pid);
        if (room == null) {
            long max = 0;
            for (JsonObject r : s.list("chat_rooms")) {
                String digits = Json.str(r, "id", "").replaceAll("\\D", "");
                if (!digits.isEmpty()) max = Math.max(max, Long.parseLong(digits));
            }
            String at = now(s);
            JsonArray participants = new JsonArray();
            JsonArray members = new JsonArray();
            for (JsonObject m : membersOf(s, pid)) {
                long acc = Json.num(m, "account_id", 0);
                participants.add(acc);
                members.add(Json.o("account_id", acc, "status", Json.str(m, "type", "MEMBER"), "allow_notification", true, "favorite", false,
                    "last_read_message_id", "", "joined_at", at));
            }
            room = s.insert("chat_rooms", Json.o("id", "room-" + (max + 1), "cus_id", Json.num(p, "cus_id", 0), "type", "PROJECT",
                "title", Json.str(p, "title", ""), "description", Json.str(p, "description", ""), "image_url", "", "participants", participants,
                "members", members, "hidden_for", new JsonArray(), "wallpaper", null, "project_id", pid, "created_at", at,
                "created_by", me(req), "updated_at", at));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "message_detail", "", "notif", null, "data", Json.str(room, "id")));
    }

    /**
     * Where firebase/store writes go (path, data as plain maps), as the real server pushes them to the
     * realtime database; set by whoever runs this server in the app's process (tests, start command).
     */
    public static volatile java.util.function.BiConsumer<String, Object> realtimeDatabase;

    /** Keeps what the app asks to be written to the realtime database (path and data) and pushes it there. */
    static Reply firebaseStore(Store s, Req req) {
        String path = req.str("path");
        if (path == null) return Reply.fail(400, "Bad request", "path is required");
        JsonElement data = req.params.get("data");
        s.insert("task_firebase", Json.o("path", path, "data", data, "account_id", me(req), "created_at", now(s)));
        if (realtimeDatabase != null) realtimeDatabase.accept(path, new com.google.gson.Gson().fromJson(data, Map.class));
        return ok("Success");
    }
}
