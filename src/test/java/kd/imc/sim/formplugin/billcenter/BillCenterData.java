package kd.imc.sim.formplugin.billcenter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;

/** Test data of the bill centre: org 100, front system OPERA01 (url http://opera.test) whose source org S1 maps to it. */
public final class BillCenterData {

    /**
     * Tests register front-system bills under this value, so it must match the system_url saved
     * for OPERA01 below.
     */
    public static final String URL = "http://opera.test";

    private BillCenterData() {
    }

    /**
     * Takes name/value pairs: even positions are field names, odd positions their values. An odd
     * count throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException.
     */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Saves directly, without the entity's save operation, unlike bill().
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static void frontSystem() {
        save("bdm_org", "id", 100L, "number", "ORG1");
        save("sim_front_system_cfg", "number", "OPERA01", "name", "OPERA hotel", "system_url", URL);
        // Maps source org code S1 of OPERA01 onto org 100, so front bills carrying org_code S1 are
        // filed under org 100.
        save("sim_source_targe_org_rel", "system_code", "OPERA01", "number", "S1", "name", "Front S1", "target_org_id", 100L);
    }

    /** Org 100 of seller 91110000TAX (Hotel Co) with default device DEV1 (terminal T1) and two issue settings, Addr 1 the default. */
    public static void seller() {
        // Saved first because the org and the device point at its key.
        DynamicObject enterprise = save("bdm_enterprise_baseinfo", "number", "91110000TAX", "name", "Hotel Co");
        save("bdm_org", "id", 100L, "number", "ORG1", "epinfo", enterprise.getPkValue());
        save("bdm_tax_equipment", "equipmentno", "DEV1", "org", 100L, "isdefault", true, "equipmenttype", "8",
                "terminalno", "T1", "epinfo", enterprise.getPkValue());
        save("bdm_issue_setting", "taxno", "91110000TAX", "saleraddr", "Addr 1", "salerbank", "Bank 1", "drawer", "Alice", "isdefault", true);
        // Has no isdefault, so Addr 1 stays the default. The work-hotel test picks this one as
        // index 1 of the loaded settings, so it must be saved second.
        save("bdm_issue_setting", "taxno", "91110000TAX", "saleraddr", "Addr 2", "salerbank", "Bank 2");
    }

    /** A bill of org 100 saved by its save operation: one invoiceable, coded and rated row of the amount, paid in full. */
    public static DynamicObject bill(String billNo, String amount) {
        return bill(billNo, amount, "0", null);
    }

    /** The same with the row's tax and item type (a sim_bill_center_category id). */
    public static DynamicObject bill(String billNo, String amount, String tax, Object itemType) {
        // amount and tax must be plain decimal strings, or BigDecimal throws
        // NumberFormatException.
        BigDecimal value = new BigDecimal(amount);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        bill.set("billno", billNo);
        bill.set("org", 100L);
        bill.set("system_code", "OPERA01");
        bill.set("settle_status", "1");
        bill.set("custom_name", "Guest " + billNo);
        // All three header amounts start equal, so the bill counts as wholly invoiceable and
        // nothing is yet pushed.
        for (String field : new String[]{"total_amount", "invoicable_amount", "remain_amount"}) {
            bill.set(field, value);
        }
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").addNew();
        row.set("orgid", 100L);
        row.set("product_name", "Room");
        row.set("product_code", "ROOM");
        row.set("invoicable_switch", "1");
        row.set("tax_code", "3070401000000000000");
        row.set("tax_rate", new BigDecimal("0.06"));
        row.set("product_amount", value);
        row.set("avg_amount", value);
        row.set("tax_amount", new BigDecimal(tax));
        row.set("product_num", BigDecimal.ONE);
        row.set("product_quantity", BigDecimal.ONE);
        row.set("itemtype", itemType);
        DynamicObject pay = bill.getDynamicObjectCollection("sim_isomerism_pay_data").addNew();
        pay.set("pay_amount", value);
        pay.set("is_invoiced", "1");
        // Uses the save operation, not SaveServiceHelper. The tests later read unpushamount, which
        // is never set here.
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);
        return bill;
    }
}
