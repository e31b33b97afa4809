// Stand-in for the Cosmic platform class QFilter, written from this project's calls.
package kd.bos.orm.query;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

/**
 * Conditions ANDed together. A property is a dot path through references and entry rows (any row matches),
 * or YEAR(path), the calendar year of a date. As in SQL, a null on either side never matches.
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    /** Stand-in's own: whether the object meets every condition. */
    public boolean matches(DynamicObject obj) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            boolean isYear = property.startsWith("YEAR(");
            List<Object> found = new ArrayList<>();
            collect(obj, (isYear ? property.substring(5, property.length() - 1) : property).split("\\."), 0, found);
            boolean matched = false;
            for (Object left : found) {
                if (isYear && left instanceof Date) {
                    left = ((Date) left).toInstant().atZone(ZoneId.systemDefault()).getYear();
                }
                matched |= compare(left, (String) condition[1], condition[2]);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        }
    }

    private static boolean compare(Object left, String cp, Object right) {
        if (left == null || right == null) {
            return false;
        }
        // Only =, !=, > and in are handled here, while the platform's QFilter also takes operators
        // such as < and like, for which this stub throws.
        switch (cp) {
            case "=":
                return DataStore.key(left).equals(DataStore.key(right));
            case "!=":
                return !DataStore.key(left).equals(DataStore.key(right));
            case ">":
                return DataStore.compare(left, right) > 0;
            case "in":
                Collection<?> values = right instanceof Collection ? (Collection<?>) right : Arrays.asList((Object[]) right);
                for (Object value : values) {
                    if (value != null && DataStore.key(left).equals(DataStore.key(value))) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("The stand-in has no operator " + cp);
        }
    }
}
