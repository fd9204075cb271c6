/*
 * Stand-in for the host platform: a query condition. and() adds a condition to this same filter.
 * Operators: "=", "!=", "in", "not in" (a collection or an array) and ">". A property that holds a
 * referenced object compares by that object's id.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets every condition of this filter. */
    public boolean test(DynamicObject row) {
        return conditions.stream().allMatch(c -> matches(row.get((String) c[0]), (String) c[1], c[2]));
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(Object actual, String cp, Object value) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return Objects.equals(actual, value);
            case "!=":
                return !Objects.equals(actual, value);
            case "in":
                return in(actual, value);
            case "not in":
                return !in(actual, value);
            case ">":
                return actual != null && ((Comparable<Object>) actual).compareTo(value) > 0;
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    private static boolean in(Object actual, Object values) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values : Arrays.asList((Object[]) values);
        return list.contains(actual);
    }
}
