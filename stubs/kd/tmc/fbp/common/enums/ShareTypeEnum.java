/*
 * Stand-in for the treasury base library: the cost amortization types; "interest" amortizes by
 * the effective interest rate.
 */
package kd.tmc.fbp.common.enums;

public enum ShareTypeEnum {
    INTEREST("interest");

    private final String value;

    ShareTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isInterest(String value) {
        return INTEREST.value.equals(value);
    }
}
