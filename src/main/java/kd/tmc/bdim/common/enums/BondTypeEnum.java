/*
 * The bond rate types of a bond issuance plan: fixed-rate, floating-rate and zero-coupon. The
 * plan's save check pairs each with the interest types it allows.
 */
package kd.tmc.bdim.common.enums;

public enum BondTypeEnum {
    FIXEDRATEBOND("fixedratebond"),
    FLOATRATEBOND("floatratebond"),
    ZEROCOUPONBOND("zerocouponbond");

    private final String value;

    BondTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
