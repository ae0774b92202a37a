/*
 * Loads the drawer strategy rows visible to an organization under the base-data sharing filter,
 * reading only drawerstrategy and ordering by id.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 开票人策略（bdm_drawer_strategy）：drawerstrategy 依次为开票人、复核人、收款人是否取开票设置（"1" 取）
 */
public class DrawerStrategyHelper {

    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "drawerstrategy",
                BaseDataServiceHelper.getBaseDataFilter("bdm_drawer_strategy", orgId).toArray(), "id");
    }
}
