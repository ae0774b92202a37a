/*
 * Looks up a tax classification code sent from the invoicing page and returns its name and short
 * goods name to the page's custom control under "process/queryGoods". The incoming JSON arguments
 * are echoed back with two fields added. An unknown code produces an error notification and an
 * error update on the same control key instead.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 开票页面的商品信息
 */
public class CreateInvoiceControl {

    /** 按税收分类编码（goodscode）查询分类名称与商品简称，随原参数回传 process/queryGoods */
    public static void queryGoods(String args, AbstractFormPlugin plugin) {
        JSONObject params = JSONObject.parseObject(args);
        // Matches the page's "goodscode" against "mergecode", and queryOne yields a single row or
        // null. Only the "name" and "simplename" columns are read.
        DynamicObject taxCode = QueryServiceHelper.queryOne("bdm_taxclasscode", "name,simplename",
                new QFilter("mergecode", "=", params.getString("goodscode")).toArray());
        if (taxCode == null) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("税收分类编码%s不存在",
                    "CreateInvoiceControl_0", "imc-sim-formplugin"), params.getString("goodscode")));
            // The control is still told about the failure, with a null payload, so the page-side
            // request under the same key gets a reply.
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(plugin, null, "process/queryGoods");
            return;
        }
        params.put("taxclassname", taxCode.getString("name"));
        params.put("simplegoodsname", taxCode.getString("simplename"));
        // The original params object is sent back with "taxclassname" and "simplegoodsname" added,
        // so every field the page sent comes back unchanged.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, params, "process/queryGoods");
    }
}
