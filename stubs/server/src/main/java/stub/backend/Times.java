// Part of the local stand-in backend for this app: date and time formats the app sends and reads.
package stub.backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public final class Times {
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /** The attendance card date, e.g. "05 March 2025". */
    public static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);

    private static final DateTimeFormatter[] DATE_INPUTS = {
        DATE, LONG_DATE,
        DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH),
    };

    private Times() {
    }

    /**
     * The date part of a date or date-time text in one of the forms the app sends
     * ("2025-03-05", "2025-03-05 08:01:00", "2025-03-05T08:01:00", "05 March 2025", "05-03-2025"); null if none fits.
     */
    public static LocalDate date(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.length() >= 10 && s.charAt(4) == '-' && s.charAt(7) == '-') s = s.substring(0, 10);
        for (DateTimeFormatter f : DATE_INPUTS) {
            try {
                return LocalDate.parse(s, f);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** A "yyyy-MM-dd HH:mm[:ss]" (or ISO 'T') text; a bare date is taken at midnight; null if unreadable. */
    public static LocalDateTime dateTime(String s) {
        if (s == null) return null;
        String t = s.trim().replace('T', ' ');
        if (t.length() == 16) t = t + ":00";
        if (t.length() > 19) t = t.substring(0, 19);
        try {
            return LocalDateTime.parse(t, DATE_TIME);
        } catch (DateTimeParseException e) {
            LocalDate d = date(s);
            return d == null ? null : d.atStartOfDay();
        }
    }

    /** The zone of that id, or null when the id is empty or unknown. */
    public static ZoneId zone(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        try {
            return ZoneId.of(id.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
