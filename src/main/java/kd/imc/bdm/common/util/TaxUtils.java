/*
 * Reads an organisation from bdm_org and builds seller data (name, tax number, default device
 * number) from its linked enterprise. It also tells purchase-invoice special types apart.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 组织（bdm_org）与其企业信息（epinfo）
 */
public class TaxUtils {

    /** 组织，不存在时为 null */
    public static DynamicObject getOrgDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_org", new QFilter("id", "=", orgId).toArray());
    }

    /** 组织绑定企业的名称、税号与默认设备；组织或企业不存在时为 null */
    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject org = getOrgDynamicObject(orgId);
        // A missing org and an org without a linked enterprise both end in null, so callers handle
        // a single null case.
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleName(enterprise.getString("name"));
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
        // Without a default device the SaleInfo is still returned, with the device left unset.
        if (defaultDev != null) {
            saleInfo.setDefaultDev(defaultDev.getString("equipmentno"));
        }
        return saleInfo;
    }

    /** 收购发票：特殊票种 02（税控）或 E12（数电） */
    public static boolean isPurchaseInvoice(String specialType) {
        // The comparison puts the constant first, so a null type returns false.
        return "02".equals(specialType) || "E12".equals(specialType);
    }
}
