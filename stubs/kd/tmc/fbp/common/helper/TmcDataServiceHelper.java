/*
 * Stand-in for the treasury base library: loads bills from the in-memory tables. A loaded bill is
 * a copy holding its id and the fields asked for, so saving it back changes only those.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<String> names = new ArrayList<>(Arrays.asList(fields.split(",")));
        names.add("id");
        return DB.rows(entity, filters).stream()
                .map(row -> row.copyTo(new DynamicObject(row.getDynamicObjectType()), names))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    /** A deep copy: the entry rows are copied too. */
    public static DynamicObject clone(DynamicObject bill) {
        return bill.copyTo(new DynamicObject(bill.getDynamicObjectType()), null);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DB.rows(entity, filters).isEmpty();
    }
}
