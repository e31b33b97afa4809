/*
 * Gives the single temporary-save document status and its one-letter code, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description: 单据状态
 */
public enum StatusEnum {
    TEMPSAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
