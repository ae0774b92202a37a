/*
 * On save, sets the push-tracking fields of bills whose primary key is still 0, leaving bills with
 * another key unchanged.
 */
package kd.imc.sim.formplugin.billcenter.op;

import com.google.common.base.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 异构账单新增时给字段赋值
 */
public class IsomerismBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if (Objects.equal(dataEntity.getPkValue(), 0L)) {
                DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_isomerism_item_data");
                for (DynamicObject item : items) {
                    // Each row's unpushed amount, tax and quantity start at its avg_amount,
                    // tax_amount and product_num. Rows with invoicable_switch "0" get row status
                    // "1" and all others get "-1", and the header push status starts at "-1".
                    item.set("unpushamount", item.get("avg_amount"));
                    item.set("unpushtax", item.get("tax_amount"));
                    item.set("unpushnum", item.get("product_num"));
                    if ("0".equals(item.getString("invoicable_switch"))) {
                        item.set("rowpushstatus", "1");
                    } else {
                        item.set("rowpushstatus", "-1");
                    }
                }
                dataEntity.set("pushstatus", "-1");
            }
        }
    }
}
