/*
 * Stand-in for the treasury base library: keeps the voucher white list, the bills that may make
 * vouchers, as rows of an in-memory table keyed by bill id.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherHelper {
    public static final String WHITE_LIST_TABLE = "voucher_whitelist";

    /** Puts the bills on the white list, with their org, or takes them off when add is false. */
    public static void voucherWhiteListOpe(String entity, String operation, List<Long> billIds,
                                           Map<Long, Long> billIdToOrg, boolean add) {
        for (Long billId : billIds) {
            if (!add) {
                DB.table(WHITE_LIST_TABLE).remove(billId);
                continue;
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType(WHITE_LIST_TABLE));
            row.set("id", billId);
            row.set("entity", entity);
            row.set("operation", operation);
            row.set("org", billIdToOrg.get(billId));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
