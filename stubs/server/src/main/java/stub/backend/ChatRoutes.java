// Part of the local stand-in backend for this app: the chat rooms, messages, members and chat uploads.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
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
 * "chat_rooms": {id "room-N", cus_id, type PERSONAL|GROUP|PROJECT, title, description, image_url,
 * participants[account ids], members[{account_id, status ADMIN|MEMBER, allow_notification, favorite,
 * last_read_message_id, joined_at}], hidden_for[], wallpaper{Desktop, Mobile}, project_id, created_*, updated_at}.
 * "chat_messages": {id "msg-N", seq, room_id, cus_id, sender_id, message, parent_id, refer_id,
 * forwarded_message_uuid, forwarded_message_room_id, document, media, link[], modules[], mention_ids[],
 * status SENT|DELETED|ADDED|LEFT|REMOVED, pinned Y|N, pinned_date, read_by[], followers[], unfollowed[],
 * hidden_for[], created_at}. A message is answered in the app's DataMessage shape for the asking user
 * (is_self, names, thread counts), a room in the DataRoom shape (a personal room shows the other person).
 * "chat_uploads": files sent with message/upload and message/upload-room until a message uses them.
 * Seed data: seed_chat.json (added to the store at start).
 */
final class ChatRoutes {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    private static final long MAX_UPLOAD = 5L * 1024 * 1024;

    private ChatRoutes() {
    }

    static void register(Router r, Store s) {
        seed(s);
        r.post(GO + "rooms/list", req -> roomList(s, req));
        r.post(GO + "rooms/create", req -> roomCreate(s, req));
        r.post(GO + "rooms/detail", req -> Reply.ok("Success", roomOut(s, req, memberRoom(s, req, req.str("room_id")))));
        r.post(GO + "rooms/update", req -> roomUpdate(s, req));
        r.post(GO + "rooms/update-wallpaper", req -> roomWallpaper(s, req));
        r.post(GO + "rooms/set-favorite", req -> roomFavorite(s, req));
        r.post(GO + "rooms/set-notification", req -> roomNotification(s, req));
        r.post(GO + "rooms/delete", req -> roomDelete(s, req));
        r.post(GO + "member/list", req -> memberList(s, req));
        r.post(GO + "member/add-participants", req -> memberAdd(s, req));
        r.post(GO + "member/delete", req -> memberDelete(s, req));
        r.post(GO + "member/set-role", req -> memberRole(s, req));
        r.post(GO + "message/list", req -> messageList(s, req));
        r.post(GO + "message/direct-to-message", req -> messageDirect(s, req));
        r.post(GO + "message/detail", req -> Reply.ok("Success", messageOut(s, req, roomMessage(s, req), true)));
        r.post(GO + "message/create", req -> messageCreate(s, req));
        r.post(GO + "message/delete", req -> messageDelete(s, req));
        r.post(GO + "message/delete-all", req -> messageDeleteAll(s, req));
        r.post(GO + "message/pinned", req -> messagePin(s, req));
        r.post(GO + "message/thread-unfollow", req -> threadUnfollow(s, req));
        r.post(GO + "message/read-last-message", req -> readLast(s, req));
        r.post(GO + "message/search", req -> search(s, req));
        r.post(GO + "message/pinned-list", req -> messages(s, req, m -> "Y".equals(Json.str(m, "pinned")), "pinned_date"));
        r.post(GO + "message/thread-list", req -> threadList(s, req));
        r.post(GO + "message/document-list", req -> messages(s, req, m -> Json.obj(m, "document") != null, "seq"));
        r.post(GO + "message/link-list", req -> messages(s, req, m -> Json.array(m, "link").size() > 0, "seq"));
        r.post(GO + "message/module-list", req -> messages(s, req, m -> Json.array(m, "modules").size() > 0, "seq"));
        r.post(GO + "message/media-list", req -> mediaList(s, req));
        r.post(API + "message/upload", req -> upload(s, req, true));
        r.post(API + "message/upload-room", req -> upload(s, req, false));
        r.post(API + "message/delete-upload", req -> deleteUpload(s, req));
        r.post(API + "message/delete-upload-room", req -> deleteUpload(s, req));
        r.post(API + "user/list/not-in", req -> employees(s, req));
    }

    /** Adds the collections of seed_chat.json to the store. */
    private static void seed(Store s) {
        try (InputStream in = ChatRoutes.class.getResourceAsStream("/seed_chat.json")) {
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
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static String now(Store s) {
        return s.now(null).withZoneSameInstant(ZoneOffset.UTC).format(ISO);
    }

    /** The array under the key, attached to the record when it had none, so it can be changed in place. */
    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        o.add(key, a);
        return a;
    }

    private static boolean isMember(JsonObject room, long account) {
        return Json.contains(Json.array(room, "participants"), account);
    }

    private static JsonObject member(JsonObject room, long account) {
        for (JsonElement e : Json.array(room, "members")) {
            JsonObject m = e.getAsJsonObject();
            if (Json.num(m, "account_id", -1) == account) return m;
        }
        return null;
    }

    private static boolean isAdmin(JsonObject room, long account) {
        JsonObject m = member(room, account);
        return m != null && "ADMIN".equals(Json.str(m, "status"));
    }

    /** The room of the request's key, if the user is in it; else stops with 404 or 403. */
    private static JsonObject memberRoom(Store s, Req req, String roomId) {
        if (roomId == null || roomId.isEmpty()) throw Reply.stop(Reply.fail(400, "Bad request", "room_id is required"));
        JsonObject room = s.findBy("chat_rooms", "id", roomId);
        if (room == null) throw Reply.stop(Reply.fail(404, "Room not found", "Room " + roomId + " does not exist"));
        if (!isMember(room, id(req.user))) throw Reply.stop(Reply.fail(403, "Forbidden", "You are not a member of this room"));
        return room;
    }

    private static JsonObject roomMessage(Store s, Req req) {
        req.need("message_id");
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        JsonObject m = s.findBy("chat_messages", "id", req.str("message_id"));
        if (m == null || !Json.str(m, "room_id").equals(Json.str(room, "id"))) {
            throw Reply.stop(Reply.fail(404, "Message not found", "Message " + req.str("message_id") + " is not in this room"));
        }
        return m;
    }

    private static void addMember(JsonObject room, long account, String status, String at) {
        if (!isMember(room, account)) arr(room, "participants").add(account);
        if (member(room, account) == null) {
            JsonArray members = Json.array(room, "members");
            members.add(Json.o("account_id", account, "status", status, "allow_notification", true, "favorite", false,
                "last_read_message_id", "", "joined_at", at));
            room.add("members", members);
        }
    }

    /** Message order: one above the highest seq stored (seeded messages included). */
    private static long nextSeq(Store s) {
        long max = 0;
        for (JsonObject m : s.list("chat_messages")) max = Math.max(max, Json.num(m, "seq", 0));
        return max + 1;
    }

    private static long nextRoom(Store s) {
        long max = 0;
        for (JsonObject r : s.list("chat_rooms")) max = Math.max(max, Json.num(Json.o("n", Json.str(r, "id", "").replaceAll("\\D", "")), "n", 0));
        return max + 1;
    }

    /** A stored document/picture with its url made absolute for the asking client. */
    private static JsonElement fileOut(Req req, JsonObject file) {
        if (file == null) return JsonNull.INSTANCE;
        JsonObject f = Json.copy(file);
        f.addProperty("url", url(req, Json.str(file, "url", "")));
        return f;
    }

    /** The other person of a personal room. */
    private static long otherOf(JsonObject room, long me) {
        long other = 0;
        for (String p : Json.strings(Json.array(room, "participants"))) if (Long.parseLong(p) != me) other = Long.parseLong(p);
        return other;
    }

    private static String userName(Store s, long account) {
        JsonObject u = s.user(account);
        return u == null ? "" : Json.str(u, "name", "");
    }

    private static String userPhoto(Store s, Req req, long account) {
        JsonObject u = s.user(account);
        return u == null ? "" : url(req, Json.str(u, "photo", ""));
    }

    /** Messages of a room the user may see (not cleared by delete-all), oldest first. */
    private static List<JsonObject> visible(Store s, String roomId, long me) {
        List<JsonObject> out = s.where("chat_messages", m -> roomId.equals(Json.str(m, "room_id"))
            && !Json.contains(Json.array(m, "hidden_for"), me));
        out.sort(Comparator.comparingLong(m -> Json.num(m, "seq", 0)));
        return out;
    }

    private static JsonObject systemMessage(Store s, JsonObject room, long actor, String status, String text) {
        long seq = nextSeq(s);
        JsonArray readBy = new JsonArray();
        readBy.add(actor);
        JsonObject m = Json.o("id", "msg-" + seq, "seq", seq, "room_id", Json.str(room, "id"), "cus_id", Json.num(room, "cus_id", 0),
            "sender_id", actor, "message", text, "parent_id", "", "refer_id", "", "forwarded_message_uuid", "",
            "forwarded_message_room_id", "", "document", null, "media", null, "link", new JsonArray(), "modules", new JsonArray(),
            "mention_ids", new JsonArray(), "status", status, "pinned", "N", "pinned_date", "", "read_by", readBy,
            "followers", new JsonArray(), "unfollowed", new JsonArray(), "hidden_for", new JsonArray(), "created_at", now(s));
        s.insert("chat_messages", m);
        room.addProperty("updated_at", Json.str(m, "created_at"));
        return m;
    }

    // ---- rooms ----

    /** A room as DataRoom for the asking user; a personal room is titled and pictured by the other person. */
    static JsonObject roomOut(Store s, Req req, JsonObject room) {
        long me = id(req.user);
        JsonObject me_ = member(room, me);
        String type = Json.str(room, "type", "GROUP");
        long other = 0;
        for (String p : Json.strings(Json.array(room, "participants"))) {
            if (Long.parseLong(p) != me) other = Long.parseLong(p);
        }
        boolean personal = "PERSONAL".equals(type);
        List<JsonObject> msgs = visible(s, Json.str(room, "id"), me);
        List<JsonObject> top = new ArrayList<>();
        for (JsonObject m : msgs) if (Json.str(m, "parent_id", "").isEmpty()) top.add(m);
        JsonObject last = top.isEmpty() ? null : top.get(top.size() - 1);
        int unread = 0;
        int files = 0;
        int pins = 0;
        int modules = 0;
        Set<String> threads = new LinkedHashSet<>();
        for (JsonObject m : msgs) {
            if (Json.num(m, "sender_id", -1) != me && !Json.contains(Json.array(m, "read_by"), me)) unread++;
            if ("DELETED".equals(Json.str(m, "status"))) continue;
            if (Json.obj(m, "document") != null || Json.obj(m, "media") != null) files++;
            if ("Y".equals(Json.str(m, "pinned"))) pins++;
            if (Json.array(m, "modules").size() > 0) modules++;
            if (!Json.str(m, "parent_id", "").isEmpty()) threads.add(Json.str(m, "parent_id"));
        }
        JsonArray favorites = new JsonArray();
        JsonArray memberList = new JsonArray();
        for (JsonElement e : Json.array(room, "members")) {
            JsonObject m = e.getAsJsonObject();
            long acc = Json.num(m, "account_id", 0);
            if (Json.bool(m, "favorite", false)) favorites.add(acc);
            memberList.add(Json.o("AccountID", acc, "AllowNotification", Json.bool(m, "allow_notification", true),
                "LastReadMessageID", Json.str(m, "last_read_message_id", ""), "Status", Json.str(m, "status", "MEMBER"),
                "image_url", userPhoto(s, req, acc), "name", userName(s, acc)));
        }
        JsonObject wallpaper = Json.obj(room, "wallpaper");
        return Json.o(
            "cus_id", Json.num(room, "cus_id", 0),
            "description", Json.str(room, "description", ""),
            "favorites", favorites,
            "id", Json.str(room, "id"),
            "image_url", personal ? userPhoto(s, req, other) : url(req, Json.str(room, "image_url", "")),
            "is_favorite", me_ != null && Json.bool(me_, "favorite", false),
            "allow_notification", me_ == null || Json.bool(me_, "allow_notification", true),
            "last_message", last == null ? null : messageOut(s, req, last, false),
            "members", Json.array(room, "participants"),
            "opposite_id", personal ? String.valueOf(other) : "",
            "title", personal ? userName(s, other) : Json.str(room, "title", ""),
            "type", type,
            "account_id", personal ? other : 0,
            "updated_at", Json.str(room, "updated_at", ""),
            "count_unread", unread,
            "wallpaper_url", wallpaper == null ? null : Json.o("Desktop", url(req, Json.str(wallpaper, "Desktop", "")), "Mobile", url(req, Json.str(wallpaper, "Mobile", ""))),
            "file_total", files,
            "member_total", Json.array(room, "participants").size(),
            "pin_total", pins,
            "position", personal ? Json.str(s.user(other), "position", "") : "",
            "submission_total", modules,
            "thread_total", threads.size(),
            "my_status", me_ == null ? "" : Json.str(me_, "status", "MEMBER"),
            "created_at", Json.str(room, "created_at", ""),
            "created_by", Json.num(room, "created_by", 0),
            "created_by_name", userName(s, Json.num(room, "created_by", 0)),
            "last_message_updated_at", last == null ? Json.str(room, "updated_at", "") : Json.str(last, "created_at"),
            "member_list", memberList,
            "project_id", Json.num(room, "project_id", 0),
            "customer", "");
    }

    /** The user's rooms, the most recently active first. */
    static Reply roomList(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = id(req.user);
        List<JsonObject> rooms = s.where("chat_rooms", r -> isMember(r, me) && !Json.contains(Json.array(r, "hidden_for"), me));
        rooms.sort((a, b) -> Json.str(b, "updated_at", "").compareTo(Json.str(a, "updated_at", "")));
        JsonArray out = new JsonArray();
        for (JsonObject r : rooms) out.add(roomOut(s, req, r));
        return Reply.ok("Success", out);
    }

    static Reply roomCreate(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long me = id(req.user);
        String type = req.strOr("GROUP", "type").toUpperCase(Locale.ROOT);
        String at = now(s);
        if (type.equals("PERSONAL")) {
            long to = req.num(0, "to");
            JsonObject other = s.user(to);
            if (other == null || to == me || Json.num(other, "cus_id", -1) != cusId(req.user)) {
                return Reply.fail(400, "Bad request", "to must be another employee of your company");
            }
            JsonObject existing = s.first("chat_rooms", r -> "PERSONAL".equals(Json.str(r, "type"))
                && isMember(r, me) && isMember(r, to) && Json.array(r, "participants").size() == 2);
            if (existing != null) {
                arr(existing, "hidden_for").remove(Json.el(me));
                return Reply.ok("Room already exists", roomOut(s, req, existing));
            }
            JsonObject room = newRoom(s, req, type, "", "", "", at);
            addMember(room, me, "MEMBER", at);
            addMember(room, to, "MEMBER", at);
            return Reply.ok("Room has been created", roomOut(s, req, room));
        }
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Title is required", "Please enter title and description group.");
        List<String> members = req.list("members");
        if (members.isEmpty()) return Reply.fail(400, "Members are required", "Please select member to create group.");
        JsonObject room = newRoom(s, req, type, title.trim(), req.strOr("", "description"), req.strOr("", "image_url"), at);
        addMember(room, me, "ADMIN", at);
        for (String m : members) {
            JsonObject u = s.user(Long.parseLong(m));
            if (u != null && Json.num(u, "cus_id", -1) == cusId(req.user)) addMember(room, Long.parseLong(m), "MEMBER", at);
        }
        systemMessage(s, room, me, "ADDED", userName(s, me) + " created group \"" + title.trim() + "\"");
        return Reply.ok("Room has been created", roomOut(s, req, room));
    }

    private static JsonObject newRoom(Store s, Req req, String type, String title, String desc, String image, String at) {
        JsonObject room = Json.o("id", "room-" + nextRoom(s), "cus_id", cusId(req.user), "type", type, "title", title,
            "description", desc, "image_url", image, "participants", new JsonArray(), "members", new JsonArray(),
            "hidden_for", new JsonArray(), "wallpaper", null, "project_id", 0, "created_at", at, "created_by", id(req.user), "updated_at", at);
        return s.insert("chat_rooms", room);
    }

    static Reply roomUpdate(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("id", "room_id"));
        if (!"GROUP".equals(Json.str(room, "type")) || !isAdmin(room, id(req.user))) {
            return Reply.fail(403, "Forbidden", "Only a group admin can change the group");
        }
        String title = req.str("title");
        if (title == null || title.trim().isEmpty()) return Reply.fail(400, "Title is required", "Please enter title and description group.");
        room.addProperty("title", title.trim());
        room.addProperty("description", req.strOr("", "description"));
        if (req.str("image_url") != null) room.addProperty("image_url", req.str("image_url"));
        room.addProperty("updated_at", now(s));
        return Reply.ok("Room has been updated", roomOut(s, req, room));
    }

    static Reply roomWallpaper(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        req.need("url_wallpaper");
        JsonObject w = Json.obj(room, "wallpaper");
        if (w == null) w = Json.o("Desktop", "", "Mobile", "");
        String target = "desktop".equalsIgnoreCase(req.str("upload_from")) ? "Desktop" : "Mobile";
        w.addProperty(target, req.str("url_wallpaper"));
        room.add("wallpaper", w);
        return Reply.ok("Wallpaper has been updated", req.str("url_wallpaper"));
    }

    static Reply roomFavorite(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        JsonObject m = member(room, id(req.user));
        boolean fav = req.bool(false, "is_favorite");
        m.addProperty("favorite", fav);
        String at = now(s);
        return Reply.ok(fav ? "Added to favourites" : "Removed from favourites",
            Json.o("account_id", id(req.user), "favorite", fav, "id", Json.str(room, "id") + "-" + id(req.user), "room_id", Json.str(room, "id"), "updated_at", at));
    }

    static Reply roomNotification(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        boolean allow = req.bool(true, "allow_notification");
        member(room, id(req.user)).addProperty("allow_notification", allow);
        JsonArray out = new JsonArray();
        out.add(Json.o("UpdateTime", now(s)));
        return Reply.ok(allow ? "Notifications are on" : "Notifications are off", out).with("notif", null);
    }

    /** A personal room is removed from the user's list (it comes back with a new message); a group is deleted by its admin. */
    static Reply roomDelete(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("id", "room_id"));
        long me = id(req.user);
        String roomId = Json.str(room, "id");
        if ("PERSONAL".equals(Json.str(room, "type"))) {
            arr(room, "hidden_for").add(me);
            for (JsonObject m : s.where("chat_messages", m -> roomId.equals(Json.str(m, "room_id")))) arr(m, "hidden_for").add(me);
            return Reply.ok("Chat has been deleted", null);
        }
        if (!isAdmin(room, me)) return Reply.fail(403, "Forbidden", "Only a group admin can delete the group");
        JsonArray rooms = s.all("chat_rooms");
        rooms.remove(room);
        JsonArray msgs = s.all("chat_messages");
        for (JsonObject m : s.where("chat_messages", m -> roomId.equals(Json.str(m, "room_id")))) msgs.remove(m);
        return Reply.ok("Group has been deleted", null);
    }

    // ---- members ----

    static Reply memberList(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        JsonArray out = new JsonArray();
        String roomId = Json.str(room, "id");
        for (JsonElement e : Json.array(room, "members")) {
            JsonObject m = e.getAsJsonObject();
            long acc = Json.num(m, "account_id", 0);
            JsonObject u = s.user(acc);
            int unread = 0;
            for (JsonObject msg : visible(s, roomId, acc)) {
                if (Json.num(msg, "sender_id", -1) != acc && !Json.contains(Json.array(msg, "read_by"), acc)) unread++;
            }
            String lastRead = Json.str(m, "last_read_message_id", "");
            JsonObject lastMsg = lastRead.isEmpty() ? null : s.findBy("chat_messages", "id", lastRead);
            out.add(Json.o("account_id", acc, "count_unread", unread, "created_at", Json.str(m, "joined_at", ""),
                "email", Json.str(u, "email", ""), "id", roomId + "-" + acc, "image_url", userPhoto(s, req, acc),
                "last_read_message", lastMsg == null ? "" : Json.str(lastMsg, "message", ""), "last_read_message_id", lastRead,
                "name", userName(s, acc), "phone", Json.str(u, "mobile", ""), "position", Json.str(u, "position", ""),
                "room_id", roomId, "status", Json.str(m, "status", "MEMBER")));
        }
        return Reply.ok("Success", out);
    }

    static Reply memberAdd(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        long me = id(req.user);
        if (!"GROUP".equals(Json.str(room, "type")) || !isAdmin(room, me)) return Reply.fail(403, "Forbidden", "Only a group admin can add members");
        List<String> ids = req.list("members");
        if (ids.isEmpty()) return Reply.fail(400, "Members are required", "Please select member to add.");
        String status = "ADMIN".equalsIgnoreCase(req.str("status")) ? "ADMIN" : "MEMBER";
        JsonArray added = new JsonArray();
        String at = now(s);
        for (String a : ids) {
            long acc = Long.parseLong(a);
            JsonObject u = s.user(acc);
            if (u == null || Json.num(u, "cus_id", -1) != cusId(req.user) || isMember(room, acc)) continue;
            addMember(room, acc, status, at);
            added.add(acc);
            systemMessage(s, room, me, "ADDED", userName(s, me) + " added " + userName(s, acc));
        }
        if (added.size() == 0) return Reply.fail(400, "Nobody was added", "The chosen employees are already members");
        return Reply.ok("Members have been added", added);
    }

    /** An admin removes members; any member may remove themselves (leave). */
    static Reply memberDelete(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        long me = id(req.user);
        List<String> ids = req.list("members");
        if (ids.isEmpty()) return Reply.fail(400, "Members are required", "members is required");
        boolean self = ids.size() == 1 && Long.parseLong(ids.get(0)) == me;
        if (!"GROUP".equals(Json.str(room, "type"))) return Reply.fail(403, "Forbidden", "Members can only leave a group");
        if (!self && !isAdmin(room, me)) return Reply.fail(403, "Forbidden", "Only a group admin can remove members");
        JsonArray removed = new JsonArray();
        for (String a : ids) {
            long acc = Long.parseLong(a);
            if (!isMember(room, acc)) continue;
            arr(room, "participants").remove(Json.el(acc));
            JsonObject m = member(room, acc);
            arr(room, "members").remove(m);
            removed.add(acc);
            if (acc == me) systemMessage(s, room, me, "LEFT", userName(s, me) + " left");
            else systemMessage(s, room, me, "REMOVED", userName(s, me) + " removed " + userName(s, acc));
        }
        // A group is never left without an admin: the longest member takes over.
        boolean hasAdmin = false;
        for (JsonElement e : Json.array(room, "members")) hasAdmin |= "ADMIN".equals(Json.str(e.getAsJsonObject(), "status"));
        if (!hasAdmin && Json.array(room, "members").size() > 0) arr(room, "members").get(0).getAsJsonObject().addProperty("status", "ADMIN");
        return Reply.ok(self ? "You left the group" : "Members have been removed", removed);
    }

    static Reply memberRole(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        if (!isAdmin(room, id(req.user))) return Reply.fail(403, "Forbidden", "Only a group admin can change roles");
        String status = req.strOr("", "status").toUpperCase(Locale.ROOT);
        if (!status.equals("ADMIN") && !status.equals("MEMBER")) return Reply.fail(400, "Bad request", "status must be ADMIN or MEMBER");
        for (String a : req.list("members")) {
            JsonObject m = member(room, Long.parseLong(a));
            if (m != null) m.addProperty("status", status);
        }
        return Reply.ok("Role has been changed", Json.o("UpdateTime", now(s))).with("notif", null);
    }

    // ---- messages ----

    /** A message as DataMessage for the asking user; nested refer/forwarded messages one level deep. */
    static JsonObject messageOut(Store s, Req req, JsonObject m, boolean nested) {
        long me = id(req.user);
        long sender = Json.num(m, "sender_id", 0);
        JsonObject room = s.findBy("chat_rooms", "id", Json.str(m, "room_id"));
        String id = Json.str(m, "id");
        long to = 0;
        if (room != null && "PERSONAL".equals(Json.str(room, "type"))) {
            for (String p : Json.strings(Json.array(room, "participants"))) if (Long.parseLong(p) != sender) to = Long.parseLong(p);
        }
        List<JsonObject> replies = s.where("chat_messages", r -> id.equals(Json.str(r, "parent_id"))
            && !"DELETED".equals(Json.str(r, "status")) && !Json.contains(Json.array(r, "hidden_for"), me));
        JsonArray followers = new JsonArray();
        JsonArray followersData = new JsonArray();
        for (String f : Json.strings(Json.array(m, "followers"))) {
            long acc = Long.parseLong(f);
            if (Json.contains(Json.array(m, "unfollowed"), acc)) continue;
            followers.add(acc);
            followersData.add(Json.o("account_id", acc, "image", userPhoto(s, req, acc), "name", userName(s, acc)));
        }
        boolean deleted = "DELETED".equals(Json.str(m, "status"));
        JsonArray mentionData = new JsonArray();
        for (String a : Json.strings(Json.array(m, "mention_ids"))) mentionData.add(Json.o("account_id", Long.parseLong(a), "name", userName(s, Long.parseLong(a))));
        JsonObject refer = null;
        JsonObject forwarded = null;
        if (nested) {
            JsonObject r = s.findBy("chat_messages", "id", Json.str(m, "refer_id", ""));
            if (r != null) refer = messageOut(s, req, r, false);
            JsonObject f = s.findBy("chat_messages", "id", Json.str(m, "forwarded_message_uuid", ""));
            if (f != null) forwarded = messageOut(s, req, f, false);
        }
        String selfTag = sender == me && !"ADDED".equals(Json.str(m, "status")) && !"LEFT".equals(Json.str(m, "status"))
            && !"REMOVED".equals(Json.str(m, "status")) ? "self" : "other";
        return Json.o(
            "created_at", Json.str(m, "created_at"), "created_by", sender, "cus_id", Json.num(m, "cus_id", 0),
            "forwarded_message_uuid", Json.str(m, "forwarded_message_uuid", ""), "from", sender, "id", id,
            "is_parent", replies.isEmpty() ? 0 : 1, "message", deleted ? "" : Json.str(m, "message", ""), "message_id", id,
            "parent_id", Json.str(m, "parent_id", ""), "pinned", Json.str(m, "pinned", "N"), "pinned_date", Json.str(m, "pinned_date", ""),
            "refer_id", Json.str(m, "refer_id", ""), "refer_message", refer, "room_id", Json.str(m, "room_id"),
            "status", Json.str(m, "status", "SENT"), "status_referal_account_id", null, "to", to,
            "updated_at", Json.str(m, "updated_at", Json.str(m, "created_at")), "updated_by", sender,
            "UpdateTime", Json.str(m, "updated_at", Json.str(m, "created_at")), "select_mode", false, "selected", false,
            "image_url", userPhoto(s, req, sender), "name", userName(s, sender),
            "document", deleted ? null : fileOut(req, Json.obj(m, "document")), "media", deleted ? null : fileOut(req, Json.obj(m, "media")),
            "link", deleted ? new JsonArray() : Json.array(m, "link"), "modules", deleted ? new JsonArray() : Json.array(m, "modules"),
            "refer_name_temp", null, "refer_message_temp", null,
            "room_name", room == null ? "" : ("PERSONAL".equals(Json.str(room, "type")) ? userName(s, otherOf(room, me)) : Json.str(room, "title", "")),
            "forwarded_message", forwarded, "forwarded_message_room_id", Json.str(m, "forwarded_message_room_id", ""),
            "last_message_id", "", "link_address", Json.array(m, "link").size() > 0 ? arr(m, "link").get(0).getAsString() : "",
            "type", "text", "thread", replies.isEmpty() ? "N" : "Y", "thread_count", replies.size(),
            "thread_followers", followers, "thread_followers_data", followersData, "threads", null,
            "is_self", selfTag, "mention_ids", Json.array(m, "mention_ids"), "mention_data", mentionData);
    }

    private static JsonArray out(Store s, Req req, List<JsonObject> msgs) {
        JsonArray a = new JsonArray();
        for (JsonObject m : msgs) a.add(messageOut(s, req, m, true));
        return a;
    }

    /**
     * Newest first. take "" is the newest page, "before" the page older than offset_id, "after" the
     * messages newer than offset_id. parent_id lists the replies of that thread, else the room's top level.
     */
    static Reply messageList(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        String parent = req.strOr("", "parent_id");
        List<JsonObject> scope = new ArrayList<>();
        for (JsonObject m : visible(s, Json.str(room, "id"), id(req.user))) {
            if (parent.equals(Json.str(m, "parent_id", ""))) scope.add(m);
        }
        int limit = (int) req.num(20, "limit");
        String take = req.strOr("", "take");
        String offset = req.strOr("", "offset_id");
        long offsetSeq = -1;
        if (!offset.isEmpty()) {
            JsonObject o = s.findBy("chat_messages", "id", offset);
            if (o == null) return Reply.fail(404, "Message not found", "offset_id " + offset + " does not exist");
            offsetSeq = Json.num(o, "seq", 0);
        }
        List<JsonObject> page = new ArrayList<>();
        if (take.equals("after") && offsetSeq >= 0) {
            for (JsonObject m : scope) if (Json.num(m, "seq", 0) > offsetSeq && page.size() < limit) page.add(m);
        } else {
            for (int i = scope.size() - 1; i >= 0 && page.size() < limit; i--) {
                JsonObject m = scope.get(i);
                if (take.equals("before") && offsetSeq >= 0 && Json.num(m, "seq", 0) >= offsetSeq) continue;
                page.add(m);
            }
        }
        page.sort((a, b) -> Long.compare(Json.num(b, "seq", 0), Json.num(a, "seq", 0)));
        return Reply.ok("Success", out(s, req, page));
    }

    /** The message with up to ten newer and ten older ones of its list, newest first. */
    static Reply messageDirect(Store s, Req req) {
        JsonObject target = roomMessage(s, req);
        String parent = Json.str(target, "parent_id", "");
        List<JsonObject> scope = new ArrayList<>();
        for (JsonObject m : visible(s, Json.str(target, "room_id"), id(req.user))) {
            if (parent.equals(Json.str(m, "parent_id", ""))) scope.add(m);
        }
        int at = scope.indexOf(target);
        if (at < 0) return Reply.fail(404, "Message not found", "The message was cleared from this chat");
        List<JsonObject> window = new ArrayList<>(scope.subList(Math.max(0, at - 10), Math.min(scope.size(), at + 11)));
        window.sort((a, b) -> Long.compare(Json.num(b, "seq", 0), Json.num(a, "seq", 0)));
        return Reply.ok("Success", out(s, req, window));
    }

    static Reply messageCreate(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        long me = id(req.user);
        String roomId = Json.str(room, "id");
        JsonObject document = req.obj("document");
        JsonObject media = req.obj("media");
        JsonArray modules = req.params.has("modules") && req.params.get("modules").isJsonArray() ? req.params.getAsJsonArray("modules") : new JsonArray();
        JsonArray link = req.params.has("link") && req.params.get("link").isJsonArray() ? req.params.getAsJsonArray("link") : new JsonArray();
        String text = req.strOr("", "message");
        String forwardId = req.strOr("", "forwarded_message_uuid");
        String plain = text.replaceAll("<[^>]*>", "").trim();
        if (!forwardId.isEmpty()) {
            JsonObject original = s.findBy("chat_messages", "id", forwardId);
            if (original == null || !isMember(s.findBy("chat_rooms", "id", Json.str(original, "room_id")), me)) {
                return Reply.fail(404, "Message not found", "The forwarded message does not exist");
            }
            text = Json.str(original, "message", "");
            document = Json.obj(original, "document");
            media = Json.obj(original, "media");
            modules = Json.array(original, "modules");
            link = Json.array(original, "link");
        } else if (plain.isEmpty() && document == null && media == null && modules.size() == 0) {
            return Reply.fail(400, "Message is empty", "Please type a message or attach a file.");
        }
        String parent = req.strOr("", "parent_id");
        JsonObject parentMsg = null;
        if (!parent.isEmpty()) {
            parentMsg = s.findBy("chat_messages", "id", parent);
            if (parentMsg == null || !roomId.equals(Json.str(parentMsg, "room_id"))) return Reply.fail(404, "Message not found", "The thread does not exist");
        }
        String refer = req.strOr("", "refer_id");
        if (!refer.isEmpty() && s.findBy("chat_messages", "id", refer) == null) return Reply.fail(404, "Message not found", "The replied message does not exist");
        JsonArray mentions = new JsonArray();
        for (String a : req.list("mention_ids")) if (isMember(room, Long.parseLong(a))) mentions.add(Long.parseLong(a));
        long seq = nextSeq(s);
        JsonArray readBy = new JsonArray();
        readBy.add(me);
        String at = now(s);
        JsonObject m = Json.o("id", "msg-" + seq, "seq", seq, "room_id", roomId, "cus_id", Json.num(room, "cus_id", 0), "sender_id", me,
            "message", text, "parent_id", parent, "refer_id", refer, "forwarded_message_uuid", forwardId,
            "forwarded_message_room_id", req.strOr("", "forwarded_message_room_id"), "document", document, "media", media,
            "link", link, "modules", modules, "mention_ids", mentions, "status", "SENT", "pinned", "N", "pinned_date", "",
            "read_by", readBy, "followers", new JsonArray(), "unfollowed", new JsonArray(), "hidden_for", new JsonArray(), "created_at", at);
        s.insert("chat_messages", m);
        if (parentMsg != null) {
            JsonArray followers = Json.array(parentMsg, "followers");
            if (!Json.contains(followers, Json.num(parentMsg, "sender_id", 0))) followers.add(Json.num(parentMsg, "sender_id", 0));
            if (!Json.contains(followers, me)) followers.add(me);
            parentMsg.add("followers", followers);
            arr(parentMsg, "unfollowed").remove(Json.el(me));
        }
        room.addProperty("updated_at", at);
        room.add("hidden_for", new JsonArray());
        member(room, me).addProperty("last_read_message_id", Json.str(m, "id"));
        return Reply.ok("Message has been sent", messageOut(s, req, m, true)).with("notif", notifs(s, room, m, me));
    }

    /** One push for each other member who allows notifications and has a device token. */
    private static JsonArray notifs(Store s, JsonObject room, JsonObject m, long me) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(room, "members")) {
            JsonObject mem = e.getAsJsonObject();
            long acc = Json.num(mem, "account_id", -1);
            JsonObject u = s.user(acc);
            String token = Json.str(u, "firebase_token", "");
            if (acc == me || token == null || token.isEmpty() || !Json.bool(mem, "allow_notification", true)) continue;
            String title = "PERSONAL".equals(Json.str(room, "type")) ? userName(s, me) : Json.str(room, "title", "");
            out.add(Json.o("data", Json.o("request_id", Json.str(room, "id"), "request_status", 0, "submission_type", "Chat",
                    "user_type", "", "comment_id", "", "cus_id", String.valueOf(Json.num(room, "cus_id", 0)),
                    "parent_id", Json.str(m, "parent_id", ""), "project_id", "", "room_id", Json.str(room, "id"),
                    "message_id", Json.str(m, "id"), "account_id", String.valueOf(me)),
                "notification", Json.o("body", Json.str(m, "message", "").replaceAll("<[^>]*>", ""), "title", title, "click_action", "Chat"),
                "to", token, "token", token));
        }
        return out;
    }

    static Reply messageDelete(Store s, Req req) {
        JsonObject m = roomMessage(s, req);
        if (Json.num(m, "sender_id", -1) != id(req.user)) return Reply.fail(403, "Forbidden", "You can only delete your own messages");
        m.addProperty("status", "DELETED");
        m.addProperty("pinned", "N");
        m.addProperty("updated_at", now(s));
        return Reply.ok("Message has been deleted", messageOut(s, req, m, true));
    }

    /** Clears the room for the asking user only. */
    static Reply messageDeleteAll(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        long me = id(req.user);
        String roomId = Json.str(room, "id");
        for (JsonObject m : s.where("chat_messages", m -> roomId.equals(Json.str(m, "room_id")))) {
            if (!Json.contains(Json.array(m, "hidden_for"), me)) arr(m, "hidden_for").add(me);
            if (!Json.contains(Json.array(m, "read_by"), me)) arr(m, "read_by").add(me);
        }
        return Reply.ok("All messages have been deleted", null).with("notif", null);
    }

    static Reply messagePin(Store s, Req req) {
        JsonObject m = roomMessage(s, req);
        if ("DELETED".equals(Json.str(m, "status"))) return Reply.fail(400, "Message was deleted", "A deleted message cannot be pinned");
        boolean pin = !"Y".equals(Json.str(m, "pinned"));
        m.addProperty("pinned", pin ? "Y" : "N");
        m.addProperty("pinned_date", pin ? now(s) : "");
        return Reply.ok(pin ? "Message has been pinned" : "Message has been unpinned", messageOut(s, req, m, true));
    }

    static Reply threadUnfollow(Store s, Req req) {
        JsonObject m = roomMessage(s, req);
        long me = id(req.user);
        if (!Json.contains(Json.array(m, "unfollowed"), me)) arr(m, "unfollowed").add(me);
        return Reply.ok("Thread has been unfollowed", messageOut(s, req, m, true));
    }

    /** Marks every message of the room up to the given one as read by the user. */
    static Reply readLast(Store s, Req req) {
        JsonObject room = memberRoom(s, req, req.str("room_id"));
        long me = id(req.user);
        String last = req.strOr("", "message_id");
        JsonObject lastMsg = last.isEmpty() ? null : s.findBy("chat_messages", "id", last);
        long upTo = lastMsg == null ? Long.MAX_VALUE : Json.num(lastMsg, "seq", 0);
        JsonObject newest = null;
        for (JsonObject m : visible(s, Json.str(room, "id"), me)) {
            if (Json.num(m, "seq", 0) > upTo) continue;
            if (!Json.contains(Json.array(m, "read_by"), me)) arr(m, "read_by").add(me);
            newest = m;
        }
        if (newest != null) member(room, me).addProperty("last_read_message_id", Json.str(newest, "id"));
        return Reply.ok("Success", new JsonArray());
    }

    /** Messages of the user's rooms (or of room_id) that pass the test, newest first, search and paging applied. */
    static Reply messages(Store s, Req req, java.util.function.Predicate<JsonObject> test, String order) {
        return Reply.ok("Success", out(s, req, select(s, req, test, order)));
    }

    private static List<JsonObject> select(Store s, Req req, java.util.function.Predicate<JsonObject> test, String order) {
        long me = id(req.user);
        String roomId = req.str("room_id");
        if (roomId != null) memberRoom(s, req, roomId);
        String search = req.strOr("", "search");
        List<JsonObject> found = s.where("chat_messages", m -> {
            JsonObject room = s.findBy("chat_rooms", "id", Json.str(m, "room_id"));
            if (room == null || !isMember(room, me) || Json.contains(Json.array(m, "hidden_for"), me)) return false;
            if (roomId != null && !roomId.equals(Json.str(m, "room_id"))) return false;
            if ("DELETED".equals(Json.str(m, "status")) || !test.test(m)) return false;
            JsonObject doc = Json.obj(m, "document");
            JsonObject media = Json.obj(m, "media");
            return search.isEmpty()
                || Json.str(m, "message", "").replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                || userName(s, Json.num(m, "sender_id", 0)).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                || (doc != null && Json.str(doc, "file_name", "").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                || (media != null && Json.str(media, "file_name", "").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                || Json.strings(Json.array(m, "link")).toString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
        });
        found.sort((a, b) -> order.equals("seq")
            ? Long.compare(Json.num(b, "seq", 0), Json.num(a, "seq", 0))
            : Json.str(b, order, "").compareTo(Json.str(a, order, "")));
        int limit = (int) req.num(0, "limit");
        int offset = (int) req.num(0, "offset", "skip");
        return Paging.cut(found, offset, limit);
    }

    static Reply search(Store s, Req req) {
        req.need("room_id");
        return messages(s, req, m -> true, "seq");
    }

    /** Threads the user follows: messages with replies, the user among their followers and not unfollowed. */
    static Reply threadList(Store s, Req req) {
        long me = id(req.user);
        return messages(s, req, m -> {
            String id = Json.str(m, "id");
            return Json.contains(Json.array(m, "followers"), me) && !Json.contains(Json.array(m, "unfollowed"), me)
                && s.first("chat_messages", r -> id.equals(Json.str(r, "parent_id"))) != null;
        }, "seq");
    }

    static Reply mediaList(Store s, Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject m : select(s, req, m -> Json.obj(m, "media") != null, "seq")) {
            JsonObject media = Json.obj(m, "media");
            JsonObject msg = messageOut(s, req, m, false);
            out.add(Json.o("created_at", Json.str(m, "created_at"), "extension", Json.str(media, "extension", ""),
                "file_name", Json.str(media, "file_name", ""), "id", Json.str(m, "id"), "message", Json.str(m, "message", ""),
                "message_id", Json.str(m, "id"), "url", url(req, Json.str(media, "url", "")), "created_by", Json.num(m, "sender_id", 0),
                "file_size", Json.dbl(media, "file_size", 0), "name", userName(s, Json.num(m, "sender_id", 0)),
                "room_id", Json.str(m, "room_id"), "room_name", msg.get("room_name").getAsString(),
                "from", Json.num(m, "sender_id", 0), "to", msg.get("to"), "parent_id", Json.str(m, "parent_id", ""),
                "is_gdrive", Json.num(media, "is_gdrive", 0)));
        }
        return Reply.ok("Success", out).with("notif", null);
    }

    // ---- uploads and employees ----

    /** Keeps the bytes under the documents host; size is answered in KB as the app shows it. */
    static Reply upload(Store s, Req req, boolean toRoom) {
        Req.FilePart f = req.file("fileKey");
        if (f == null && !req.files.isEmpty()) f = req.files.get(0);
        if (f == null || f.bytes.length == 0) return Reply.fail(400, "Bad request", "fileKey is required");
        if (f.bytes.length > MAX_UPLOAD) return Reply.fail(413, "Maksimum file upload is 5 MB", "Maksimum file upload is 5 MB");
        String roomId = toRoom ? req.str("room_id") : null;
        if (toRoom) memberRoom(s, req, roomId);
        String name = f.filename == null || f.filename.isEmpty() ? "file" : f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String stored = s.nextId("chat_upload_seq") + "-" + name;
        String path = Router.DOCS + cusId(req.user) + "/chat/" + (toRoom ? roomId : "rooms") + "/" + stored;
        s.putFile(path, f.bytes, f.contentType);
        s.insert("chat_uploads", Json.o("file_name", stored, "path", path, "room_id", roomId, "account_id", id(req.user)));
        return Reply.json(200, Json.o("response_code", 200, "message", "File has been uploaded", "extension", ext,
            "file_name", stored, "size", f.bytes.length / 1024.0, "url", url(req, path)));
    }

    static Reply deleteUpload(Store s, Req req) {
        req.need("file_name");
        JsonObject up = s.first("chat_uploads", u -> req.str("file_name").equals(Json.str(u, "file_name"))
            && Json.num(u, "account_id", -1) == id(req.user));
        if (up == null) return Reply.fail(404, "File not found", "No upload named " + req.str("file_name"));
        s.all("chat_uploads").remove(up);
        return Reply.ok("File has been deleted", null);
    }

    /** Active employees of the company, narrowed by branch (cus_id), department and name. */
    static Reply employees(Store s, Req req) {
        CoreRoutes.sameCustomer(req);
        long cus = cusId(req.user);
        List<String> branches = req.list("filter_company");
        List<String> departments = req.list("filter_department");
        String name = req.strOr("", "filter_name").toLowerCase(Locale.ROOT);
        List<JsonObject> users = s.where("users", u -> Json.num(u, "cus_id", -1) == cus && Json.bool(u, "active", true)
            && Paging.in(u, "cus_id", branches) && Paging.in(u, "department_id", departments)
            && Json.str(u, "name", "").toLowerCase(Locale.ROOT).contains(name));
        users.sort(Comparator.comparing(u -> Json.str(u, "name", "").toLowerCase(Locale.ROOT)));
        JsonArray data = new JsonArray();
        for (JsonObject u : users) {
            data.add(Json.o("account_id", id(u), "employeeName", Json.str(u, "name", ""), "u_image", url(req, Json.str(u, "photo", "")), "u_name", Json.str(u, "name", "")));
        }
        JsonArray branchList = new JsonArray();
        JsonObject customer = s.customer(cus);
        branchList.add(Json.o("cus_id", cus, "cus_name", Json.str(customer, "name", "")));
        JsonArray departmentList = new JsonArray();
        for (JsonObject d : s.where("departments", d -> Json.num(d, "cus_id", -1) == cus)) {
            departmentList.add(Json.o("cus_id", cus, "department_code", Json.str(d, "code", ""), "department_name", Json.str(d, "name", ""), "id", Json.num(d, "id", 0)));
        }
        return Reply.json(200, Json.o("response_code", 200, "message", "Success", "data", data, "branch_list", branchList,
            "department_list", departmentList, "count", data.size()));
    }
}
