/*
 * Pairs each config item with its config type and key. Both items here sit under type sim and are
 * read through the two getters, e.g. the approval workflow switch.
 */
package kd.imc.bdm.common.enums;

/**
 * 配置项（imc_config 的类型与键）
 */
public enum CacheKeyEnum {

    APPROVAL_WORK_FLOW_SWITCH("sim", "approval_work_flow_switch"),
    SIM_IGNORE_SMALL_DIFFERENCE_CONFIG("sim", "ignore_small_difference");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
