// Part of the local stand-in backend for this app: the ping hosts, the document file host, the mail API and the Google web APIs.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Hosts other than the WMS and Golang APIs. */
public final class HostRoutes {
    private HostRoutes() {
    }

    public static void register(Router r, Store s) {
        // connectivity / ping hosts: any answer 200 means "online"
        r.getOpen("/", req -> Reply.text(200, "OK"));

        // document and blog files (AppInfo BLOG_URL, CLAIM_DOC_URL, ...; uploads land here too)
        r.prefix("GET", Router.DOCS, false, req -> {
            Store.StoredFile f = s.file(req.path);
            if (f == null) f = s.file(java.net.URLDecoder.decode(req.path, java.nio.charset.StandardCharsets.UTF_8));
            if (f == null) return Reply.json(404, Json.o("response_code", 404, "message", "Not found", "message_detail", "No file at " + req.path));
            return Reply.bytes(200, f.contentType, f.bytes);
        });

        r.postOpen(Router.MAIL + "send-mail", req -> sendMail(s, req));
        r.post(Router.API + "attendance/sendNotif", req -> sendNotif(s, req));

        r.getOpen("/maps/api/geocode/json", req -> geocode(s, req));
        r.getOpen("/maps/api/timezone/json", req -> timezone(s, req));
        r.getOpen("/maps/api/elevation/json", req -> elevation(req));
    }

    // ---- push notifications ----

    /** Keeps the push notification (NotifPayload: to, token, data, notification) in "push_outbox". */
    static Reply sendNotif(Store s, Req req) {
        if (req.params.get("to") == null) return Reply.fail(400, "Bad request", "to is required");
        JsonObject push = Json.o(
            "to", req.params.get("to"),
            "data", req.params.get("data"),
            "notification", req.params.get("notification"),
            "created_at", s.now(null).format(Times.DATE_TIME));
        // The push is only stored in "push_outbox", and no notification reaches any device,
        // although the reply says it has been sent.
        s.insert("push_outbox", push);
        return Reply.ok("Notification has been sent", Json.o("id", push.get("id")));
    }

    // ---- mail ----

    /** Keeps the mail (EmailPayload or EmailSupport body) in the "outbox" collection. */
    static Reply sendMail(Store s, Req req) {
        List<String> to = addresses(req.params.get("to"));
        if (to.isEmpty()) return Reply.fail(400, "Bad request", "to needs at least one e-mail address");
        JsonObject mail = Json.o(
            "to", to,
            "cc", addresses(req.params.get("cc")),
            "bcc", addresses(req.params.get("bcc")),
            "from", req.strOr(Json.str(s.settings(), "mail_from", ""), "from"),
            "from_name", req.strOr(Json.str(s.settings(), "mail_from_name", ""), "from_name"),
            "subject", req.strOr("", "subject"),
            "file_name", req.strOr("", "file_name"),
            "data", req.params.get("data"),
            "created_at", s.now(null).format(Times.DATE_TIME));
        // The mail is only recorded in the "outbox" collection and nothing is delivered, although
        // the reply says "Email has been sent", unlike a real mail service, which would deliver
        // it.
        s.insert("outbox", mail);
        return Reply.ok("Email has been sent", Json.o("id", mail.get("id"), "to", to));
    }

    /** Addresses from a text ("a@x, b@y"), an array, or an array of {email} objects. */
    static List<String> addresses(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.addAll(addresses(x));
        } else if (e.isJsonObject()) {
            out.addAll(addresses(e.getAsJsonObject().get("email")));
        } else {
            for (String a : e.getAsString().split("[,;]")) {
                if (a.trim().contains("@")) out.add(a.trim());
            }
        }
        return out;
    }

    // ---- Google web APIs, answered from the store's offices ----

    /** "lat,lng" -> {lat, lng}, or null. */
    static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim());
            double lng = Double.parseDouble(p[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** All offices (optionally of one customer), nearest first. */
    public static List<JsonObject> officesByDistance(Store s, double lat, double lng, Long cusId) {
        List<JsonObject> offices = s.where("offices", o -> cusId == null || Json.num(o, "cus_id", 0) == cusId);
        offices.sort(Comparator.comparingDouble(o -> distance(lat, lng, Json.dbl(o, "lat", 0), Json.dbl(o, "long", 0))));
        return offices;
    }

    private static Reply googleError(String status, String message) {
        return Reply.json(200, Json.o("results", new JsonArray(), "status", status, "error_message", message));
    }

    static Reply geocode(Store s, Req req) {
        double[] p = latLng(req.str("latlng"));
        if (p == null) return googleError("INVALID_REQUEST", "latlng must be \"lat,lng\"");
        JsonArray results = new JsonArray();
        // Google's reverse geocoding describes what lies at the point, but here every office in
        // the store comes back, nearest first and however far away, so a store without offices
        // gives ZERO_RESULTS for any valid coordinates.
        for (JsonObject o : officesByDistance(s, p[0], p[1], null)) {
            String address = Json.str(o, "address", Json.str(o, "site_name", ""));
            results.add(Json.o(
                "formatted_address", address,
                "address_components", List.of(Json.o("long_name", Json.str(o, "site_name", ""), "short_name", Json.str(o, "site_name", ""), "types", List.of("establishment"))),
                "geometry", Json.o("location", Json.o("lat", Json.dbl(o, "lat", 0), "lng", Json.dbl(o, "long", 0)), "location_type", "APPROXIMATE"),
                "place_id", "office-" + Json.str(o, "site_id", Json.str(o, "id", "")),
                "types", List.of("establishment")));
        }
        return Reply.json(200, Json.o("plus_code", null, "results", results, "status", results.size() == 0 ? "ZERO_RESULTS" : "OK"));
    }

    static Reply timezone(Store s, Req req) {
        double[] p = latLng(req.str("location"));
        if (p == null) return googleError("INVALID_REQUEST", "location must be \"lat,lng\"");
        long ts = req.num(-1, "timestamp");
        if (ts < 0) return googleError("INVALID_REQUEST", "timestamp is required");
        List<JsonObject> near = officesByDistance(s, p[0], p[1], null);
        // Google's Time Zone API answers for the point itself, but here the zone comes from the
        // nearest stored office, or else the store settings; with neither, every location gives
        // ZERO_RESULTS.
        ZoneId zone = near.isEmpty() ? null : Times.zone(Json.str(near.get(0), "timezone_id"));
        if (zone == null) zone = Times.zone(Json.str(s.settings(), "timezone_id"));
        if (zone == null) return Reply.json(200, Json.o("status", "ZERO_RESULTS"));
        Instant at = Instant.ofEpochSecond(ts);
        int raw = zone.getRules().getStandardOffset(at).getTotalSeconds();
        int dst = zone.getRules().getOffset(at).getTotalSeconds() - raw;
        boolean inDst = zone.getRules().isDaylightSavings(at);
        return Reply.json(200, Json.o(
            "dstOffset", dst,
            "rawOffset", raw,
            "status", "OK",
            "timeZoneId", zone.getId(),
            "timeZoneName", zone.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + (inDst ? " (daylight)" : "")));
    }

    /** A made-up but stable terrain: a smooth function of the coordinates, 0 m to about 420 m. */
    static Reply elevation(Req req) {
        String locations = req.str("locations");
        if (locations == null) return googleError("INVALID_REQUEST", "locations is required");
        JsonArray results = new JsonArray();
        for (String one : locations.split("\\|")) {
            double[] p = latLng(one);
            if (p == null) return googleError("INVALID_REQUEST", "bad location " + one);
            // Google's Elevation API returns measured terrain, but these heights come only from
            // this formula of the coordinates, and the resolution is a fixed 19.09 for every
            // point.
            double e = Math.abs(Math.sin(Math.toRadians(p[0] * 7))) * 300 + Math.abs(Math.cos(Math.toRadians(p[1] * 5))) * 120;
            results.add(Json.o(
                "elevation", Math.round(e * 100) / 100.0,
                "location", Json.o("lat", p[0], "lng", p[1]),
                "resolution", 19.09));
        }
        return Reply.json(200, Json.o("results", results, "status", "OK"));
    }
}
