package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * 全电正负票关联工作台：前端自定义控件的事件按前缀交给各页签的处理类，确认框、弹窗关闭与步骤按钮交给其公开方法
 */
public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("nextstep", "negative_nextstep", "issue_positive", "prestep_positive1", "prestep_positive2",
                "prestep_negative1", "prestep_negative2");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        AbstractBillWorkbenchCustomEvent handler;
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
            new AllEBillPreviewPositiveTabCustomEvent().positivePreStep(this, key);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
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
        if ("specify".equals(e.getActionId()) && data != null) {
            saveMatchBills((List<Object>) data);
        } else if ("dispatchTask".equals(e.getActionId()) && data != null) {
            Map<String, Object> result = (Map<String, Object>) data;
            if (Boolean.TRUE.equals(result.get("success"))) {
                saveMatchBills((List<Object>) result.get("matchBillList"));
            }
            getView().showTipNotification((String) result.get("errMsg"));
        }
    }

    /** 手工指定或自动匹配返回的匹配单（JSON 文本或对象）保存后刷新前端 */
    @SuppressWarnings("unchecked")
    private void saveMatchBills(List<Object> matchBills) {
        new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(this, matchBills.stream().map(data -> {
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(data instanceof String ? JSONObject.parseObject((String) data)
                    : (Map<String, Object>) data, matchBill, true);
            return matchBill;
        }).collect(Collectors.toList()));
        AbstractBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/invSpecify/return");
    }
}
