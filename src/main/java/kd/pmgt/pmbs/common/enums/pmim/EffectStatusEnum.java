/*
 * Defines one effect status, using, whose stored string code is returned by getValue.
 */
package kd.pmgt.pmbs.common.enums.pmim;

/**
 * @description: 生效状态
 */
public enum EffectStatusEnum {
    USING("using");

    private final String value;

    EffectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
