/*
 * Tests an equipment type code against the single server-type code; calling equals on the constant
 * makes null input return false.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票设备类型（bdm_tax_equipment.equipmenttype，发票的 issuesource 记同一代码）
 */
public class EquipmentType {

    /** 服务器型设备：按终端开票，开具结果异步返回 */
    private static final String LY_SERVER = "8";

    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.equals(equipmentType);
    }
}
