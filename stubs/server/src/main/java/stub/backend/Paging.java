// Part of the local stand-in backend for this app: sorting, filtering and paging of store records.
package stub.backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** List helpers for list routes: read skip/limit/order from the request, sort, cut a page. */
public final class Paging {
    /** One page and the count before paging. */
    public static final class Page {
        public final List<JsonObject> items;
        public final int total;

        Page(List<JsonObject> items, int total) {
            this.items = items;
            this.total = total;
        }
    }

    private Paging() {
    }

    /**
     * Sorts by the request's order field (keys order_by, order, sort_by, orderBy; else defaultField)
     * and direction (sort_order, sortOrder, sort: "ASC"/"DESC"; else defaultDesc), then cuts
     * skip (skip, offset; or page * limit with page from 1) and limit (limit, per_page; 0 = all).
     */
    public static Page page(Collection<JsonObject> records, Req req, String defaultField, boolean defaultDesc) {
        String field = req.strOr(defaultField, "order_by", "order", "sort_by", "orderBy");
        String dir = req.str("sort_order", "sortOrder", "sort");
        boolean desc = dir == null ? defaultDesc : dir.equalsIgnoreCase("DESC");
        int limit = (int) req.num(0, "limit", "per_page");
        int skip = (int) req.num(-1, "skip", "offset");
        if (skip < 0) {
            long page = req.num(1, "page");
            skip = (int) Math.max(0, (page - 1) * limit);
        }
        List<JsonObject> sorted = sort(records, field, desc);
        return new Page(cut(sorted, skip, limit), sorted.size());
    }

    /** A sorted copy: numbers compare as numbers, dates/texts as text, missing values last. */
    public static List<JsonObject> sort(Collection<JsonObject> records, String field, boolean desc) {
        List<JsonObject> out = new ArrayList<>(records);
        if (field == null || field.isEmpty()) return out;
        Comparator<JsonObject> c = (a, b) -> compare(Json.str(a, field), Json.str(b, field));
        out.sort(desc ? c.reversed() : c);
        return out;
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    public static List<JsonObject> cut(List<JsonObject> records, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), records.size());
        int to = limit > 0 ? Math.min(records.size(), from + limit) : records.size();
        return new ArrayList<>(records.subList(from, to));
    }

    /** Whether the record's field is one of the values (texts); an empty value list matches all. */
    public static boolean in(JsonObject record, String field, Collection<String> values) {
        return values.isEmpty() || values.contains(Json.str(record, field));
    }

    /** Whether the record's date field falls in [from, to] (either bound may be null). */
    public static boolean between(JsonObject record, String field, LocalDate from, LocalDate to) {
        LocalDate d = Times.date(Json.str(record, field));
        if (d == null) return false;
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    /** Whether any of the fields contains the text, ignoring case; a blank text matches all. */
    public static boolean search(JsonObject record, String text, String... fields) {
        if (text == null || text.trim().isEmpty()) return true;
        String t = text.trim().toLowerCase();
        for (String f : fields) {
            String v = Json.str(record, f);
            if (v != null && v.toLowerCase().contains(t)) return true;
        }
        return false;
    }
}
