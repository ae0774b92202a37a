/*
 * Looks up invoicing devices by organization, default flag, device number and enterprise tax
 * number. first loads complete devices and keeps one. getEquipmentListByDevNo loads a few columns
 * of all matches, and getTerminanMapListByDevNo reduces those to terminal numbers.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票设备（bdm_tax_equipment：equipmentno、equipmenttype、terminalno、epinfo、org、isdefault、限额分录 limitentry）。
 * 服务器型设备（类型 8）按终端号每个终端一条。
 */
public class EquipmentUtil {

    private static final String ENTITY = "bdm_tax_equipment";

    private static DynamicObject first(QFilter filter) {
        // The selector covers the whole entity through PropertieUtil, limit entries included. When
        // several devices match, the first one returned is used; no match gives null.
        DynamicObject[] equipments = BusinessDataServiceHelper.load(ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true), filter.toArray());
        return equipments.length == 0 ? null : equipments[0];
    }

    /** 组织的默认设备 */
    public static DynamicObject getDefaultDev(Long orgId) {
        // An org with no device flagged as default gives null.
        return first(new QFilter("org", "=", orgId).and("isdefault", "=", Boolean.TRUE));
    }

    /** 组织下编号为 equipmentNo 的设备 */
    public static DynamicObject getDevByCode(long orgId, String equipmentNo) {
        return first(new QFilter("org", "=", orgId).and("equipmentno", "=", equipmentNo));
    }

    /** 企业（税号为空时不限）下编号为 equipmentNo 的设备 */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String equipmentNo, String taxNo) {
        return first(devNoFilter(equipmentNo, taxNo));
    }

    /** 企业下编号为 equipmentNo 的全部设备（含各终端） */
    public static DynamicObject[] getEquipmentListByDevNo(String equipmentNo, String taxNo) {
        return BusinessDataServiceHelper.load(ENTITY, "id,equipmentno,equipmenttype,terminalno",
                devNoFilter(equipmentNo, taxNo).toArray());
    }

    /** 设备绑定的终端号 */
    public static List<String> getTerminanMapListByDevNo(String equipmentNo, String taxNo) {
        List<String> terminalNos = new ArrayList<>();
        for (DynamicObject equipment : getEquipmentListByDevNo(equipmentNo, taxNo)) {
            // Blank terminal numbers are skipped and duplicates are kept, so a device without
            // terminals yields an empty list.
            if (StringUtils.isNotBlank(equipment.getString("terminalno"))) {
                terminalNos.add(equipment.getString("terminalno"));
            }
        }
        return terminalNos;
    }

    private static QFilter devNoFilter(String equipmentNo, String taxNo) {
        QFilter filter = new QFilter("equipmentno", "=", equipmentNo);
        // A blank tax number drops the enterprise condition, so devices with that number in every
        // enterprise match.
        return StringUtils.isBlank(taxNo) ? filter : filter.and("epinfo.number", "=", taxNo);
    }
}
