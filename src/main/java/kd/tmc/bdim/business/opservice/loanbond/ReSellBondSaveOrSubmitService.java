/*
 * On save or submit, rebuilds the push-down link for every bill whose resellbond flag is set and
 * leaves other bills alone. Nothing is written back here; the audit service does that. getSelector
 * adds id, resellbond, initbondnof7 and loancontractbill so that BondHelper has these fields on
 * each bill.
 */
package kd.tmc.bdim.business.opservice.loanbond;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bdim.common.helper.BondHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReSellBondSaveOrSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("resellbond");
        selector.add("initbondnof7");
        selector.add("loancontractbill");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> reSellBills = Arrays.stream(dataEntities).
                filter(reSellBill -> reSellBill.getBoolean("resellbond")).
                collect(Collectors.toList());
        // Returns with no work when no bill in the batch is marked as resold.
        if (EmptyUtil.isEmpty(reSellBills)) {
            return;
        }
        for (DynamicObject reSellBill : reSellBills) {
            //重建下推链路关系
            BondHelper.reBuildUpBillBotpLink(reSellBill);
        }
    }
}
