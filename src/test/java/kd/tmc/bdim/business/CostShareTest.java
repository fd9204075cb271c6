/*
 * Tests of the bond cost amortization bill: the submit check against its source bond and its
 * periods, and the audit that splits the bill into one bill a period.
 */
package kd.tmc.bdim.business;

import static kd.tmc.bdim.example.BondHostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.tmc.bdim.common.enums.BondTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;

/**
 * Amortization is checked against the bond saved in the setup; each test audits it when the check
 * needs an audited source.
 */
class CostShareTest {
    private DynamicObject bond;

    @BeforeEach
    void saveABond() {
        // Only the bond is saved; the plan is never stored, which the cost share checks do not
        // need.
        DynamicObject plan = newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), InterestTypeEnum.FIXED.getValue());
        bond = newBond(plan);
        run("save", bond);
    }

    /** The stored amortization bills of the bond, by period start, each as its period and day. */
    private List<String> splitBills() {
        // Rows are sorted as text; periodstartdate leads and dates print as yyyy-MM-dd, so text
        // order is date order.
        return DB.rows(COST_SHARE, new QFilter("sourcebillid", "=", bond.getPkValue()).toArray()).stream()
                .map(bill -> describe(bill, "periodstartdate,periodenddate,day")).sorted().collect(Collectors.toList());
    }

    private List<String> rows(String table, String property, List<?> values, String fields) {
        return DB.rows(table, new QFilter(property, "in", values).toArray()).stream()
                .map(row -> describe(row, fields)).collect(Collectors.toList());
    }

    @Test
    void submitRefusesAFeeAmountThatDoesNotMatchTheBondsFees() {
        run("audit", bond);
        // 49.00 differs from the 50.00 the check expects, and the message quotes 50.00.
        DynamicObject costShare = newCostShare(bond, "49.00");
        assertEquals(Collections.singletonList("源单[" + costShare.getString("billno")
                + "]关联的摊销金额为[50.00]，请重新进行成本摊销计算。"), run("submit", costShare));
    }

    @Test
    void submitNeedsEntriesAnAuditedSourceAndNoOtherBillOnIt() {
        DynamicObject costShare = newCostShare(bond, "50.00");
        String billNo = costShare.getString("billno");
        // The source bond is saved but not yet audited, so the submit is refused.
        assertEquals(Collections.singletonList("债券发行[" + billNo + "]非已审核状态，不能进行费用摊销。"), run("submit", costShare));

        run("audit", bond);
        DynamicObject empty = newCostShare(bond, "50.00");
        empty.getDynamicObjectCollection("entryentity").clear();
        assertEquals(Collections.singletonList("摊销明细数据为空，不允许提交。"), run("submit", empty));

        // The bill was refused above and never stored, so it is reused; removing the third of
        // three periods leaves them incomplete.
        costShare.getDynamicObjectCollection("entryentity").remove(2);
        assertEquals(Collections.singletonList("摊销信息中的期间数据不完整，请重新计算。"), run("submit", costShare));

        DynamicObject missing = newCostShare(bond, "50.00");
        // No stored bond has id 1, so the source is reported missing.
        missing.set("sourcebillid", 1L);
        assertEquals(Collections.singletonList("债券发行[" + missing.getString("billno") + "]已不存在，请重新选择。"),
                run("submit", missing));

        // The earlier refused bills were never stored, so this first good submit passes, and a
        // second bill on the same bond is then refused.
        assertEquals(Collections.emptyList(), run("submit", newCostShare(bond, "50.00")));
        assertEquals(Collections.singletonList("该债券发行已存在债券成本摊销单，请重新选择数据。"),
                run("submit", newCostShare(bond, "50.00")));
    }

    @Test
    void auditSplitsTheBillIntoOneBillAPeriodLinkedAndWhiteListed() {
        run("audit", bond);
        DynamicObject costShare = newCostShare(bond, "50.00");
        run("submit", costShare);
        assertEquals(Collections.emptyList(), run("audit", costShare));
        // Three split bills, one per year; the last spans 29 February 2028, hence 366 days.
        assertEquals(Arrays.asList("periodstartdate=2026-01-10, periodenddate=2027-01-10, day=365",
                "periodstartdate=2027-01-10, periodenddate=2028-01-10, day=365",
                "periodstartdate=2028-01-10, periodenddate=2029-01-10, day=366"), splitBills());
        // The audited bill is one of the three; the other two are clones made by the split.
        List<Object> clones = DB.rows(COST_SHARE, new QFilter("sourcebillid", "=", bond.getPkValue())
                .and("id", "!=", costShare.getPkValue()).toArray()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(2, clones.size());
        // Each clone gets a link whose source is the bond.
        assertEquals(Collections.nCopies(2, "sourceid=" + bond.getPkValue()),
                rows(TmcBotpHelper.LINK_TABLE, "targetid", clones, "sourceid"));
        // Each clone gets a white-list row with the bond's organization.
        assertEquals(Collections.nCopies(2, "org=" + ORG.getPkValue()), rows(VoucherHelper.WHITE_LIST_TABLE, "id", clones, "org"));
        // The audit of an "interest" type bill writes its irr of 0.035 onto the stored bond.
        assertEquals("irr=0.035", describe(DB.table(BOND).get(bond.getPkValue()), "irr"));
    }

    @Test
    void aLockedPeriodIsLeftOutOfTheCheckAndTheSplit() {
        run("audit", bond);
        DynamicObject costShare = newCostShare(bond, "50.00");
        // The first period is locked and the type is "straight"; the submit still passes.
        costShare.getDynamicObjectCollection("entryentity").get(0).set("e_islock", true);
        costShare.set("freesharetype", "straight");
        assertEquals(Collections.emptyList(), run("submit", costShare));
        run("audit", costShare);
        // The locked period yields no split bill.
        assertEquals(Arrays.asList("periodstartdate=2027-01-10, periodenddate=2028-01-10, day=365",
                "periodstartdate=2028-01-10, periodenddate=2029-01-10, day=366"), splitBills());
        // With the "straight" type no irr is written onto the bond.
        assertEquals("irr=null", describe(DB.table(BOND).get(bond.getPkValue()), "irr"));
    }
}
