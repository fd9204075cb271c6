/*
 * Stand-in for the treasury base library: the interest types, fixed and floating.
 */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"), FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
