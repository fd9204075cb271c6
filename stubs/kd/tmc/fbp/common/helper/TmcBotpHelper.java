/*
 * Stand-in for the treasury base library: saves push-down links between bills as rows of the
 * in-memory link table. A new link replaces the one that the same target had from the same source
 * type, so a target has one link from each source type.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TmcBotpHelper {
    public static final String LINK_TABLE = "botp_link";

    /** Saves one link a pair of (source bill id, target bill id). */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> pairs) {
        for (Pair<Long, Long> pair : pairs) {
            DB.table(LINK_TABLE).values().removeIf(link -> sourceEntity.equals(link.getString("sourceentity"))
                    && targetEntity.equals(link.getString("targetentity"))
                    && pair.getRight().equals(link.get("targetid")));
            DynamicObject link = new DynamicObject(new DynamicObjectType(LINK_TABLE));
            link.set("sourceentity", sourceEntity);
            link.set("sourceid", pair.getLeft());
            link.set("targetentity", targetEntity);
            link.set("targetid", pair.getRight());
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }
}
