/*
 * Stand-in for the treasury base library: the arithmetic of bond cost amortization. The product's
 * head/tail rule says which ends of a period count: "1" (or none) the start day only, "2" both.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CostShareServiceHelper {
    public static final String FEE_ENTITY = "cfm_feebill";
    private static final String BOTH_ENDS = "2";

    /** The sum of the fees of one kind recorded against the source bill. */
    public static BigDecimal getFeeAmount(long sourceBillId, long companyId, long currencyId, String bizType) {
        return QueryServiceHelper.query(FEE_ENTITY, "amount",
                new QFilter("sourcebillid", "=", sourceBillId).and("company", "=", companyId)
                        .and("currency", "=", currencyId).and("biztype", "=", bizType).toArray())
                .stream().map(fee -> fee.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** The fees plus the issue discount: amount x (ticketAmt - publishPrice) / ticketAmt. */
    public static BigDecimal getActFeeTotalAmt(BigDecimal fee, BigDecimal publishPrice, BigDecimal ticketAmt,
                                               BigDecimal amount) {
        if (ticketAmt.signum() == 0) {
            return fee;
        }
        return fee.add(amount.multiply(ticketAmt.subtract(publishPrice)).divide(ticketAmt, MathContext.DECIMAL64));
    }

    /** bizDate when no entry is locked; else where the latest locked entry's period ends. */
    public static Date getStartDate(DynamicObjectCollection entries, Date bizDate, DynamicObject product) {
        Optional<Date> lastLockedEnd = entries.stream().filter(entry -> entry.getBoolean("e_islock"))
                .map(entry -> entry.getDate("e_enddate")).max(Comparator.naturalOrder());
        if (!lastLockedEnd.isPresent()) {
            return bizDate;
        }
        boolean bothEnds = product != null && BOTH_ENDS.equals(product.getString("intheadtailrule"));
        return bothEnds ? DateUtils.addDays(lastLockedEnd.get(), 1) : lastLockedEnd.get();
    }

    /**
     * The periods from start to end, one step of the frequency ("M", "Q", "H" or "Y") each, the
     * last cut at end. Under the both-ends rule a period ends the day before the next one starts.
     */
    public static List<Pair<Date, Date>> getDateList(String rule, Date start, Date end, String frequency) {
        int months = new int[]{1, 3, 6, 12}["MQHY".indexOf(frequency)];
        List<Pair<Date, Date>> periods = new ArrayList<>();
        Date from = start;
        for (int i = 1; from.before(end); i++) {
            Date next = DateUtils.addMonths(start, months * i);
            Date periodEnd = BOTH_ENDS.equals(rule) ? DateUtils.addDays(next, -1) : next;
            periods.add(Pair.of(from, periodEnd.after(end) ? end : periodEnd));
            from = next;
        }
        return periods;
    }
}
