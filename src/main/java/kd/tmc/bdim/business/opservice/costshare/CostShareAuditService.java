/*
 * Splits each approved, not-yet-split bond cost amortization bill into one bill per unlocked
 * amortization entry, and copies the bill's rate onto its source bond. process keeps only bills
 * whose day is 0, writes irr onto the loaded bond records for interest-type bills, then calls
 * setEntryToBill before saving the bonds. setEntryToBill reuses the original bill for the first
 * unlocked entry and clones it for each other entry. It then records push-down links from the bond
 * to the clones, saves every bill and registers the clones with the voucher white list.
 * createBillFromEntry is the shared step that copies one entry's period and amounts onto a bill.
 */
package kd.tmc.bdim.business.opservice.costshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class CostShareAuditService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only bills with day 0 are split; a bill made by createBillFromEntry carries its entry's
        // e_day, so the filter decides which bills this audit handles.
        dataEntities = Arrays.stream(dataEntities).
                filter(o -> o.getInt("day") == 0).
                toArray(DynamicObject[]::new);

        // Nothing is loaded or saved when no bill passes the filter.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        //当前审核中债券成本摊销单的源单id
        Set<Object> sourceBillIds = Arrays.stream(dataEntities).
                map(o -> o.getLong("sourcebillid")).
                collect(Collectors.toSet());
        // Only id and irr are loaded, so saving these bonds below changes only the rate.
        DynamicObject[] bonds = TmcDataServiceHelper.load("cfm_loanbill_bond",
                "id,irr", new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        //当前审核中bond的数据和sourcebillid的数据对应
        Map<Object, DynamicObject> bondMap = Arrays.stream(bonds).
                collect(Collectors.toMap(DataEntityBase::getPkValue, bond -> bond));
        for (DynamicObject bill : dataEntities) {
            Object sourceBillId = bill.get("sourcebillid");
            DynamicObject bond = bondMap.get(sourceBillId);
            // The rate is copied only for interest-type sharing; other bonds are still saved
            // unchanged.
            if (ShareTypeEnum.isInterest(bill.getString("freesharetype"))) {
                bond.set("irr", bill.get("irr"));
            }
        }
        setEntryToBill(dataEntities);
        SaveServiceHelper.save(bonds);
    }

    /**
     * Side effects run in a fixed order: bills are built, then links are saved, then bills are
     * saved, then clones are sent to the white list.
     */
    private void setEntryToBill(DynamicObject[] datas) {
        // 1.把分录扩展成为单据
        List<DynamicObject> dataList = new ArrayList<>();
        List<Pair<Long, Long>> srcTarIds = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            DynamicObjectCollection entryColls = data.getDynamicObjectCollection("entryentity");
            // Locked entries are skipped; the list stays in entry order, so the earliest unlocked
            // entry goes to the original bill.
            List<DynamicObject> entrys =  entryColls.parallelStream()
                    .filter(o->!o.getBoolean("e_islock"))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(entrys)) {
                DynamicObject entry = entrys.get(0);
                // 第一个分录数据保持原id填充进去即可
                dataList.add(createBillFromEntry(entry, data));
                // The first entry is removed so the ID count and the loop below cover only the
                // clones. For example, 3 unlocked entries give the original bill plus 2 new IDs
                // and 2 link pairs.
                entrys.remove(entry);
            }
            long[] idsArr = DB.genLongIds(data.getDynamicObjectType().getAlias(), entrys.size());
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // Each clone gets a fresh id and an empty entry list, so it carries only the one
                // entry's values set by createBillFromEntry.
                DynamicObject newBill = TmcDataServiceHelper.clone(data);
                newBill.set("id", idsArr[i]);
                newBill.getDynamicObjectCollection("entryentity").clear();
                dataList.add(createBillFromEntry(entry, newBill));
                // Only clones get a link pair; the original bill keeps its existing link.
                srcTarIds.add(Pair.of(data.getLong("sourcebillid"), newBill.getLong("id")));
            }
            entrys.clear();
        }

        // 2.保存下推关系
        if(srcTarIds.size() > 0){
            TmcBotpHelper.batchSaveRelation("cfm_loanbill_bond", "bdim_costshare", srcTarIds);
        }

        // 3.保存所有摊销信息
        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));

        // 4.新生成单据与公司的对应关系统一传递给凭证白名单
        Set<Long> billIds = srcTarIds.stream()
                .map(o -> o.getRight()).collect(Collectors.toSet());
        // The map is limited to the clone IDs from srcTarIds, and each ID points to its company
        // id; for a repeated id the later value wins.
        Map<Long,Long> billIdToSorgMap = dataList.stream()
                .filter(o -> billIds.contains(o.getLong("id")))
                .collect(Collectors.toMap(k -> k.getLong("id")
                        , v -> v.getDynamicObject("company").getLong("id")
                        , (v1, v2) -> v2));
        VoucherHelper.voucherWhiteListOpe("bdim_costshare", "audit"
                , new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
    }

    /**
     * Overwrites the period dates, amounts and day on the given bill itself and returns that same
     * object, so the caller's bill is changed in place.
     */
    private DynamicObject createBillFromEntry(DynamicObject entry, DynamicObject data) {
        data.set("periodstartdate", entry.getDate("e_startdate"));
        data.set("periodenddate", entry.getDate("e_enddate"));
        data.set("accrualinterest", entry.getBigDecimal("e_accrualinterest"));
        data.set("payinterest", entry.getBigDecimal("e_payinterest"));
        data.set("shareamount", entry.getBigDecimal("e_shareamount"));
        data.set("adjustmentamount", entry.getBigDecimal("e_adjustmentamount"));
        data.set("actualamount", entry.getBigDecimal("e_actualamount"));
        data.set("day", entry.getInt("e_day"));
        return data;
    }
}
