/*
 * Lists the three declaration types, new, adjustment and continued investment, each with the
 * lowercase string code returned by getValue.
 */
package kd.pmgt.pmim.common.enums;

/**
 * @description: 申报类型
 */
public enum ClaimTypeEnum {
    NewInvest("newinvest"),
    AdjustInvest("adjustinvest"),
    ContinueInvest("continueinvest");

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
