/*
 * Blocks saving a bond issuance plan when its sync-draw flag is set but its bond type and interest
 * type do not form an allowed pair. getSelector adds the three fields that validate reads, so they
 * are loaded before validate runs. Each entity is checked on its own and gets at most one error.
 */
package kd.tmc.bdim.business.validate.bond;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bdim.common.enums.BondTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BondIssuancePlanSaveValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("issyncdraw");
        sel.add("bondtype");
        sel.add("interesttype");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bondBill = extendedDataEntity.getDataEntity();
            boolean syncDraw = bondBill.getBoolean("issyncdraw");
            String bondType = bondBill.getString("bondtype");
            String interestType = bondBill.getString("interesttype");
            //是否同步发行为是时，利率类型应与“债券利率类型”一致；否则，不许保存。
            if (syncDraw && EmptyUtil.isNoEmpty(bondType) && EmptyUtil.isNoEmpty(interestType)) {
                // Only three pairings pass: a fixed-rate bond with fixed interest, a floating-rate
                // bond with float interest, and a zero-coupon bond with fixed interest.
                boolean isFixedRateAndFixedInterest = BondTypeEnum.FIXEDRATEBOND.getValue().equals(bondType)
                        && InterestTypeEnum.FIXED.getValue().equals(interestType);
                boolean isFloatRateAndFloatInterest = BondTypeEnum.FLOATRATEBOND.getValue().equals(bondType)
                        && InterestTypeEnum.FLOAT.getValue().equals(interestType);
                boolean isZeroCouponAndFixedInterest = BondTypeEnum.ZEROCOUPONBOND.getValue().equals(bondType)
                        && InterestTypeEnum.FIXED.getValue().equals(interestType);
                // Example: a zero-coupon bond with float interest makes all three flags false, so
                // the error is added. If either field is empty, this check was already skipped
                // above.
                if (!(isFixedRateAndFixedInterest
                        || isFloatRateAndFloatInterest
                        || isZeroCouponAndFixedInterest)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("同步发行时，“利率类型”应该与“债券利率类型”一致。",
                                    "BondIssuancePlanSaveValidate_1", "tmc-bdim-business"));
                }
            }

        }
    }
}
