package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 工作台处理页的公共处理
 */
public class BillProcessTabUtil {

    /** 选择销方地址银行（开票设置 bdm_issue_setting 列表）关闭后：把所选的 saleraddr、salerbank 回传前端 */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_issue_setting");
        Map<String, Object> data = new HashMap<>(4);
        data.put("saleraddr", setting.getString("saleraddr"));
        data.put("salerbank", setting.getString("salerbank"));
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, event.getActionId());
    }
}
