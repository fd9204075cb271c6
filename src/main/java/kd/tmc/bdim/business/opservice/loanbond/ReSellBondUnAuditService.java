/*
 * Handles unapproval of resold bond bills in beforeCommit, and process is empty. It loads the
 * initial bond issue bill for each resold bill, keys them by id and passes the map to BondHelper's
 * write-back. It then saves those bills and sends their loan contract ids on for the plan bill
 * write-back. Unlike approval, it does not rebuild the push-down link. getSelector adds the fields
 * that the write-back reads.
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

public class ReSellBondUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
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
        // Only bills with resellbond set are handled; the whole step is skipped when there are
        // none.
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

        for (DynamicObject reSellBill : dataEntities) {
            if (reSellBill.getBoolean("resellbond")) {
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
