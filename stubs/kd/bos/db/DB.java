/*
 * Stand-in for the host platform: the database. The tables live in memory, one per entity name,
 * each mapping an id to its stored bill; ids come from one sequence.
 */
package kd.bos.db;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final AtomicLong LAST_ID = new AtomicLong(100000L);
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    public static long[] genLongIds(String table, int count) {
        return LongStream.range(0, count).map(i -> LAST_ID.incrementAndGet()).toArray();
    }

    /** The stored rows of one entity, by id. */
    public static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    /** The stored rows of one entity that every filter matches. */
    public static List<DynamicObject> rows(String entity, QFilter[] filters) {
        return table(entity).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList());
    }
}
