/*
 * Immutable id and name pair for one dropdown entry. Both values are fixed at construction and
 * exposed only through getters.
 */
package kd.imc.sim.common.dto.bill.workbench;

/**
 * 工作台下拉的拆分、合并与匹配规则：标识与名称
 */
public class SplitOrMergeRuleDTO {

    private final String id;
    private final String name;

    public SplitOrMergeRuleDTO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
