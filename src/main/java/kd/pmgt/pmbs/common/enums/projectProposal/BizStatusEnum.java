/*
 * Holds the single normal business status of a project proposal, with its string code returned by
 * getValue.
 */
package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * @description: 项目建议书业务状态
 */
public enum BizStatusEnum {
    NORMAL("normal");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
