/*
 * Looks up tax equipment by device number and derives its type or a per-invoice-type limit; both
 * methods return a default when the device is missing.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * 开票设备（bdm_tax_equipment）按设备编号查询
 */
public class EquipmentHelper {

    /** 设备类型，设备不存在时为 null */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, null);
        return equipment == null ? null : equipment.getString("equipmenttype");
    }

    /** 设备对某发票种类的单张限额，设备或限额不存在时为 0 */
    public static BigDecimal getDevLimitAmountByInvoiceType(String invoiceType, String equipmentNo) {
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, null);
        // Builds the limit map from the device's limitentry rows on each call; a device with only
        // 004 set returns 0 for 007.
        return equipment == null ? BigDecimal.ZERO : new LimitAmountsDTO(equipment).getLimit(invoiceType);
    }
}
