/*
 * Loads an organization's invoice title setting and names the setting fields that switch title
 * mapping on for each source.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票抬头设置（bdm_invtitle_setting）：按组织一条，含各来源的抬头映射开关、强制映射（forcemapping）、抬头补全（iscomplete）
 */
public class InvTitleSettingHelper {

    /** 组织的开票抬头设置，没有时为 null */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", new QFilter("org", "=", orgId).toArray());
    }

    /**
     * 抬头映射开关，编码为设置上的字段名
     */
    public enum InvTitleMappingEnum {

        /**
         * getCode() gives the setting field name for this switch, so a new source needs a constant
         * whose code matches a field on bdm_invtitle_setting.
         */
        TIT_MAPP_BILL_IMPORT("titmappbillimport");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
