/*
 * Closes a workbench confirm dialog by sending the user's choice, as the result enum's name, to
 * the custom control that the dialog's callback id identifies.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 工作台确认框的回调：用户的选择（result：Yes、No 等）按回调标识回传前端控件
 */
public class SimCallBackHelper {

    public static void callBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        Map<String, Object> data = new HashMap<>(2);
        // name() gives the enum constant's text, such as "Yes", which the front end compares
        // against.
        data.put("result", event.getResult().name());
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, event.getCallBackId());
    }
}
