// Part of the local stand-in backend for this app: the start area's routes (need help, a colleague's profile).
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static stub.backend.CoreRoutes.cusId;
import static stub.backend.CoreRoutes.id;
import static stub.backend.Router.API;

/** support-add (the personal detail screen's "need help") and wmsusers/show (a colleague's profile). */
public final class StartRoutes {
    private StartRoutes() {
    }

    public static void register(Router r, Store s) {
        r.post(API + "support-add", req -> supportAdd(s, req));
        r.post(API + "wmsusers/show", req -> showUser(s, req));
    }

    /**
     * Stores the ticket and answers with the mails the app then posts to send-mail, one for the
     * customer's administrator (the support desk of this stand-in).
     */
    static Reply supportAdd(Store s, Req req) {
        JsonObject u = req.user;
        String subject = req.strOr("", "subject").trim();
        String message = req.strOr("", "message", "description").trim();
        if (subject.isEmpty() || message.isEmpty()) {
            return Reply.fail(400, "Subject and message are required", "Subject and message are required");
        }
        JsonObject ticket = s.insert("support_tickets", Json.o(
            "account_id", id(u), "cus_id", cusId(u), "subject", subject, "message", message,
            "platform", req.strOr("", "platform"), "app_version", req.strOr("", "app_version"),
            "status", "open", "created_at", s.now(u).format(Times.DATE_TIME)));
        JsonArray mails = new JsonArray();
        String admin = Json.str(s.customer(cusId(u)), "admin_email");
        if (admin != null && !admin.isEmpty()) {
            JsonArray bcc = new JsonArray();
            mails.add(Json.o(
                "data", Json.o("ticket_id", ticket.get("id"), "name", Json.str(u, "name", ""), "email", Json.str(u, "email", ""),
                    "subject", subject, "message", message, "created_at", Json.str(ticket, "created_at")),
                "bcc", bcc, "cc", "",
                "file_name", "support-request",
                "from", Json.str(s.settings(), "mail_from", ""),
                "from_name", Json.str(s.settings(), "mail_from_name", ""),
                "subject", "Support: " + subject,
                "to", admin));
        }
        return Reply.ok("Your message has been sent to our support team", null).with("email", mails);
    }

    /** One account of the caller's customer, in the profile list row shape. */
    static Reply showUser(Store s, Req req) {
        long uid = req.num(0, "u_id", "id");
        JsonObject u = s.user(uid);
        if (u == null || cusId(u) != cusId(req.user)) return Reply.fail(404, "Not found", "No such user");
        JsonObject dept = s.get("departments", Json.num(u, "department_id", 0));
        JsonArray data = new JsonArray();
        data.add(Json.o(
            "id", id(u), "account_id", id(u), "cus_id", cusId(u),
            "u_name", Json.str(u, "name", ""), "u_email", Json.str(u, "email", ""), "u_nip", Json.str(u, "mem_nip", ""),
            "u_position", Json.str(u, "position", ""), "u_mobile", Json.str(u, "mobile", ""),
            "u_image", CoreRoutes.url(req, Json.str(u, "photo", "")),
            "department_id", Json.num(u, "department_id", 0), "department_name", Json.str(dept, "name", ""),
            "is_approver", Json.num(u, "is_approver", 0)));
        return Reply.ok("Success", data);
    }
}
