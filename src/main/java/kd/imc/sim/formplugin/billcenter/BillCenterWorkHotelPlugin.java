/*
 * Drives a multi-step invoice-issuing workbench form: button clicks and front-end custom events
 * become updates of a custom control, and choices returned from child pages are fed back into it.
 * Custom events are routed by the prefix of their name to a process, preview, issue-result or
 * common handler, with a loading mask around most of them. State passes between steps through the
 * page cache read by AbstractBillWorkbenchCustomEvent.getPageCacheVal, such as the issued invoice
 * ids and the parameters saved before the title page opened.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.workhotel.event.BillCenterCommonCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterIssueResultCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterPreviewCustomEvent;
import kd.imc.sim.billcenter.workhotel.event.BillCenterProcessCustomEvent;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 发票处理台面插件
 */
public class BillCenterWorkHotelPlugin extends AbstractFormPlugin {

    /**
     * Custom event names handled without the loading mask; every other event name shows it in
     * customEvent.
     */
    private static final Set<String> NOT_SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("common/tip")
            .add("issue/showDetail")
            .build();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these five keys reach click; any other control key falls to the default branch and
        // does nothing.
        this.addClickListeners("process_nextstep", "preview_prestep", "result_issue", "result_print", "result_view");
    }

    @Override
    public void click(EventObject evt) {
        // Fetched for every click, though only the previous-step branch uses it.
        Tab tab = getView().getControl("tabap");
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "process_nextstep":
                //下一步
                AbstractBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/nextStep");
                break;
            case "preview_prestep":
                //上一步
                tab.activeTab("process");
                // Going back also tells the custom control to show step index 0, so the step
                // indicator matches the process tab.
                setCurrentDisplay(0);
                break;
            case "result_issue":
                //开票
                AbstractBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/issue");
                break;
            case "result_view":
                //查看蓝票
                QFilter qFilter = null;
                // The cache holds comma-separated ids, e.g. "101, 102" becomes ids 101 and 102
                // after trimming; a non-numeric entry makes parseLong throw.
                String invoiceIds = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "invoiceIds");
                if (StringUtils.isNotBlank(invoiceIds)) {
                    String[] blueids = invoiceIds.split(",");
                    Object[] blueList = Arrays.stream(blueids).map(s -> Long.parseLong(s.trim())).toArray();

                    // The ids are turned into invoice numbers because the list page is filtered by
                    // invoiceno, not by id.
                    DynamicObject[] blueInfoObjs = BusinessDataServiceHelper.load(blueList, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                    List<String> invoiceNoList = new ArrayList<>(blueInfoObjs.length);
                    for (DynamicObject blueInfoObject : blueInfoObjs) {
                        invoiceNoList.add(blueInfoObject.getString("invoiceno"));
                    }
                    qFilter = new QFilter("invoiceno", "in", invoiceNoList);
                }
                // With a blank cache value the filter stays null, so the invoice list opens in a
                // new main tab without narrowing to these invoices.
                ViewUtil.openListPageByMainPage(this, qFilter, "sim_vatinvoice", "sim_vatinvoice", ShowType.MainNewTabPage);
                break;
            case "result_print":
                //打印
            default:
                break;
        }
    }

    /**
     * 设置步骤显示
     */
    public void setCurrentDisplay(int curIndex) {
        // The step index reaches the custom control as the parameter curIndex under the
        // setCurrentDisplay action.
        Map<String, Object> params = new HashMap<>(4);
        params.put("curIndex", curIndex);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(this, params, "setCurrentDisplay");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            if (!NOT_SHOW_LOADING.contains(event)) {
                this.getView().showLoading(new LocaleString());
            }

            AbstractBillWorkbenchCustomEvent customEvent;
            // Routing is by name prefix: "process/nextStep" goes to the process handler, while a
            // name with no known prefix, such as "common/tip", goes to the common handler.
            if (event.startsWith("process/")) {
                customEvent = new BillCenterProcessCustomEvent();
            } else if (event.startsWith("preview/")) {
                customEvent = new BillCenterPreviewCustomEvent();
            } else if (event.startsWith("issue/")) {
                customEvent = new BillCenterIssueResultCustomEvent();
            } else {
                customEvent = new BillCenterCommonCustomEvent();
            }
            customEvent.customEvent(this, e);
        } finally {
            // Hidden in finally so a failing handler does not leave the page masked; it runs even
            // for events that never showed the mask.
            this.getView().hideLoading();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null return means the child page closed without a choice, so nothing is updated.
        if (returnData == null) {
            return;
        }

        if ("process/openTitlePage".equals(event.getActionId())) {
            ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
            // Only the first selected row is used, loaded as a scan invoice record that supplies
            // the buyer fields.
            DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle(list.getPrimaryKeyValues()[0], "sim_scan_invoice");
            //此时是抬头界面关闭，可获取到抬头选择的值
            String cachedParams = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "process/openTitlePage");
            // The parameters cached under the same action id before the title page opened are
            // restored, then overlaid with the chosen buyer's fields.
            Map<String, Object> params = JSONObject.parseObject(cachedParams);

            params.put("buyername", scanInvoice.getString("buyername"));
            //税号
            params.put("buyertaxno", scanInvoice.getString("buyertaxno"));
            //地址电话
            params.put("buyeraddr", scanInvoice.getString("address") + scanInvoice.getString("invoicephone"));
            //银行账号
            params.put("buyerbank", scanInvoice.getString("bank") + scanInvoice.getString("bankaccount"));
            params.put("buyeremail", scanInvoice.getString("buyeremail"));
            params.put("buyerphone", scanInvoice.getString("buyerphone"));

            AbstractBillWorkbenchCustomEvent.updateCustomControl(this, params, "process/openTitlePage");
        } else if ("preview/change_saler_address".equals(event.getActionId())) {
            // Seller address selection is handed to the shared process-tab utility.
            BillProcessTabUtil.handleCustomEventSelectSalerAddr(this, event);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Every message box confirmation is passed to the shared callback helper.
        SimCallBackHelper.callBack(this, messageBoxClosedEvent);
    }
}
