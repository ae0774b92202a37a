/*
 * Maps the two data fetch modes to the integer codes 1 and 2, which getValue returns.
 */
package kd.imc.sim.common.constant;

/**
 * 来源系统取数方式（sim_front_system_cfg.get_data_type）：主动拉取、同步推送
 */
public enum BillCenterInvoiceEnum {

    ACTIVE_DATA_TYPE(1),
    SYNC_DATA_TYPE(2);

    private final int value;

    BillCenterInvoiceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
