package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * 工作台公共数据：开票设备、数电账号
 */
public class BillCommonCustomEvent {

    /**
     * jqbhs：组织的开票设备编号；currentJqbh：给定的设备，否则默认设备，否则第一台；给定终端号时放入 terminalNo
     */
    public void initJqbh(DynamicObject org, String jqbh, String terminalNo, Map<String, Object> map) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        Map<String, String> jqbhs = new LinkedHashMap<>();
        for (DynamicObject equipment : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno",
                new QFilter("org", "=", orgId).toArray(), "id")) {
            jqbhs.put(equipment.getString("equipmentno"), equipment.getString("equipmentno"));
        }
        String currentJqbh = jqbh;
        if (StringUtils.isBlank(currentJqbh)) {
            DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
            currentJqbh = defaultDev != null ? defaultDev.getString("equipmentno") : jqbhs.keySet().stream().findFirst().orElse("");
        }
        map.put("jqbhs", jqbhs);
        map.put("currentJqbh", currentJqbh);
        if (StringUtils.isNotBlank(terminalNo)) {
            map.put("terminalNo", terminalNo);
        }
    }

    /** accountMap：税号下有开票权限的数电账号到开票人 */
    public void initAccount(String taxNo, Map<String, Object> map) {
        Map<String, String> accountMap = new LinkedHashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bdm_alle_account", "account,drawer",
                new QFilter("taxno", "=", taxNo).and("issueauth", "=", Boolean.TRUE).toArray())) {
            accountMap.put(account.getString("account"), account.getString("drawer"));
        }
        map.put("accountMap", accountMap);
    }
}
