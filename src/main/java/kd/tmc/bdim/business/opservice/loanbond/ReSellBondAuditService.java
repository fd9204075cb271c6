/*
 * Handles approval of bond bills marked as resold: the work runs in beforeCommit, and process is
 * empty. For each bill with resellbond set, it rebuilds the push-down link and writes amounts and
 * dates back onto its initial bond issue bill. The initial bond bills are loaded once, keyed by id
 * and shared with BondHelper. After they are saved, their loan contract ids go to BondHelper so it
 * can update the bond plan bills. getSelector adds the fields these steps read.
 */
package kd.tmc.bdim.business.opservice.loanbond;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bdim.common.helper.BondHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReSellBondAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // The extra fields must be loaded on the bills, or initbondnof7_id and the flags read
        // below would be missing.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("resellbond");
        selector.add("initbondnof7");
        selector.add("loancontractbill");
        selector.add("lastrepaydate");
        selector.add("lastpowerdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Bills without resellbond are ignored, and the method returns early when none remain.
        List<DynamicObject> reSellBills = Arrays.stream(dataEntities).
                filter(reSellBill -> reSellBill.getBoolean("resellbond")).
                collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reSellBills)) {
            return;
        }
        //初始债券发行单id
        Object[] bondIds = reSellBills.stream().map(o -> o.getLong("initbondnof7_id")).toArray();
        //债券发行单
        DynamicObject[] initBondBills = TmcDataServiceHelper.load("cfm_loanbill_bond",
                "id,loancontractbill,resellableamt,buybacktotalamt,reselltotalamt,canceltotalamt,lastrepaydate,lastpowerdate",
                new QFilter("id", "in", bondIds).toArray());
        //以债券id为key组装债券map
        Map<Object, DynamicObject> idInitBondBillMap = Arrays.stream(initBondBills).
                collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));

        // The link is rebuilt before the write-back for each bill.
        for (DynamicObject reSellBill : dataEntities) {
            if (reSellBill.getBoolean("resellbond")) {
                //重建下推链路关系
                BondHelper.reBuildUpBillBotpLink(reSellBill);
                //回写债券发行单
                BondHelper.writebackBondBillAndOtherInfo(reSellBill, idInitBondBillMap);
            }
        }
        //保存债券发行单
        SaveServiceHelper.save(initBondBills);

        //初始债券发行计划合同id
        List<Long> loanContractBillIds = Arrays.stream(initBondBills)
                .map(o -> o.getLong("loancontractbill_id"))
                .collect(Collectors.toList());
        //回写债券发行计划单
        BondHelper.writebackInitBondPlanBill(loanContractBillIds);
    }
}
