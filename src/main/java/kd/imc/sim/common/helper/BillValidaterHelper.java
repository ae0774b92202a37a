package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票前的单据校验与开票设置
 */
public class BillValidaterHelper {

    /** 销方税号的开票设置（bdm_issue_setting：销方地址电话、银行账号、开票人、复核人、收款人、是否默认），按税号分组 */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNos) {
        DynamicObject[] settings = BusinessDataServiceHelper.load("bdm_issue_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_issue_setting"), new QFilter("taxno", "in", taxNos).toArray(), "id");
        return Arrays.stream(settings).collect(Collectors.groupingBy(setting -> (Object) setting.getString("taxno")));
    }
}
