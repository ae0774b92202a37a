/*
 * Returns a dialog's entered values to its parent, laid over the parameters the dialog was opened
 * with, then closes the dialog.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 工作台弹窗（固定数量、拆分张数、拆分金额、红冲原因等）：点确定（btnok）时把录入的值连同打开时的参数回传父页面
 */
public class WorkbenchDialogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only registered button, so click runs only for it.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        // The parameters are copied into a new map so the show parameter's own map is not changed;
        // entered values overwrite parameters with the same key.
        Map<String, Object> data = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        Map<String, Object> values = DynamicObjectUtil.dynamicObject2Map(getModel().getDataEntity(true));
        // 弹窗数据自身的主键不回传，以免盖掉打开时参数中的 id（如切换拆分规则的合并单 id）
        values.remove("id");
        data.putAll(values);
        getView().returnDataToParent(data);
        getView().close();
    }
}
