/*
 * Holds the three approval conclusions, pass, no pass and report supplement, each exposing its
 * string code through getValue.
 */
package kd.pmgt.pmim.common.enums;

/**
 * @description: 审批结论
 */
public enum InvestConclusionEnum {
    Pass("pass"),
    NoPass("nopass"),
    ReportSup("reportsup");

    private final String value;

    InvestConclusionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
