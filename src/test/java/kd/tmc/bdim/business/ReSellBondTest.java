/*
 * Tests of the resale plug-ins of the bond issue bill, run as the host runs save, submit, audit
 * and unaudit: the link from the plan, the write-back onto the initial bond and the plan, and the
 * checks of a resale against the other bills of the same initial bond.
 */
package kd.tmc.bdim.business;

import static kd.tmc.bdim.example.BondHostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bdim.common.enums.BondTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * The setup stores a plan and an audited initial bond, so every resale is made from stored bills.
 */
class ReSellBondTest {
    private static final String AMOUNTS = "reselltotalamt,canceltotalamt,resellableamt,lastrepaydate,lastpowerdate";
    /** The initial bond's AMOUNTS as they stand before any resale is audited. */
    private static final String BEFORE_ANY_RESALE = "reselltotalamt=0, canceltotalamt=0, resellableamt=300, "
            + "lastrepaydate=2026-03-01, lastpowerdate=2026-02-01";
    private DynamicObject plan;
    private DynamicObject bond;

    @BeforeEach
    void saveAndAuditAnInitialBond() {
        // Unlike in CostShareTest, the plan is stored here, because the plan write-back loads it.
        plan = newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), InterestTypeEnum.FIXED.getValue());
        run("save", plan);
        bond = newBond(plan);
        // These dates are set before the save, so newResale copies them and unaudit restores them.
        bond.set("lastrepaydate", date("2026-03-01"));
        bond.set("lastpowerdate", date("2026-02-01"));
        run("save", bond);
        run("audit", bond);
    }

    /**
     * Each step must return no message, so a failing check shows up in the test that caused it.
     */
    private DynamicObject auditedResale(String bizDate, String drawAmount, String closeAmount) {
        DynamicObject resale = newResale(bond, date(bizDate), drawAmount, closeAmount);
        for (String operation : new String[]{"save", "submit", "audit"}) {
            assertEquals(Collections.emptyList(), run(operation, resale));
        }
        return resale;
    }

    /**
     * Reads the stored copy of the bill, because write-backs change the store and not the objects
     * the test holds.
     */
    private static String stored(DynamicObject bill, String fields) {
        return describe(DB.table(bill.getDataEntityType().getName()).get(bill.getPkValue()), fields);
    }

    @Test
    void savingThenSubmittingAResaleLeavesOneLinkFromItsPlan() {
        DynamicObject resale = newResale(bond, date("2026-06-10"), "100", "20");
        // Both the save and the submit run ReSellBondSaveOrSubmitService, yet only one link is
        // expected.
        run("save", resale);
        run("submit", resale);
        List<DynamicObject> links = DB.rows(TmcBotpHelper.LINK_TABLE,
                new QFilter("targetid", "=", resale.getPkValue()).toArray());
        assertEquals(1, links.size());
        assertEquals("sourceentity=cfm_loancontractbill, sourceid=" + plan.getPkValue() + ", targetentity=cfm_loanbill_bond",
                describe(links.get(0), "sourceentity,sourceid,targetentity"));
    }

    @Test
    void auditWritesTheResaleBackOntoTheInitialBondAndThePlan() {
        auditedResale("2026-06-10", "100", "20");
        // 300 − 100 − 20 = 180, and both dates become the resale date.
        assertEquals("reselltotalamt=100, canceltotalamt=20, resellableamt=180, lastrepaydate=2026-06-10, "
                + "lastpowerdate=2026-06-10", stored(bond, AMOUNTS));
        // The plan totals are the sums over its single initial bond.
        assertEquals("reselltotalamt=100, canceltotalamt=20", stored(plan, "reselltotalamt,canceltotalamt"));
    }

    @Test
    void unauditPutsTheInitialBondAndThePlanBack() {
        DynamicObject resale = auditedResale("2026-06-10", "100", "20");
        assertEquals(Collections.emptyList(), run("unaudit", resale));
        assertEquals(BEFORE_ANY_RESALE, stored(bond, AMOUNTS));
        // Unaudit subtracts the amounts and restores the dates the resale copied, giving back
        // BEFORE_ANY_RESALE.
        assertEquals("reselltotalamt=0, canceltotalamt=0", stored(plan, "reselltotalamt,canceltotalamt"));
    }

    @Test
    void resalesMustBeUnauditedLatestFirst() {
        DynamicObject first = auditedResale("2026-06-10", "100", "20");
        DynamicObject second = auditedResale("2026-07-01", "50", "0");
        // The earlier resale cannot be unaudited while a later audited resale exists.
        assertEquals(Collections.singletonList("单据" + first.getString("billno")
                        + "所关联的原债权发行及转售发行单据，存在转售日期之后的其他行权或还款付息操作，必须按倒序顺序依次反审核。"),
                run("unaudit", first));
        assertEquals(Collections.emptyList(), run("unaudit", second));
        // Latest first: the second resale, then the first, brings the bond back to where it
        // started.
        assertEquals(Collections.emptyList(), run("unaudit", first));
        assertEquals(BEFORE_ANY_RESALE, stored(bond, AMOUNTS));
    }

    @Test
    void aResaleDatedBeforeTheLastAuditedOneIsRefusedOnSave() {
        auditedResale("2026-06-10", "100", "20");
        // The last audit moved lastrepaydate to 2026-06-10, so a resale dated 2026-05-01 is
        // refused.
        List<String> messages = run("save", newResale(bond, date("2026-05-01"), "50", "0"));
        assertEquals(Collections.singletonList("“发行/转售日期”应晚于或等于债券发行编号（" + bond.getString("billno")
                + "）的“上次行权/还款日期”：2026-06-10，请确认。"), messages);
    }

    @Test
    void saveCheckReportsAMissingInitialBondAmountsOverTheAvailableAndAnInterestDateNotPassed() {
        DynamicObject orphan = newResale(bond, date("2026-06-10"), "100", "20");
        // A resale without an initial bond is refused on save.
        orphan.set("initbondnof7", null);
        assertEquals(Collections.singletonList("转售发行为“是”时，单据的“原发行编号”不能为空。"), run("save", orphan));

        assertEquals(Collections.singletonList("发行/转售金额和注销金额之和应小于或等于“本次可发行/转售金额”，请确认。"),
                run("save", newResale(bond, date("2026-06-10"), "290", "20")));

        // The last interest date is saved directly on the bond, so a resale on that same day is
        // refused; it must come strictly after.
        bond.set("lastpayinstdate", date("2026-06-10"));
        SaveServiceHelper.save(new DynamicObject[]{bond});
        assertEquals(Collections.singletonList("“发行/转售日期”应晚于债券发行编号（" + bond.getString("billno")
                + "）的“上次付息日”：2026-06-10，请确认。"), run("save", newResale(bond, date("2026-06-10"), "100", "20")));
    }

    @Test
    void submittingWhileAnotherResaleIsNotAuditedNamesThatResale() {
        DynamicObject first = newResale(bond, date("2026-06-10"), "100", "20");
        run("save", first);
        // The first resale is saved but not audited, so the second one's submit names it.
        List<String> messages = run("submit", newResale(bond, date("2026-06-20"), "50", "0"));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains(first.getString("billno")), messages.get(0));
    }

    @Test
    void submitCheckReportsAStartBeforeTheResaleDateAndAnAmountOverTheResellable() {
        // Built before the audit, this resale copies 300 as available, but by the time it is
        // submitted only 180 remains.
        DynamicObject late = newResale(bond, date("2026-07-01"), "200", "0");
        // A start one day before the resale date; the two messages are expected in this order.
        late.set("startintdate", date("2026-06-30"));
        auditedResale("2026-06-10", "100", "20");
        assertEquals(Arrays.asList("“起息日期”需要晚于或等于“发行/转售日期”。", "发行/转售金额和注销金额之和应小于或等于债券发行编号（"
                + bond.getString("billno") + "）的“可转售金额”：180，请确认。"), run("submit", late));
    }
}
