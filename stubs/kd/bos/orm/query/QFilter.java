/*
 * Stand-in for the Cosmic platform (kd.bos): a query condition "property cp value" with conditions joined by and/or,
 * applied in order ((this AND a) OR b). toString() writes it as text that of(...) reads back.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Operators known to of(...), longest first. */
    private static final String[] CPS = {"is not null", "is null", "not like", "not in", "like", "in", "<>", "!=", ">=",
        "<=", "=", ">", "<"};

    private final String property;
    private String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined conditions; deep also lists those joined to them, each after its own. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (deep) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Reads a condition written by toString(); "?" takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        Parser parser = new Parser(expression, params);
        QFilter filter = parser.filter();
        parser.skip();
        if (parser.pos < expression.length()) {
            throw new IllegalArgumentException("cannot read filter at " + parser.pos + ": " + expression);
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.toLowerCase(Locale.ROOT).startsWith("is ")) {
            sb.append(' ').append(text(value));
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String text(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : (Collection<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(text(item));
            }
            return sb.append(')').toString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private static final class Parser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.s = s;
            this.params = params;
        }

        QFilter filter() {
            QFilter filter = primary();
            while (true) {
                skip();
                if (s.regionMatches(true, pos, "AND ", 0, 4)) {
                    pos += 4;
                    filter.and(primary());
                } else if (s.regionMatches(true, pos, "OR ", 0, 3)) {
                    pos += 3;
                    filter.or(primary());
                } else {
                    return filter;
                }
            }
        }

        private QFilter primary() {
            skip();
            if (s.startsWith("(", pos)) {
                pos++;
                QFilter filter = filter();
                expect(")");
                return filter;
            }
            int start = pos;
            while (pos < s.length() && !Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            String property = s.substring(start, pos);
            skip();
            String cp = null;
            for (String candidate : CPS) {
                if (s.regionMatches(true, pos, candidate, 0, candidate.length())) {
                    cp = s.substring(pos, pos + candidate.length());
                    break;
                }
            }
            if (cp == null) {
                throw new IllegalArgumentException("no operator at " + pos + ": " + s);
            }
            pos += cp.length();
            return new QFilter(property, cp, cp.toLowerCase(Locale.ROOT).startsWith("is ") ? null : value());
        }

        private Object value() {
            skip();
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                List<Object> list = new ArrayList<>();
                skip();
                while (!s.startsWith(")", pos)) {
                    list.add(value());
                    skip();
                    if (s.startsWith(",", pos)) {
                        pos++;
                    }
                    skip();
                }
                pos++;
                return list;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (pos++; !(s.charAt(pos) == '\'' && !s.startsWith("''", pos)); pos++) {
                    sb.append(s.charAt(pos));
                    if (s.startsWith("''", pos)) {
                        pos++;
                    }
                }
                pos++;
                return sb.toString();
            }
            if (c == '?') {
                pos++;
                return params[param++];
            }
            int start = pos;
            while (pos < s.length() && ",) ".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            String word = s.substring(start, pos);
            if ("null".equalsIgnoreCase(word)) {
                return null;
            }
            if ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word)) {
                return Boolean.valueOf(word);
            }
            return word.contains(".") ? (Object) new java.math.BigDecimal(word) : (Object) Long.valueOf(word);
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private void expect(String text) {
            skip();
            if (!s.startsWith(text, pos)) {
                throw new IllegalArgumentException("expected " + text + " at " + pos + ": " + s);
            }
            pos += text.length();
        }
    }
}
