/*
 * Pairs the financial-close and suspend project statuses with the string primary keys of preset
 * project status records, read back through getId.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @description: 项目状态，id为预置项目状态（bd_projectstatus）的主键
 */
public enum ProjectStatusEnum {
    FINANCIAL_CLOSE("1000001"),
    SUSPEND("1000002");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
