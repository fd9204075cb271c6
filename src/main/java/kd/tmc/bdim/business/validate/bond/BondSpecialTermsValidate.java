/*
 * Checks the date rules of a bond bill's special terms and its rate entries. Each bill's
 * repurchase and redeem dates are compared, to the day, against a start date and the expire date.
 * The rows of rate_entry_t are then checked for duplicate effective dates and for effective dates
 * outside the span from start to expiry. Every failed rule adds its own error and no check stops
 * the loop, so one bill can collect several messages.
 */
package kd.tmc.bdim.business.validate.bond;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bdim.business.resource.BdimBusinessResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>@Description: 债券特殊条款表单校验类 </p>
 */
public class BondSpecialTermsValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the header dates, the rate entry fields and the resale fields so that they are
        // loaded with the bill.
        List<String> sel = super.getSelector();
        sel.add("startintdate");    // 起息日期
        sel.add("repurchasedate");  // 回购日期
        sel.add("expiredate");      // 到期日期
        sel.add("redeemdate");      // 赎回日期
        sel.add("rate_determinedate");    // 利率确定日
        sel.add("rate_effectivedate");    // 票面利率生效日
        sel.add("rate_year");    // 票面利率(%)
        sel.add("rate_remarks");    // 票面利率备注
        sel.add("rate_source");    // 票面利率来源
        sel.add("rate_moduser");    // 利率流水最后修改人
        sel.add("rate_modtime");    // 利率流水最后修改时间

        sel.add("resellbond");  // 转售债券
        sel.add("initbondnof7"); // 初始债券
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bondBill = extendedDataEntity.getDataEntity();

            // Only a bill of entity type cfm_loanbill_bond with resellbond set takes the resale
            // path. Any other entity type is treated as a plain bond even if it carries the flag.
            boolean resellBond = "cfm_loanbill_bond".equals(bondBill.getDataEntityType().getName()) &&
                    bondBill.getBoolean("resellbond");
            // Dates are truncated to the day so that comparisons ignore time of day. Each rule
            // below runs only when both of its dates are non-null.
            Date startIntDate = DateUtils.truncateDate(bondBill.getDate("startintdate"));
            Date repurchaseDate = DateUtils.truncateDate(bondBill.getDate("repurchasedate"));
            Date expireDate = DateUtils.truncateDate(bondBill.getDate("expiredate"));
            Date redeemDate = DateUtils.truncateDate(bondBill.getDate("redeemdate"));
            // For a resold bill, the lower bound for the repurchase and redeem dates is the
            // initial bond's start date, not this bill's own. The message names the initial bond's
            // number. Without an initial bond these lower bounds are skipped; the resale save
            // check reports the missing initial bond.
            if (resellBond) {
                DynamicObject initbondnof7 = bondBill.getDynamicObject("initbondnof7");
                Date initStartIntDate = initbondnof7 == null ? null : DateUtils.truncateDate(initbondnof7.getDate("startintdate"));
                String initBillno = initbondnof7 == null ? null : initbondnof7.getString("number");

                if (initStartIntDate != null
                        && repurchaseDate != null
                        && repurchaseDate.before(initStartIntDate)) {
                    this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_7.loadKDString(initBillno));
                }
                if (initStartIntDate != null
                        && redeemDate != null
                        && redeemDate.before(initStartIntDate)) {
                    this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_8.loadKDString(initBillno));
                }
            } else {
                if (startIntDate != null
                        && repurchaseDate != null
                        && repurchaseDate.before(startIntDate)) {
                    this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_0.loadKDString());
                }
                if (startIntDate != null
                        && redeemDate != null
                        && redeemDate.before(startIntDate)) {
                    this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_2.loadKDString());
                }
            }
            // These upper-bound checks apply on both paths. A repurchase or redeem date on the
            // expire date passes; one a day after it fails.
            if (repurchaseDate != null
                    && expireDate != null
                    && repurchaseDate.after(expireDate)) {
                this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_1.loadKDString());
            }
            if (redeemDate != null
                    && expireDate != null
                    && redeemDate.after(expireDate)) {
                this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_3.loadKDString());
            }

            // 利率流水中
            DynamicObjectCollection entryTs = bondBill.getDynamicObjectCollection("rate_entry_t");
            // 生效日期校验
            if (entryTs.stream().map(o -> o.getDate("rate_effectivedate")).distinct().count() != entryTs.size()) {
                this.addErrorMessage(extendedDataEntity, BdimBusinessResourceEnum.BondSpecialTermsValidate_6.loadKDString());
            }
            // The latest effective date must not fall after the expire date. Rows without a date
            // sort below the dated ones; an empty entry, or one with no dates, skips the check.
            DynamicObject entryMaxDateEntry = entryTs.stream().max(Comparator.comparing(o -> o.getDate("rate_effectivedate"), Comparator.nullsFirst(Comparator.naturalOrder()))).orElse(null);
            if (expireDate != null
                    && entryMaxDateEntry != null
                    && entryMaxDateEntry.getDate("rate_effectivedate") != null
                    && DateUtils.truncateDate(entryMaxDateEntry.getDate("rate_effectivedate")).after(expireDate)) {
                this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_4.loadKDString());
            }
            // Likewise, the earliest effective date must not fall before this bill's own start
            // date, even on the resale path. Here rows without a date sort above the dated ones.
            DynamicObject entryMinDateEntry = entryTs.stream().min(Comparator.comparing(o -> o.getDate("rate_effectivedate"), Comparator.nullsLast(Comparator.naturalOrder()))).orElse(null);
            if (startIntDate != null
                    && entryMinDateEntry != null
                    && entryMinDateEntry.getDate("rate_effectivedate") != null
                    && DateUtils.truncateDate(entryMinDateEntry.getDate("rate_effectivedate")).before(startIntDate)) {
                this.addErrorMessage(extendedDataEntity,  BdimBusinessResourceEnum.BondSpecialTermsValidate_5.loadKDString());
            }
        }
    }

}
