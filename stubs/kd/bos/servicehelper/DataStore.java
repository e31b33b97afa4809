// The stand-in's own storage behind the Cosmic service helpers: a table per entity name, in memory.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Objects are kept and handed out as the same instances, so a change made to a loaded object is made to the
 * stored row. Pks meet by their string form.
 */
public final class DataStore {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    /** Business keys of the bills in a running workflow process. */
    private static final Set<String> PROCESSES = new HashSet<>();
    /** "entity:id" of a source bill, to the target entities and the ids of the bills pushed from it. */
    private static final Map<String, Map<String, HashSet<Long>>> LINKS = new HashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    /** Host: empties every table, the running processes and the links. */
    public static synchronized void clear() {
        TABLES.clear();
        PROCESSES.clear();
        LINKS.clear();
    }

    public static synchronized boolean inProcess(String businessKey) {
        return PROCESSES.contains(businessKey);
    }

    public static synchronized void startProcess(String businessKey) {
        PROCESSES.add(businessKey);
    }

    public static synchronized Map<String, HashSet<Long>> targetsOf(String entity, Long billId) {
        return LINKS.computeIfAbsent(entity + ":" + billId, key -> new HashMap<>());
    }

    /** The string form that pks meet by; a DynamicObject stands for its pk. */
    public static String key(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    /** Dates by time, numbers as BigDecimal, anything else by its string form. */
    public static int compare(Object left, Object right) {
        if (left instanceof java.util.Date && right instanceof java.util.Date) {
            return ((java.util.Date) left).compareTo((java.util.Date) right);
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return key(left).compareTo(key(right));
    }

    static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            boolean matches = true;
            for (int i = 0; filters != null && i < filters.length && matches; i++) {
                matches = filters[i].matches(obj);
            }
            if (matches) {
                found.add(obj);
            }
        }
        return found;
    }

    static synchronized DynamicObject get(String entity, Object pk) {
        return pk == null ? null : table(entity).get(key(pk));
    }

    /**
     * Stores the object and, recursively, the rows of its entry collections, each under its type's name and
     * carrying the id of the object that holds it as billid.
     */
    public static synchronized void save(DynamicObject obj) {
        if ("0".equals(key(obj))) {
            while (contains(String.valueOf(nextId))) {
                nextId++;
            }
            obj.set("id", nextId++);
        }
        table(obj.getDataEntityType().getName()).put(key(obj), obj);
        for (DynamicObject row : rowsOf(obj)) {
            row.set("billid", obj.getPkValue());
            save(row);
        }
    }

    /** Removes the stored object of that pk (or that object) and its entry rows. */
    public static synchronized void remove(String entity, Object pkOrObject) {
        DynamicObject stored = get(entity, pkOrObject);
        if (stored != null) {
            table(entity).remove(key(stored));
            for (DynamicObject row : rowsOf(stored)) {
                remove(row.getDataEntityType().getName(), row);
            }
        }
    }

    /** The stored objects that are no entry row of another: the bills and base data. */
    public static synchronized List<DynamicObject> roots() {
        Set<DynamicObject> rows = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> all = new ArrayList<>();
        for (Map<String, DynamicObject> table : TABLES.values()) {
            for (DynamicObject obj : table.values()) {
                all.add(obj);
                rows.addAll(rowsOf(obj));
            }
        }
        all.removeIf(rows::contains);
        return all;
    }

    private static List<DynamicObject> rowsOf(DynamicObject obj) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) value);
            }
        }
        return rows;
    }

    private static boolean contains(String pk) {
        for (Map<String, DynamicObject> table : TABLES.values()) {
            if (table.containsKey(pk)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }
}
