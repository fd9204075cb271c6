/*
 * Stand-in for the host platform: saves bills into the in-memory tables. A bill without id gets
 * one; a stored bill takes the saved bill's properties over its own, so a bill loaded with only
 * some fields changes only those.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SaveServiceHelper {

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", DB.genLongIds(bill.getDynamicObjectType().getAlias(), 1)[0]);
            }
            DynamicObject stored = DB.table(bill.getDynamicObjectType().getName())
                    .computeIfAbsent(bill.getPkValue(), id -> new DynamicObject(bill.getDynamicObjectType()));
            bill.copyTo(stored, null);
        }
    }
}
