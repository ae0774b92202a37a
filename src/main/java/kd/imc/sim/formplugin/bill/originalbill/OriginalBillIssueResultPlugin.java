/*
 * Fills the issue-result form from the parameters it was opened with: the title first, then one
 * entry row per result map.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 提交开票结果（sim_issue_result）：显示打开时传入的标题（title）与各单据的结果行（listdata）
 */
public class OriginalBillIssueResultPlugin extends AbstractFormPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));
        // Each map's keys must be field names of the listdata entry, because every entry is
        // written to the same-named field of the new row.
        for (Map<String, Object> result : (List<Map<String, Object>>) params.get("listdata")) {
            int row = getModel().createNewEntryRow("listdata");
            result.forEach((key, value) -> getModel().setValue(key, value, row));
        }
    }
}
