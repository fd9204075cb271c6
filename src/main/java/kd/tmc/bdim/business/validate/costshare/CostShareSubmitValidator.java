/*
 * Checks cost amortization bills on submit, but only when their day field is zero or less. The
 * chain runs in order: the bill must have detail entries, its source bond issuance bill must still
 * exist and be audited, and no other amortization bill may cover the same source after the last
 * locked period. The recomputed amortization total, rounded to the currency precision, must equal
 * feeamount. The number of detail entries from the computed start date must match the period list
 * built from the product's head/tail rule. Each failure adds a message to that entity; some checks
 * skip its remaining steps and others let them continue.
 */
package kd.tmc.bdim.business.validate.costshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 成本摊销单：提交操作校验
 * </p>
 */
public class CostShareSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list with every header and entry field that validate reads,
        // so they are loaded into each data entity.
        List<String> selector = super.getSelector();
        selector.add("feeamount");
        selector.add("amount");
        selector.add("billno");
        selector.add("sourcebillid");
        selector.add("org");
        selector.add("currency");
        selector.add("day");
        selector.add("entryentity");
        selector.add("e_islock");
        selector.add("e_startdate");
        selector.add("e_enddate");
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("sharefrequency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            // 当前主表数据包
            DynamicObject data = dataEntity.getDataEntity();
            int day = data.getInt("day");
            // 摊销天数大于0时不做以下校验
            if (day > 0) {
                continue;
            }
            // 摊销金额
            BigDecimal feeAmount = data.getBigDecimal("feeamount");
            // 摊销明细
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isEmpty(entrys)) {
                //当前摊销明细数据为空，不允许提交
                addErrorMessage(dataEntity, ResManager.loadKDString("摊销明细数据为空，不允许提交。", "CostShareSubmitValidator_4", "tmc-bdim-business"));
                // Later checks read entry dates and lock flags, so an empty entry set ends
                // validation for this bill.
                continue;
            }
            // 重新加载源单、计算实际摊销总金额
            DynamicObject bondBill = QueryServiceHelper.queryOne("cfm_loanbill_bond",
                "billstatus,productfactory,publishprice,ticketamt",
                new QFilter[] {new QFilter("id", "=", data.get("sourcebillid"))});
            // The source bill's status, price and product fields feed every later step, so a
            // missing source skips the rest.
            if (EmptyUtil.isEmpty(bondBill)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("债券发行[%s]已不存在，请重新选择。", "CostShareSubmitValidator_2",
                    "tmc-bdim-business", data.getString("billno")));
                continue;
            }

            // Only a source whose billstatus equals the audit value may be amortized.
            if (!BillStatusEnum.AUDIT.getValue().equals(bondBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("债券发行[%s]非已审核状态，不能进行费用摊销。", "CostShareSubmitValidator_1",
                    "tmc-bdim-business", data.getString("billno")));
                continue;
            }

            // 业务校验（摊销期间综合判断）：同一源单在最后锁定期间之后是否已存在其他摊销单
            QFilter filter = new QFilter("sourcebillid", "=", data.get("sourcebillid"))
                .and("id", "!=", data.getPkValue());
            // The filter excludes this bill's own id so it never conflicts with itself. If a
            // locked entry exists, only other bills with a periodstartdate after the latest locked
            // start date count. Otherwise, any other bill on the same source counts.
            DynamicObject lastVoucherEntry = entrys.parallelStream().filter(e -> e.getBoolean("e_islock"))
                .max(Comparator.comparing(o -> o.getDate("e_startdate"))).orElse(null);
            if (lastVoucherEntry != null && lastVoucherEntry.getDate("e_startdate") != null) {
                filter.and("periodstartdate", ">", lastVoucherEntry.getDate("e_startdate"));
            }
            boolean isHasCost = TmcDataServiceHelper.exists("bdim_costshare", new QFilter[]{filter});
            // No continue here, so the amount and period checks still run and can add further
            // messages.
            if (isHasCost){
                addErrorMessage(dataEntity, ResManager.loadKDString("该债券发行已存在债券成本摊销单，请重新选择数据。", "LoanBondCostShareValidator_1",
                        "tmc-bdim-business"));
            }

            // 判断摊销占用金额
            BigDecimal pubAmt = bondBill.getBigDecimal("publishprice");
            BigDecimal tickAmt = bondBill.getBigDecimal("ticketamt");
            BigDecimal amount = data.getBigDecimal("amount");

            // 发行币种
            DynamicObject currency = data.getDynamicObject("currency");
            // The currency supplies both the id for the fee lookup and the precision used for
            // rounding.
            if (currency == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("发行币种为空，请检查。", "LoanBondCostShareValidator_4",
                        "tmc-bdim-business"));
                continue;
            }

            // 债券费用总额
            BigDecimal feeTotalAmt = CostShareServiceHelper.getFeeAmount(data.getLong("sourcebillid"),
                    data.getDynamicObject("company").getLong("id"), currency.getLong("id"), "bond");
            // The expected total comes from the helper, combining the bond fee total with the
            // source's publishprice and ticketamt and this bill's amount.
            BigDecimal actFeeTotalAmt = CostShareServiceHelper.getActFeeTotalAmt(feeTotalAmt, pubAmt, tickAmt, amount);
            // A zero total is reported, but the comparison below still runs.
            if (actFeeTotalAmt.compareTo(BigDecimal.ZERO)==0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("源单[%s]关联的摊销金额为0，不允许进行成本摊销。", "CostShareSubmitValidator_3",
                    "tmc-bdim-business", data.getString("billno")));
            }
            // Example: 1234.5678 at precision 2 becomes 1234.57. compareTo ignores scale, so a
            // feeamount of 1234.570 also matches.
            actFeeTotalAmt = actFeeTotalAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            if (feeAmount.compareTo(actFeeTotalAmt) != 0) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("源单[%1$s]关联的摊销金额为[%2$s]，请重新进行成本摊销计算。", "CostShareSubmitValidator_0",
                        "tmc-bdim-business"), data.getString("billno"), actFeeTotalAmt));
            }
            Long productfactoryId = bondBill.getLong("productfactory");
            String intHeadtailRule = "";
            DynamicObject product = null;
            // With no product factory, product stays null and the rule stays empty; both are still
            // passed to the helpers.
            if(EmptyUtil.isNoEmpty(productfactoryId)){
                product = TmcDataServiceHelper.loadSingleFromCache("cfm_productfactory","intheadtailrule", new QFilter[]{new QFilter("id", "=", productfactoryId)});
                intHeadtailRule = EmptyUtil.isNoEmpty(product) ? product.getString("intheadtailrule") : "";
            }

            Date startDate = CostShareServiceHelper.getStartDate(entrys, data.getDate("bizdate"), product);
            List<Pair<Date, Date>> dataLists = CostShareServiceHelper.getDateList(intHeadtailRule, 
                    startDate, data.getDate("expiredate"), data.getString("sharefrequency"));
            // Counts entries whose start date is on or after startDate. Example: four generated
            // date pairs but only three such entries gives the incomplete-period error.
            long detailCount = entrys.stream().filter(o -> startDate.compareTo(o.getDate("e_startdate")) <= 0).count();
            if (detailCount != dataLists.size()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("摊销信息中的期间数据不完整，请重新计算。", "CostShareSubmitValidator_5",
                    "tmc-cfm-business"));
            }
        }
    }

}
