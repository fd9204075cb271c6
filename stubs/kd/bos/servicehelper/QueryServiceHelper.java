/*
 * Stand-in for the host platform: reads flat rows from the in-memory tables. Each row holds the
 * fields asked for; a reference reads as the id it holds.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : DB.rows(entity, filters)) {
            DynamicObject row = new DynamicObject(stored.getDynamicObjectType());
            for (String field : fields.split(",")) {
                Object value = stored.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
