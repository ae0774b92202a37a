package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;

/**
 * 原始单据开票工作台：自定义控件 workbench 的事件交给各页签处理；发票经手工编辑（treatmentHadEdit）后的下一步由拆分页签处理
 */
public class OriginalBillWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "workbenchtype", "workbench");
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
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("isWorkBenchExsit".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            BillProcessTabCustomEvent.billProcessNext(this, JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "isWorkBenchExsit")));
        }
    }
}
