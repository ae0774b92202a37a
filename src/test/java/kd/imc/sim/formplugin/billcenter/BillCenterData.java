package kd.imc.sim.formplugin.billcenter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;

/** Test data of the bill centre: org 100, front system OPERA01 (url http://opera.test) whose source org S1 maps to it. */
public final class BillCenterData {

    public static final String URL = "http://opera.test";

    private BillCenterData() {
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static void frontSystem() {
        save("bdm_org", "id", 100L, "number", "ORG1");
        save("sim_front_system_cfg", "number", "OPERA01", "name", "OPERA hotel", "system_url", URL);
        save("sim_source_targe_org_rel", "system_code", "OPERA01", "number", "S1", "name", "Front S1", "target_org_id", 100L);
    }

    /** A bill of org 100 saved by its save operation: one invoiceable, coded and rated row of the amount, paid in full. */
    public static DynamicObject bill(String billNo, String amount) {
        BigDecimal value = new BigDecimal(amount);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        bill.set("billno", billNo);
        bill.set("org", 100L);
        bill.set("system_code", "OPERA01");
        bill.set("settle_status", "1");
        bill.set("custom_name", "Guest " + billNo);
        for (String field : new String[]{"total_amount", "invoicable_amount", "remain_amount"}) {
            bill.set(field, value);
        }
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").addNew();
        row.set("orgid", 100L);
        row.set("product_name", "Room");
        row.set("invoicable_switch", "1");
        row.set("tax_code", "3070401000000000000");
        row.set("tax_rate", new BigDecimal("0.06"));
        row.set("product_amount", value);
        row.set("avg_amount", value);
        DynamicObject pay = bill.getDynamicObjectCollection("sim_isomerism_pay_data").addNew();
        pay.set("pay_amount", value);
        pay.set("is_invoiced", "1");
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);
        return bill;
    }
}
