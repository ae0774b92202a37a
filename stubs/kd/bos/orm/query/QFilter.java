/* Stand-in for the platform's query filter: a condition with and/or nests. and/or change the filter and
 * return it; the stand-in store evaluates it (kd.bos.standin.FilterEval). */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Nest nest : nests) {
            copy.nests.add(new Nest(nest.isAnd(), nest.getFilter().copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            text.append(' ').append(valueText(value));
        }
        if (nests.isEmpty()) {
            return text.toString();
        }
        text.insert(0, '(').append(')');
        for (Nest nest : nests) {
            text.append(nest.isAnd() ? " AND " : " OR ").append('(').append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    private static String valueText(Object value) {
        if (value == null) {
            return "null";
        }
        List<String> items = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> items.add(valueText(v)));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(valueText(Array.get(value, i)));
            }
        } else {
            return value instanceof String ? "'" + value + "'" : value.toString();
        }
        return "(" + String.join(",", items) + ")";
    }

    /** A filter joined to another by and or or. */
    public static class Nest implements Serializable {

        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        Nest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
