/*
 * Holds the two indicator warning-light codes, pass and nopass, each read back as a string through
 * getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description: 指标预警灯
 */
public enum IndexWarnLightEnum {
    PASS("pass"),
    NO_PASS("nopass");

    private final String value;

    IndexWarnLightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
