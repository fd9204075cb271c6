/*
 * Stand-in for the host platform: a bill or an entry row, held as named properties. An unset
 * value reads as 0, false, null or BigDecimal.ZERO; an unset entry is created empty. "name_id"
 * with no value of its own reads the id of the object held under "name".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    /**
     * Copies the named properties (all when names is null) onto target and returns it. Entry rows
     * are copied too; a referenced object is shared, as a reference is.
     */
    public DynamicObject copyTo(DynamicObject target, Collection<String> names) {
        values.forEach((name, value) -> {
            if (names == null || names.contains(name)) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = new DynamicObjectCollection();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(row.copyTo(new DynamicObject(row.type), null));
                    }
                    value = rows;
                }
                target.set(name, value);
            }
        });
        return target;
    }
}
