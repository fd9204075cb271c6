/*
 * Tests of the bond issuance plan save check and of the special terms date check, each run as the
 * host runs a save.
 */
package kd.tmc.bdim.business;

import static kd.tmc.bdim.example.BondHostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.tmc.bdim.business.resource.BdimBusinessResourceEnum;
import kd.tmc.bdim.common.enums.BondTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;

/**
 * Each test builds bills with BondHostExample and checks the exact list of messages that run
 * returns.
 */
class BondPlanAndTermsTest {
    private static final String FIXED = InterestTypeEnum.FIXED.getValue();
    private static final String FLOAT = InterestTypeEnum.FLOAT.getValue();

    @Test
    void planSaveRefusesABondTypeThatTheInterestTypeDoesNotFit() {
        // Zero-coupon with a floating interest type while issyncdraw is set is refused.
        DynamicObject plan = newPlan(BondTypeEnum.ZEROCOUPONBOND.getValue(), FLOAT);
        assertEquals(Collections.singletonList("同步发行时，“利率类型”应该与“债券利率类型”一致。"), run("save", plan));
        // A refused save returns before SaveServiceHelper.save, so the plan is never stored.
        assertFalse(DB.table(PLAN).containsKey(plan.getPkValue()));
    }

    @Test
    void planSavePassesTheAllowedPairsAndAnyPairWithoutSyncDraw() {
        // The three pairs allowed under sync draw: fixed-rate with fixed, floating-rate with
        // floating, and zero-coupon with fixed.
        assertEquals(Collections.emptyList(), run("save", newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), FIXED)));
        assertEquals(Collections.emptyList(), run("save", newPlan(BondTypeEnum.FLOATRATEBOND.getValue(), FLOAT)));
        assertEquals(Collections.emptyList(), run("save", newPlan(BondTypeEnum.ZEROCOUPONBOND.getValue(), FIXED)));
        DynamicObject plan = newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), FLOAT);
        plan.set("issyncdraw", false);
        assertEquals(Collections.emptyList(), run("save", plan));
    }

    @Test
    void bondSaveReportsRepurchaseBeforeStartAndRedeemAfterExpiry() {
        DynamicObject bond = newBond(newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), FIXED));
        // One day before the 2026-01-10 start and one day after the 2029-01-10 expiry; the two
        // messages are expected in this order.
        bond.set("repurchasedate", date("2026-01-09"));
        bond.set("redeemdate", date("2029-01-11"));
        assertEquals(Arrays.asList(BdimBusinessResourceEnum.BondSpecialTermsValidate_0.loadKDString(),
                BdimBusinessResourceEnum.BondSpecialTermsValidate_3.loadKDString()), run("save", bond));
    }

    @Test
    void rateEntriesMustHaveDistinctEffectiveDatesWithinTheTerm() {
        DynamicObject bond = newBond(newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), FIXED));
        // Two entries share 2026-01-01, which also falls before the start, and 2029-02-01 falls
        // after the expiry.
        for (String effectiveDate : new String[]{"2026-01-01", "2026-01-01", "2029-02-01"}) {
            DynamicObject rate = new DynamicObject(new DynamicObjectType("rate_entry_t"));
            rate.set("rate_effectivedate", date(effectiveDate));
            bond.getDynamicObjectCollection("rate_entry_t").add(rate);
        }
        // An entry with no effective date at all; the expected messages are 6, 4 and 5, in that
        // order.
        bond.getDynamicObjectCollection("rate_entry_t").add(new DynamicObject(new DynamicObjectType("rate_entry_t")));
        assertEquals(Arrays.asList(BdimBusinessResourceEnum.BondSpecialTermsValidate_6.loadKDString(),
                BdimBusinessResourceEnum.BondSpecialTermsValidate_4.loadKDString(),
                BdimBusinessResourceEnum.BondSpecialTermsValidate_5.loadKDString()), run("save", bond));
    }

    @Test
    void aResaleIsBoundByItsInitialBondsStartDateAndAPlanTakesThePlainPath() {
        DynamicObject plan = newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), FIXED);
        DynamicObject bond = newBond(plan);
        run("save", bond);
        DynamicObject resale = newResale(bond, date("2026-06-10"), "100", "20");
        // The repurchase date is after the initial bond's start but the redeem date is one day
        // before it, so only one message, quoting the initial bond's number, is expected.
        resale.set("repurchasedate", date("2026-03-01"));
        resale.set("redeemdate", date("2026-01-09"));
        assertEquals(Collections.singletonList(
                BdimBusinessResourceEnum.BondSpecialTermsValidate_8.loadKDString(bond.getString("number"))), run("save", resale));

        // A plan flagged as a resale has no initial bond, so it is checked against its own start:
        // a repurchase one day earlier gives message 0.
        plan.set("resellbond", true);
        plan.set("startintdate", date("2026-01-10"));
        plan.set("repurchasedate", date("2026-01-09"));
        assertEquals(Collections.singletonList(BdimBusinessResourceEnum.BondSpecialTermsValidate_0.loadKDString()),
                run("save", plan));
    }
}
