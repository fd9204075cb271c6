/*
 * Plays the host platform for the bond plug-ins, on the in-memory store of the stand-ins. run does
 * one operation on bills of one type: it calls the validators of that operation, and when none adds
 * a message, sets billstatus, calls the service's process, saves the bills and calls beforeCommit.
 * main takes a plan, a bond issue bill, a resale of it and a cost amortization bill through their
 * operations and prints the messages or the bills that changed.
 */
package kd.tmc.bdim.example;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bdim.business.opservice.costshare.CostShareAuditService;
import kd.tmc.bdim.business.opservice.loanbond.ReSellBondAuditService;
import kd.tmc.bdim.business.opservice.loanbond.ReSellBondSaveOrSubmitService;
import kd.tmc.bdim.business.opservice.loanbond.ReSellBondUnAuditService;
import kd.tmc.bdim.business.validate.bond.BondIssuancePlanSaveValidate;
import kd.tmc.bdim.business.validate.bond.BondSpecialTermsValidate;
import kd.tmc.bdim.business.validate.bond.ReSellBondSaveOrSubmitValidator;
import kd.tmc.bdim.business.validate.bond.ReSellBondSubmitAuditValidator;
import kd.tmc.bdim.business.validate.bond.ReSellBondUnAuditValidator;
import kd.tmc.bdim.business.validate.costshare.CostShareSubmitValidator;
import kd.tmc.bdim.common.enums.BondTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static, and the test classes import them statically, so main and every test
 * share run, the bill builders and describe.
 */
public class BondHostExample {
    /**
     * These entity names must be compile-time constants: run joins them with an operation name and
     * uses the results as case labels.
     */
    public static final String PLAN = "cfm_loancontractbill";
    public static final String BOND = "cfm_loanbill_bond";
    public static final String COST_SHARE = "bdim_costshare";
    /**
     * Shared base data, built once when the class loads and put on every bond, fee and cost share
     * bill; each gets an id from DB.genLongIds like any other bill.
     */
    public static final DynamicObject ORG = newBill("bos_org");
    public static final DynamicObject CURRENCY = newBill("bd_currency");

    static {
        // Two decimal places on the shared currency; it is set once here, so every bill that
        // points to CURRENCY sees the same precision.
        CURRENCY.set("amtprecision", 2);
    }

    public static void main(String[] args) {
        // A fixed-rate bond type with the fixed interest type is one of the pairs the plan save
        // accepts, so this plan saves without messages.
        DynamicObject plan = newPlan(BondTypeEnum.FIXEDRATEBOND.getValue(), InterestTypeEnum.FIXED.getValue());
        print("plan save", run("save", plan));
        // newBond stores the product factory and the fee directly but not the bond; the bond is
        // stored by the save on the next line.
        DynamicObject bond = newBond(plan);
        print("bond save", run("save", bond));
        print("bond audit", run("audit", bond));
        // newResale reads the stored bond, so it can only come after the bond's save; this resale
        // resells 100 and cancels 20 of the 300 bought back.
        DynamicObject resale = newResale(bond, date("2026-06-10"), "100", "20");
        for (String operation : new String[]{"save", "submit", "audit", "unaudit"}) {
            print("resale " + operation, run(operation, resale));
            // endsWith("audit") matches both audit and unaudit, so the bond's stored amounts are
            // printed after the audit write-back (resold 100, cancelled 20, resellable 180) and
            // again after unaudit takes it back.
            if (operation.endsWith("audit")) {
                printRows(BOND, "billno,reselltotalamt,canceltotalamt,resellableamt,lastrepaydate,lastpowerdate",
                        new QFilter("id", "=", bond.getPkValue()));
            }
        }
        // 50.00 is the fee amount the cost share tests expect the submit check to accept for this
        // bond; 49.00 is refused.
        DynamicObject costShare = newCostShare(bond, "50.00");
        // Submit comes first because run gives the cost share audit no validator, so the submit
        // checks run only here.
        print("cost share submit", run("submit", costShare));
        print("cost share audit", run("audit", costShare));
        // After the audit the bill is split into one bill per period, so three rows are expected
        // here, one per yearly period.
        printRows(COST_SHARE, "id,billno,periodstartdate,periodenddate,day,shareamount",
                new QFilter("sourcebillid", "=", bond.getPkValue()));
        // No filter is passed, so every link row and every white-list row written by the runs
        // above is listed.
        printRows(TmcBotpHelper.LINK_TABLE, "sourceentity,sourceid,targetentity,targetid");
        printRows(VoucherHelper.WHITE_LIST_TABLE, "id,entity,operation,org");
    }

    /** Runs one operation, "save", "submit", "audit" or "unaudit"; returns the messages that stopped it. */
    public static List<String> run(String operation, DynamicObject... bills) {
        // The first bill's entity picks the plug-ins, so all bills in one call must be of that
        // entity; an empty array throws ArrayIndexOutOfBoundsException here.
        String entity = bills[0].getDataEntityType().getName();
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        // The service stays null for plan save and cost share submit; then run only sets the
        // status and saves, with no process or beforeCommit.
        AbstractTmcBizOppService service = null;
        // The key is entity.operation, for example cfm_loanbill_bond.audit; any pair not listed,
        // such as a plan audit, throws instead of silently doing nothing.
        switch (entity + "." + operation) {
            case PLAN + ".save":
                validators.add(new BondIssuancePlanSaveValidate());
                validators.add(new BondSpecialTermsValidate());
                break;
            case BOND + ".save":
                validators.add(new BondSpecialTermsValidate());
                validators.add(new ReSellBondSaveOrSubmitValidator());
                service = new ReSellBondSaveOrSubmitService();
                break;
            // Submit runs both save checks, and also ReSellBondSubmitAuditValidator, which audit
            // runs again.
            case BOND + ".submit":
                validators.add(new BondSpecialTermsValidate());
                validators.add(new ReSellBondSaveOrSubmitValidator());
                validators.add(new ReSellBondSubmitAuditValidator());
                service = new ReSellBondSaveOrSubmitService();
                break;
            case BOND + ".audit":
                validators.add(new ReSellBondSubmitAuditValidator());
                service = new ReSellBondAuditService();
                break;
            case BOND + ".unaudit":
                validators.add(new ReSellBondUnAuditValidator());
                service = new ReSellBondUnAuditService();
                break;
            case COST_SHARE + ".submit":
                validators.add(new CostShareSubmitValidator());
                break;
            case COST_SHARE + ".audit":
                service = new CostShareAuditService();
                break;
            default:
                throw new IllegalArgumentException(entity + "." + operation);
        }
        // Each bill is wrapped in an ExtendedDataEntity, the form the validators take.
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<String> messages = new ArrayList<>();
        // Every validator runs even after an earlier one has reported, and messages keep validator
        // order; that order is what the tests compare.
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.validate(dataEntities);
            messages.addAll(validator.getErrorMessages());
        }
        // Any message stops the operation before billstatus changes or anything is saved;
        // BondPlanAndTermsTest checks that a refused plan is absent from the store.
        if (!messages.isEmpty()) {
            return messages;
        }
        // The new status is named after the operation: "submit" upper-cased gives SUBMIT through
        // valueOf, and unaudit goes back to SAVE.
        BillStatusEnum status = "unaudit".equals(operation) ? BillStatusEnum.SAVE : BillStatusEnum.valueOf(operation.toUpperCase());
        // The status is set before process, because BondHelper's write-back reads billstatus to
        // tell audit from unaudit.
        Arrays.stream(bills).forEach(bill -> bill.set("billstatus", status.getValue()));
        if (service != null) {
            // process runs before the save, so whatever it changes on the bills is stored;
            // beforeCommit runs after, on bills already saved.
            service.process(bills);
        }
        SaveServiceHelper.save(bills);
        if (service != null) {
            service.beforeCommit(bills);
        }
        return messages;
    }

    /** A date of the form yyyy-MM-dd. */
    public static Date date(String text) {
        // java.sql.Date.valueOf throws IllegalArgumentException for text not in yyyy-mm-dd form;
        // the result is a java.util.Date subclass, so describe formats it as a date.
        return java.sql.Date.valueOf(text);
    }

    /** A new bill, with its id given at once, as the host gives it when the bill is created. */
    public static DynamicObject newBill(String entity) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType(entity));
        // The id comes from DB.genLongIds for the entity, and billno becomes entity-id, such as
        // cfm_loanbill_bond-<id>.
        bill.set("id", DB.genLongIds(entity, 1)[0]);
        bill.set("billno", entity + "-" + bill.getPkValue());
        // number copies billno, so messages that quote either field show the same text.
        bill.set("number", bill.get("billno"));
        return bill;
    }

    public static DynamicObject newPlan(String bondType, String interestType) {
        DynamicObject plan = newBill(PLAN);
        // With issyncdraw true the plan save compares the interest type with the bond type; with
        // false, any pair passes.
        plan.set("issyncdraw", true);
        plan.set("bondtype", bondType);
        plan.set("interesttype", interestType);
        return plan;
    }

    /** A bond issue bill of the plan, 2026-01-10 to 2029-01-10, with 300 bought back, and a fee of 30. */
    public static DynamicObject newBond(DynamicObject plan) {
        DynamicObject product = newBill("cfm_productfactory");
        product.set("intheadtailrule", "1");
        DynamicObject bond = newBill(BOND);
        bond.set("loancontractbill", plan);
        bond.set("productfactory", product);
        bond.set("company", ORG);
        bond.set("currency", CURRENCY);
        bond.set("bizdate", date("2026-01-10"));
        // Interest runs from 2026-01-10 to 2029-01-10; the special terms tests date repurchase and
        // redeem one day outside these ends.
        bond.set("startintdate", date("2026-01-10"));
        bond.set("expiredate", date("2029-01-10"));
        bond.set("publishprice", new BigDecimal("98"));
        bond.set("ticketamt", new BigDecimal("100"));
        bond.set("drawamount", new BigDecimal("1000"));
        bond.set("buybacktotalamt", new BigDecimal("300"));
        // resellableamt starts equal to buybacktotalamt, which is what the write-back formula
        // buyback − resold − cancelled gives while nothing has been resold or cancelled: 300 − 0 −
        // 0.
        bond.set("resellableamt", new BigDecimal("300"));
        DynamicObject fee = newBill(CostShareServiceHelper.FEE_ENTITY);
        // The fee is tied to the bond by sourcebillid, the bond's id, before the bond itself is
        // stored.
        fee.set("sourcebillid", bond.getPkValue());
        fee.set("company", ORG);
        fee.set("currency", CURRENCY);
        fee.set("biztype", "bond");
        fee.set("amount", new BigDecimal("30"));
        // Only the product factory and the fee are saved here, since run defines no operation for
        // them; the bond is left for run("save").
        SaveServiceHelper.save(new DynamicObject[]{product, fee});
        return bond;
    }

    /** A resale of the initial bond, made from that bond as it is stored now. */
    public static DynamicObject newResale(DynamicObject initBond, Date bizDate, String drawAmount, String closeAmount) {
        // The stored copy is read, not initBond, so the copied dates and resellableamt reflect the
        // last saved write-back; the bond must have been saved before this call.
        DynamicObject stored = DB.table(BOND).get(initBond.getPkValue());
        DynamicObject resale = newBill(BOND);
        // lastrepaydate and lastpowerdate are copied as they stand now, because BondHelper
        // restores these very dates onto the initial bond when this resale is unaudited.
        for (String field : "loancontractbill,company,currency,expiredate,lastrepaydate,lastpowerdate".split(",")) {
            resale.set(field, stored.get(field));
        }
        resale.set("resellbond", true);
        // BondHelper finds the initial bond through this field, read as initbondnof7_id.
        resale.set("initbondnof7", initBond);
        resale.set("bizdate", bizDate);
        // The start of interest equals the resale date; the submit check refuses a startintdate
        // earlier than bizdate.
        resale.set("startintdate", bizDate);
        // notdrawamount caps the resale on save: in ReSellBondTest, 290 + 20 = 310 against the 300
        // available is refused.
        resale.set("notdrawamount", stored.get("resellableamt"));
        resale.set("drawamount", new BigDecimal(drawAmount));
        resale.set("closeamt", new BigDecimal(closeAmount));
        return resale;
    }

    /** A cost amortization bill of the bond, one entry a year from its issue to its expiry. */
    public static DynamicObject newCostShare(DynamicObject bond, String feeAmount) {
        DynamicObject costShare = newBill(COST_SHARE);
        // These fields are copied from the bond object passed in, not from its stored copy.
        for (String field : "company,currency,bizdate,expiredate".split(",")) {
            costShare.set(field, bond.get(field));
        }
        costShare.set("sourcebillid", bond.getPkValue());
        costShare.set("amount", bond.get("drawamount"));
        costShare.set("feeamount", new BigDecimal(feeAmount));
        costShare.set("irr", new BigDecimal("0.035"));
        costShare.set("freesharetype", "interest");
        costShare.set("sharefrequency", "Y");
        // Yearly periods from issue to expiry; for the bond of newBond this gives 2026-01-10 to
        // 2027-01-10, then to 2028-01-10, then to 2029-01-10.
        List<Pair<Date, Date>> periods = CostShareServiceHelper.getDateList(
                "1", bond.getDate("bizdate"), bond.getDate("expiredate"), "Y");
        for (Pair<Date, Date> period : periods) {
            DynamicObject entry = new DynamicObject(new DynamicObjectType("entryentity"));
            entry.set("e_startdate", period.getLeft());
            entry.set("e_enddate", period.getRight());
            // Days are whole days between the period ends, e.g. 365, 365 and then 366 for the
            // period that spans 29 February 2028.
            entry.set("e_day", (int) ((period.getRight().getTime() - period.getLeft().getTime())
                    / org.apache.commons.lang3.time.DateUtils.MILLIS_PER_DAY));
            // Each entry takes an equal share, rounded half-up to 2 places: 50.00 / 3 periods
            // gives 16.67 per entry.
            entry.set("e_shareamount", new BigDecimal(feeAmount).divide(BigDecimal.valueOf(periods.size()), 2, RoundingMode.HALF_UP));
            costShare.getDynamicObjectCollection("entryentity").add(entry);
        }
        return costShare;
    }

    private static void print(String operation, List<String> messages) {
        // An empty list prints "done"; otherwise the messages are joined with " | ".
        System.out.println(operation + ": " + (messages.isEmpty() ? "done" : String.join(" | ", messages)));
    }

    private static void printRows(String entity, String fields, QFilter... filters) {
        // With no filters given, the query returns every row of the entity.
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters)) {
            System.out.println("  " + entity + " " + describe(row, fields));
        }
    }

    /** The fields of a bill as "name=value, ...", dates as yyyy-MM-dd. */
    public static String describe(DynamicObject bill, String fields) {
        // Fields are read in the order given; non-date values go through string concatenation, so
        // an unset field prints as "null", as in "irr=null".
        return Arrays.stream(fields.split(","))
                .map(field -> field + "=" + (bill.get(field) instanceof Date
                        ? DateUtils.formatString(bill.getDate(field), "yyyy-MM-dd") : bill.get(field)))
                .collect(Collectors.joining(", "));
    }
}
