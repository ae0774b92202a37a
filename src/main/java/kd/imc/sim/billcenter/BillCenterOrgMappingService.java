/*
 * Read-only lookups of source-system configurations and source-to-target org mappings; each method
 * issues a single query.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 来源系统配置（sim_front_system_cfg）与业务组织映射（sim_source_targe_org_rel）的读取
 */
public class BillCenterOrgMappingService {

    private static final String SYSTEM_CFG = "sim_front_system_cfg";

    public DynamicObjectCollection loadAllFrontSystemList() {
        // Takes all configurations with no filter, ordered by number, reading only id, number and
        // name.
        return QueryServiceHelper.query(SYSTEM_CFG, "id,number,name", null, "number");
    }

    /** 含来源组织分录 system_source_org */
    public DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, SYSTEM_CFG);
    }

    public DynamicObject loadSingleTargetOrgMapping(QFilter filter) {
        // Only these seven fields are selected, and filter must not be null.
        return BusinessDataServiceHelper.loadSingle("sim_source_targe_org_rel",
                "id,system_code,number,name,target_org_id,status,enable", filter.toArray());
    }

    public DynamicObject loadSingleBySystemCode(String systemCode) {
        // Loads header fields only, so unlike loadSingle(Long) the source-org entry is not loaded;
        // the system code is matched against number.
        return BusinessDataServiceHelper.loadSingle(SYSTEM_CFG, PropertieUtil.getAllPropertiesSplitByComma(SYSTEM_CFG),
                new QFilter("number", "=", systemCode).toArray());
    }
}
