/*
 * Handles the issue button on the original bill list. Clicking it loads the selected bills,
 * rejects a mix of invoice kinds and then bills with differing tax devices, and opens the
 * sim_issue_param dialog. When that dialog closes with a map, the currently selected bill ids and
 * the chosen parameters go to OriginalBillPluginIssueControl.issuePush. The action id "issue" ties
 * the dialog's close callback back to this button.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;

/**
 * 原始单据列表：提交开票先校验所选单据（数电与增值税发票不混选、金税设备一致），再选开票参数（设备、终端、账号、是否合并、是否投递队列），再提交选中的单据
 */
public class OriginalBillListPlugin extends AbstractListPlugin {

    private static final String ISSUE = "issue";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ISSUE.equals(evt.getItemKey())) {
            // Loads only the fields the two checks need.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "invoicetype,iselepaper,jqbh",
                    new QFilter("id", "in", ((IListView) getView()).getSelectedRows().getPrimaryKeyValues()).toArray());
            OriginalBillPluginIssueControl.checkOnlyType(bills);
            if (!OriginalBillPluginIssueControl.checkBillDev(bills)) {
                getView().showTipNotification(ResManager.loadKDString("请选择相同金税设备的单据", "OriginalBillListPlugin_0", "imc-sim-service", new Object[0]));
                return;
            }
            ViewUtil.openDialog(this, null, "sim_issue_param", ISSUE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // Any other return value, including null, submits nothing.
        if (ISSUE.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            // The selection is read again when the dialog closes, so the bills submitted are the
            // rows selected at that moment.
            OriginalBillPluginIssueControl.issuePush(this, ((IListView) getView()).getSelectedRows().getPrimaryKeyValues(),
                    (Map<String, Object>) e.getReturnData());
        }
    }
}
