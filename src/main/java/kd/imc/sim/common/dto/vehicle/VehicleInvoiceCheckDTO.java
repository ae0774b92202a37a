/*
 * Shared check state for vehicle invoice processing. It records whether the data came from issuing
 * or importing, holds an optional set of device numbers, and keeps a success flag that starts true
 * until a check sets it false.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.Set;

/**
 * 机动车发票导入的整体校验状态：数据来源、组织的金税盘设备编号（为 null 时不限），默认通过
 */
public class VehicleInvoiceCheckDTO {

    public enum From { ISSUE, IMPORT }

    /**
     * Both fields are fixed at construction; the set is the caller's own instance and is not
     * copied.
     */
    private final From from;
    private final Set<String> jspEquipmentNoSet;
    private boolean checkSuccess = true;

    public VehicleInvoiceCheckDTO(From from, Set<String> jspEquipmentNoSet) {
        this.from = from;
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }

    public From getFrom() {
        return from;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }
}
