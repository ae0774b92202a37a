/*
 * Looks up an enabled split rule by its code, within the rules the organization may use.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 拆分规则（bdm_split_rule_strategy，编码 number）
 */
public class SplitRuleHelper {

    private static final String ENTITY = "bdm_split_rule_strategy";

    /** 组织可用且启用的拆分规则，没有时为 null */
    public static DynamicObject getRuleByCode(long orgId, String code) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        // Enable "1" excludes disabled rules. Only id, number, name and enable are loaded, so
        // callers reading other fields need a wider selector.
        filter.and("number", "=", code).and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,enable", filter.toArray());
    }
}
