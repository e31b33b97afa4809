/*
 * Defines the two investment cycles, yearly and monthly, each with the string code that getValue
 * returns.
 */
package kd.pmgt.pmim.common.enums;

/**
 * @description: 投资周期
 */
public enum InvestCycleEnum {
    Year("year"),
    Month("month");

    private final String value;

    InvestCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
