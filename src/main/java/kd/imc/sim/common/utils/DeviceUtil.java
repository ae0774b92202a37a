/*
 * Looks up the type of the invoicing device with the given machine number through the equipment
 * helper.
 */
package kd.imc.sim.common.utils;

import kd.imc.bdm.common.helper.EquipmentHelper;

/**
 * 开票设备
 */
public class DeviceUtil {

    /** 设备类型，设备不存在时为 null */
    public static String getDevType(String jqbh) {
        return EquipmentHelper.getEquipmentTypeByNo(jqbh);
    }
}
