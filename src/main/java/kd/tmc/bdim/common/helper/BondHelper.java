/*
 * Shared steps of the resale plug-ins of the bond issue bill. A resale bill points through
 * initbondnof7 to its initial bond issue bill and through loancontractbill to the issuance plan.
 * The helper rebuilds the link from the plan, writes an audited or unaudited resale back onto its
 * initial bill and the initial bills onto their plans, reads the bills that share one initial
 * bond, and checks a resale against them, returning "" or one message.
 */
package kd.tmc.bdim.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Every method is static and holds no state; bills are read and written through the query, load
 * and save helpers on each call.
 */
public class BondHelper {
    private static final String BOND_ENTITY = "cfm_loanbill_bond";
    private static final String PLAN_ENTITY = "cfm_loancontractbill";

    /** 重建下推链路：债券发行计划为债券发行单的上游单据 */
    public static void reBuildUpBillBotpLink(DynamicObject bill) {
        // One link pair (plan id, bond id) is saved, with the plan as source; after a save and a
        // submit, ReSellBondTest expects exactly one link for the resale.
        TmcBotpHelper.batchSaveRelation(PLAN_ENTITY, BOND_ENTITY,
                Collections.singletonList(Pair.of(bill.getLong("loancontractbill_id"), bill.getLong("id"))));
    }

    /**
     * 回写初始债券发行单：审核时累加转售、注销金额，上次行权/还款日期取转售日期；反审核时扣回金额，
     * 日期恢复为转售单据创建时带出的日期。两种情况都重算可转售金额。
     */
    public static void writebackBondBillAndOtherInfo(DynamicObject resellBill, Map<Object, DynamicObject> initBondBills) {
        // The map must be keyed by the Long id, since the lookup uses getLong; a missing key gives
        // null and the first set throws.
        DynamicObject initBill = initBondBills.get(resellBill.getLong("initbondnof7_id"));
        // Any status other than audit is treated as unaudit, so the caller must set billstatus
        // before this runs.
        boolean audit = BillStatusEnum.AUDIT.getValue().equals(resellBill.getString("billstatus"));
        BigDecimal drawAmt = resellBill.getBigDecimal("drawamount");
        BigDecimal closeAmt = resellBill.getBigDecimal("closeamt");
        // Audit adds the resale's amounts and unaudit subtracts them: 0 + 100 resold and 0 + 20
        // cancelled on audit, then 100 − 100 and 20 − 20 on unaudit.
        initBill.set("reselltotalamt", initBill.getBigDecimal("reselltotalamt").add(audit ? drawAmt : drawAmt.negate()));
        initBill.set("canceltotalamt", initBill.getBigDecimal("canceltotalamt").add(audit ? closeAmt : closeAmt.negate()));
        // On unaudit the dates come from the resale's own copies, taken when it was created; the
        // tests expect unaudit to be refused unless resales are undone latest first.
        initBill.set("lastrepaydate", resellBill.getDate(audit ? "bizdate" : "lastrepaydate"));
        initBill.set("lastpowerdate", resellBill.getDate(audit ? "bizdate" : "lastpowerdate"));
        // Resellable is recomputed from the new totals, e.g. 300 − 100 − 20 = 180.
        initBill.set("resellableamt", initBill.getBigDecimal("buybacktotalamt")
                .subtract(initBill.getBigDecimal("reselltotalamt")).subtract(initBill.getBigDecimal("canceltotalamt")));
    }

    /** 回写债券发行计划：转售、注销总额为其非转售债券发行单的合计 */
    public static void writebackInitBondPlanBill(List<Long> planIds) {
        // Only the two total fields are loaded, and only they are set before the save.
        DynamicObject[] plans = TmcDataServiceHelper.load(PLAN_ENTITY, "reselltotalamt,canceltotalamt",
                new QFilter("id", "in", planIds).toArray());
        for (DynamicObject plan : plans) {
            // Only bills that are not resales are summed: their totals already include their
            // audited resales, so adding the resales too would count them twice.
            DynamicObjectCollection bonds = QueryServiceHelper.query(BOND_ENTITY, "reselltotalamt,canceltotalamt",
                    new QFilter("loancontractbill", "=", plan.getPkValue()).and("resellbond", "!=", true).toArray());
            plan.set("reselltotalamt", sum(bonds, "reselltotalamt"));
            plan.set("canceltotalamt", sum(bonds, "canceltotalamt"));
        }
        // All plans are saved in one call after the loop.
        SaveServiceHelper.save(plans);
    }

    /**
     * The resales' initial bond issue bills and every resale of them, read with fields; the given
     * resales themselves only when includeSelf. otherFilter, when not null, narrows both reads.
     */
    public static DynamicObjectCollection getAllBondBillsByResellBills(List<DynamicObject> resellBills, String fields,
                                                                       boolean includeSelf, QFilter otherFilter) {
        List<Long> initIds = resellBills.stream().map(o -> o.getLong("initbondnof7_id")).collect(Collectors.toList());
        QFilter resellFilter = new QFilter("initbondnof7", "in", initIds);
        // Excluding the given resales narrows only the resale read; the read of the initial bills
        // is unchanged.
        if (!includeSelf) {
            resellFilter.and("id", "not in", resellBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }
        // Initial bills come first in the result, then the resales, and otherFilter narrows both
        // reads.
        DynamicObjectCollection bills = QueryServiceHelper.query(BOND_ENTITY, fields,
                withOther(new QFilter("id", "in", initIds), otherFilter));
        bills.addAll(QueryServiceHelper.query(BOND_ENTITY, fields, withOther(resellFilter, otherFilter)));
        return bills;
    }

    /** 在途校验：同一初始债券的其他转售单据尚未审核时返回提示，否则返回空串 */
    public static String checkOnWayDownBillByReSellBill(DynamicObject resellBill) {
        List<String> billNos = QueryServiceHelper.query(BOND_ENTITY, "billno",
                new QFilter("initbondnof7", "=", resellBill.getLong("initbondnof7_id"))
                        .and("id", "!=", resellBill.getLong("id"))
                        .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).toArray())
                .stream().map(o -> o.getString("billno")).collect(Collectors.toList());
        // An empty string means the check passed; a refusal is exactly one message that lists
        // every unaudited billno.
        if (billNos.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("同一原债券存在未审核的转售发行单据（%s），请先完成其审核。", "BondHelper_0",
                "tmc-bdim-business", String.join("、", billNos));
    }

    /** 可转售金额校验：发行/转售金额与注销金额之和超过初始债券当前的可转售金额时返回提示，否则返回空串 */
    public static String checkLastAmtValidateInfo(DynamicObject resellBill) {
        // The initial bill's resellableamt is read from the store, so it reflects every resale
        // audited so far.
        DynamicObject initBill = QueryServiceHelper.queryOne(BOND_ENTITY, "billno,resellableamt",
                new QFilter("id", "=", resellBill.getLong("initbondnof7_id")).toArray());
        // The check is inclusive: after 100/20 is audited, 180 remains, so 200 + 0 is refused and
        // 180 + 0 passes.
        BigDecimal amount = resellBill.getBigDecimal("drawamount").add(resellBill.getBigDecimal("closeamt"));
        // A missing initial bill passes this check.
        if (initBill == null || amount.compareTo(initBill.getBigDecimal("resellableamt")) <= 0) {
            return "";
        }
        return ResManager.loadKDString("发行/转售金额和注销金额之和应小于或等于债券发行编号（%1$s）的“可转售金额”：%2$s，请确认。",
                "BondHelper_1", "tmc-bdim-business", initBill.getString("billno"), initBill.getBigDecimal("resellableamt"));
    }

    private static QFilter[] withOther(QFilter filter, QFilter otherFilter) {
        // One filter, or two when otherFilter is given; the query applies both together.
        return otherFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, otherFilter};
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        // No rows sum to zero.
        return rows.stream().map(o -> o.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
