/*
 * Submits invoices to an issuing queue: standard invoices and vehicle invoices go to different
 * queues through one shared path that marks, saves, then publishes order numbers.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 发票提交到开票队列：置为已提交并保存，再投递流水号
 */
public class IssueInvoiceMqHelper {

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        submit(invoices, "imc.sim.sim_queue");
    }

    public static void submitVehicleInvoice2MQ(DynamicObject[] invoices) {
        submit(invoices, "imc.sim.sim_vehicle_queue");
    }

    private static void submit(DynamicObject[] invoices, String queue) {
        // A null or empty array does nothing, so no empty message is published.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        List<String> orderNos = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            orderNos.add(invoice.getString("orderno"));
        }
        // The submitted status is saved before publishing, so a consumer that reads the invoice by
        // order number already finds it submitted.
        ImcSaveServiceHelper.update(invoices);
        MqPublishUtils.publish("imc", queue, orderNos);
    }
}
