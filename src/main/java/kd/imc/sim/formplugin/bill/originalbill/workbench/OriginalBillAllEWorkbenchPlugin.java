/*
 * Drives the positive and negative invoice matching workbench. Front-end custom events are routed
 * by name prefix to one handler class per tab, while button clicks, confirmation boxes and dialog
 * closes call specific public methods of those handlers. A new handler is created for every event,
 * so anything that must survive between events has to live in the page cache through
 * AbstractBillWorkbenchCustomEvent. Match bills returned by dialogs become sim_match_bill objects,
 * are saved, and the front end is told to refresh with process/negative/invSpecify/return.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 全电正负票关联工作台：前端自定义控件的事件按前缀交给各页签的处理类，确认框、弹窗关闭与步骤按钮交给其公开方法
 */
public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these seven buttons reach click; every key after the first three is a previous-step
        // button.
        addClickListeners("nextstep", "negative_nextstep", "issue_positive", "prestep_positive1", "prestep_positive2",
                "prestep_negative1", "prestep_negative2");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        AbstractBillWorkbenchCustomEvent handler;
        // The prefixes do not overlap, so their order does not matter; an event matching none of
        // them goes to AllEBillCommonCustomEvent.
        if (event.startsWith("bill/")) {
            handler = new AllEBillTabCustomEvent();
        } else if (event.startsWith("process/positive/")) {
            handler = new AllEBillProcessPositiveTabCustomEvent();
        } else if (event.startsWith("process/negative/")) {
            handler = new AllEBillProcessNegativeTabCustomEvent();
        } else if (event.startsWith("preview/positive/")) {
            handler = new AllEBillPreviewPositiveTabCustomEvent();
        } else if (event.startsWith("preview/negative/")) {
            handler = new AllEBillPreviewNegativeTabCustomEvent();
        } else if (event.startsWith("result/")) {
            handler = new AllEBillIssueResultTabCustomEvent();
        } else {
            handler = new AllEBillCommonCustomEvent();
        }
        handler.customEvent(this, e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("nextstep".equals(key)) {
            new AllEBillTabCustomEvent().nextStep(this);
        } else if ("negative_nextstep".equals(key)) {
            new AllEBillProcessNegativeTabCustomEvent().nextStep(this);
        } else if ("issue_positive".equals(key)) {
            new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(this, true);
        } else {
            // The remaining keys are the four prestep buttons; the key is passed on so
            // positivePreStep can tell them apart.
            new AllEBillPreviewPositiveTabCustomEvent().positivePreStep(this, key);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes does nothing, and callback ids not listed below are ignored.
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        switch (e.getCallBackId()) {
            case "cancel_match":
                new AllEBillProcessNegativeTabCustomEvent().cancelMatch(this);
                break;
            case "revoke":
                new AllEBillPreviewNegativeTabCustomEvent().revokeRedConfirm(this);
                break;
            case "refuse":
                new AllEBillPreviewNegativeTabCustomEvent().refuseRedConfirm(this);
                break;
            case "confirm_apply":
                new AllEBillPreviewNegativeTabCustomEvent().uploadRedConfirm(this);
                break;
            case "issue_negative":
                new AllEBillPreviewNegativeTabCustomEvent().negativeIssue(this, null);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        String actionId = e.getActionId();
        // This case is checked before the null test, so the modified match bill is reloaded even
        // when the dialog returns nothing. The fresh bill's JSON is stored under its own id, and
        // the control is told to redisplay.
        if ("process/negative/modifyMatchBill".equals(actionId)) {
            String modifyId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "modifyId");
            // Long.valueOf throws when modifyId has not been cached, so the edit dialog relies on
            // that key being set before it opens.
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(modifyId), "sim_match_bill");
            AbstractBillWorkbenchCustomEvent.putPageCache(this, modifyId, SerializationUtils.toJsonString(matchBill));
            AbstractBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/invSpecify/return");
        } else if (data == null) {
            return;
        } else if ("specify".equals(actionId)) {
            saveMatchBills((List<Object>) data);
        } else if ("dispatchTask".equals(actionId)) {
            Map<String, Object> result = (Map<String, Object>) data;
            // Matches are saved only on success, but the errMsg tip is shown in both cases.
            if (Boolean.TRUE.equals(result.get("success"))) {
                saveMatchBills((List<Object>) result.get("matchBillList"));
            }
            getView().showTipNotification((String) result.get("errMsg"));
        } else if ("chooseRedReason".equals(actionId)) {
            Map<String, Object> params = (Map<String, Object>) data;
            // The dialog returns the reason under redreason. It is also copied to redReason,
            // keeping the original key, before automatic matching is dispatched.
            params.put("redReason", params.get("redreason"));
            new AllEBillProcessNegativeTabCustomEvent().dispatchAutoMatch(this, params);
        } else if ("process/positive/queryBuyer".equals(actionId)) {
            BillProcessTabUtil.handleCustomEventSelectBuyer(this, e, actionId);
        } else if ("process/positive/queryPlace".equals(actionId)) {
            BillProcessTabUtil.handleCustomEventSelectPlace(this, e);
        } else if ("process/positive/openFixedQuantity".equals(actionId)) {
            // The dialog's quantity must be an Integer; the split result goes straight back to the
            // control under the same action id.
            AbstractBillWorkbenchCustomEvent.updateCustomControl(this, AllEBillProcessPositiveTabCustomEvent
                    .splitFixedQuantity(this, (Integer) ((Map<String, Object>) data).get("quantity")), actionId);
        }
    }

    /** 手工指定或自动匹配返回的匹配单（JSON 文本或对象）保存后刷新前端 */
    @SuppressWarnings("unchecked")
    private void saveMatchBills(List<Object> matchBills) {
        // Each element becomes a new sim_match_bill filled from its map with entries included, and
        // text elements are parsed as JSON first. All of them go to saveMatchInvioce in one list,
        // in the order received.
        new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(this, matchBills.stream().map(data -> {
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(data instanceof String ? JSONObject.parseObject((String) data)
                    : (Map<String, Object>) data, matchBill, true);
            return matchBill;
        }).collect(Collectors.toList()));
        // Sent after saving so the front end reloads the specified invoices; the data is null.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/invSpecify/return");
    }
}
