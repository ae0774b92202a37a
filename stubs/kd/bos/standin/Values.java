/* Part of the platform stand-in (not a platform API): value conversion and comparison by field kind. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers compare as BigDecimal by compareTo, so 1.0 and 1 are the same, and null sorts before any
 * other value.
 */
public final class Values {

    private Values() {
    }

    public static Object defaultOf(String kind) {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value to the kind of the field it is stored in. */
    public static Object convert(String kind, Object value) {
        if (value == null || kind == null) {
            return value;
        }
        switch (kind) {
            case "text":
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                return value instanceof Date ? format((Date) value) : value.toString();
            case "decimal":
                return toDecimal(value);
            case "integer":
                // Goes through a decimal and truncates, so "2.7" gives 2.
                return toDecimal(value).intValue();
            case "long":
                return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        // Blank text gives zero, and text that is no number throws NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        // Only "1" or "true" in any case give true, so null gives false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Longer text must carry seconds too; text of ten characters or fewer parses as a date at
        // midnight, local time.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The value a filter or an order compares: base data by its id, numbers as decimals. */
    public static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return toDecimal(value);
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Compares two values, numbers numerically even when one side is a numeric text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = comparable(left);
        Object b = comparable(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            // A number against text that is no number compares as text, so 10 sorts before "9x".
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(toDate(a), toDate(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object left, Object right) {
        return compare(left, right) == 0;
    }

    private static BigDecimal numberOrNull(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
