/*
 * Runs the original-bill invoicing workbench. On creation it caches the front-end control key and
 * the current organization, then routes custom events to the bill tab, the split-process tab or
 * the process tab. The page cache flag treatmentHadEdit decides whether the next step is taken by
 * the split-process tab. Dialog results and confirmation answers are dispatched by action or
 * callback id to the same handlers and to BillProcessTabUtil.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 原始单据开票工作台：自定义控件 workbench 的事件交给各页签处理；发票经手工编辑（treatmentHadEdit）后的下一步由拆分页签处理
 */
public class OriginalBillWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // sendToControl reads this key to find the custom control; events answered before it is
        // cached are only logged, not sent.
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "workbenchtype", "workbench");
        // Stored encoded, so it has to be read back with getPageCacheVal.
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "currentOrg", String.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        if (event.startsWith("bill/")) {
            new BillTabCustomEvent().customEvent(this, e);
        } else if (event.matches("process/(checkEdit|queryGoods|nextStep)")
                || "process/processnextstep".equals(event) && getPageCache().get("treatmentHadEdit") != null) {
            new BillSplitProcessTabCustomEvent().customEvent(this, e);
        } else {
            new BillProcessTabCustomEvent().customEvent(this, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // A dialog closed without returning data is ignored for every action id.
        if (e.getReturnData() == null) {
            return;
        }
        // One instance serves the sim_red_info case and the three split cases below.
        BillProcessTabCustomEvent process = new BillProcessTabCustomEvent();
        switch (e.getActionId()) {
            case "process/openbuyerlist":
                BillProcessTabUtil.handleCustomEventSelectBuyer(this, e, "process/openbuyerlist");
                break;
            case "process/queryPlace":
                BillProcessTabUtil.handleCustomEventSelectPlace(this, e);
                break;
            case "sim_red_info":
                process.selectRedInfo(this, (ListSelectedRowCollection) e.getReturnData());
                break;
            case "blueinvoicecode":
                // Both row selections share one helper; only the entity, the page name and the
                // field names passed differ.
                BillProcessTabUtil.handleCustomEventSelectRow(this, e, "sim_vatinvoice", "workbenchIssueContent",
                        "originalinvoicecode", "invoicecode", "originalinvoiceno", "invoiceno", "originalissuetime", "issuetime");
                break;
            case "queryRedConfirmBill":
                BillProcessTabUtil.handleCustomEventSelectRow(this, e, "sim_red_confirm_bill", "workbenchOpenRedConfirmBillList", "infocode", "number",
                        "originalinvoicecode", "originalinvoicecode", "originalinvoiceno", "originalinvoiceno", "originalissuetime", "originalissuetime");
                break;
            case "sim_bill_fixed_quantity":
                process.splitByFixedQuantity(this, (Map<String, Object>) e.getReturnData());
                break;
            case "sim_bill_split_quantity":
                process.splitByInvoiceQuantity(this, (Map<String, Object>) e.getReturnData());
                break;
            case "sim_process_custom_split_amount":
                process.splitByCustomAmount(this, (Map<String, Object>) e.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The answer is checked per case rather than up front, because process/nextStep also acts
        // on No.
        boolean yes = e.getResult() == MessageBoxResult.Yes;
        switch (e.getCallBackId()) {
            case "isWorkBenchExsit":
                if (yes) {
                    // Yes resumes the next step with the JSON parameters cached under this same
                    // callback id.
                    BillProcessTabCustomEvent.billProcessNext(this, JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "isWorkBenchExsit")));
                }
                break;
            case "bill/mergebill":
                if (yes) {
                    // Confirming the merge closes the workbench.
                    getView().close();
                }
                break;
            case "bill_process_check_remark":
                // 选“不补充”（Yes）按缓存的参数继续下一步，不再校验备注；“补充”留在本页
                String args = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "select_bill_next_param");
                // While the edit flag is set, the split utility continues; otherwise the normal
                // next-step arguments are rebuilt from the cached JSON.
                if (yes && getPageCache().get("treatmentHadEdit") != null) {
                    BillSplitWorkBenchUtil.processNextStep(this, args);
                } else if (yes) {
                    new BillProcessTabCustomEvent().chechBillDetailSpecialCodeRemark(this, BillProcessTabUtil.processnextstep(this, JSONObject.parseObject(args)), args, false);
                }
                break;
            case "process/nextStep":
                if (yes) {
                    // The cached edit result carries the invoices under data; they are rewrapped
                    // as billInvoiceList before the remark check.
                    JSONObject edited = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "process/nextStep"));
                    new BillSplitProcessTabCustomEvent().chechBillDetailSpecialCodeRemark(this, new JSONObject().fluentPut("billInvoiceList", edited.get("data")).toJSONString());
                } else {
                    // Declining drops the edit flag, so the next process/processnextstep is
                    // handled by BillProcessTabCustomEvent.
                    getPageCache().remove("treatmentHadEdit");
                }
                break;
            default:
                break;
        }
    }
}
