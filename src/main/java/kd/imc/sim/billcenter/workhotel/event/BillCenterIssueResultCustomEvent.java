/*
 * Reports issuing progress to the result page's custom control. showDetail reads the
 * comma-separated invoice ids cached by the preview event and queries those invoices. It sends the
 * rows plus a completion flag back under the issue/showDetail event name. The preview event calls
 * it directly right after issuing, and the page can trigger it again through the custom event.
 */
package kd.imc.sim.billcenter.workhotel.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 账单中心-酒店开票 结果页：本次开具的发票（页面缓存 invoiceIds）及其开具状态
 */
public class BillCenterIssueResultCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        // Other event names are ignored.
        if ("issue/showDetail".equals(e.getEventName())) {
            showDetail(formPlugin);
        }
    }

    void showDetail(AbstractFormPlugin formPlugin) {
        String invoiceIds = getPageCacheVal(formPlugin, "invoiceIds");
        List<Long> ids = new ArrayList<>(8);
        if (StringUtils.isNotBlank(invoiceIds)) {
            // Ids are parsed with Long.parseLong, so the cache must hold plain digits joined by
            // commas, as the preview event writes them.
            for (String id : invoiceIds.split(",")) {
                ids.add(Long.parseLong(id));
            }
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice",
                "id,billno,invoiceno,invoicetype,buyername,totalamount,issuestatus,result", new QFilter("id", "in", ids).toArray());
        int finished = 0;
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            // ok and failed both count as finished; any other status means the invoice is still in
            // progress.
            if (IssueStatusEnum.ok.getCode().equals(issueStatus) || IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                finished++;
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("result", DynamicObjectUtil.dynamicObjects2ListMap(invoices, false));
        // Complete only when every returned invoice is finished; 2 finished out of 3 gives false.
        data.put("isComplete", finished == invoices.size());
        updateCustomControl(formPlugin, data, "issue/showDetail");
    }
}
