/*
 * Maps the single declare document type of investment budget declarations to the string code that
 * getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description: 投资预算申报单据类型
 */
public enum DocuimentTypeEnum {
    DECLARE("declare");

    private final String value;

    DocuimentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
