/*
 * When a bill is disabled, this operation puts the bill and its item rows back to the unpushed
 * state and unlinks any sim_gift_receipt records that point at the bill, all inside the
 * operation's transaction. onPreparePropertys asks for the fields that setBillUnPush reads and
 * writes. beginOperationTransaction first resets and saves the bills. It then loads the receipts
 * by the bills' primary keys and clears their link.
 */
package kd.imc.sim.formplugin.billcenter.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 异形单停用操作时修改虚拟发票字段
 */
public class SimIsomerismBillGiftReceiptDisableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The platform loads only the fields requested here, so every field read or set in
        // setBillUnPush must be listed.
        e.getFieldKeys().add("giftbillno");
        e.getFieldKeys().add("giftstatus");
        e.getFieldKeys().add("pushstatus");
        e.getFieldKeys().add("sim_isomerism_item_data.rowpushstatus");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushamount");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushtax");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushnum");
        e.getFieldKeys().add("sim_isomerism_item_data.avg_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_quantity");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // Primary keys of the bills being disabled, used below to find the receipts whose
        // billcenterid refers to them.
        List<Object> billCenterIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            setBillUnPush(bill);
            billCenterIdList.add(bill.getPkValue());
        }
        ImcSaveServiceHelper.save(bills);

        DynamicObject[] giftReceipts = BusinessDataServiceHelper.load("sim_gift_receipt", String.join(",", "billcenterid", "billcenterbillno", "receiptstate"), new QFilter("billcenterid", "in", billCenterIdList).toArray());
        for (DynamicObject giftReceipt : giftReceipts) {
            //重置为未推送
            giftReceipt.set("billcenterid", 0);
            giftReceipt.set("billcenterbillno", "");
            giftReceipt.set("receiptstate", "3");
        }
        ImcSaveServiceHelper.update(giftReceipts);
    }

    /**
     * Restores the full unpushed quantities on each row. For example, a row with avg_amount 100,
     * tax_amount 13 and product_quantity 2 gets unpushamount 100, unpushtax 13 and unpushnum 2.
     */
    public void setBillUnPush(DynamicObject bill) {
        bill.set("giftbillno", "");
        bill.set("giftstatus", "");
        // "-1" is the same header status that the write-back plugin assigns when pushamount is
        // zero.
        bill.set("pushstatus", "-1");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject item : items) {
            item.set("rowpushstatus", "-1");
            item.set("unpushamount", item.get("avg_amount"));
            item.set("unpushtax", item.get("tax_amount"));
            item.set("unpushnum", item.get("product_quantity"));
        }
    }
}
