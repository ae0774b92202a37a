/*
 * Tests issuing original bills from their list. setUp stores the seller enterprise and tax device
 * JQ01, whose limit entry caps invoice type "026" at 1000. bill() stores a bill with one Tea item,
 * signed by its properties value. Tests select rows, click issue and close or fill the dialogs,
 * then check the stored invoices, the message queue, relation rows, red info and the result view
 * shown.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import mq.MessageQueue;

public class OriginalBillListPluginTest {

    private Driver driver;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", "91330000MA00000001");
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
        DynamicObject device = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
        device.set("equipmentno", "JQ01");
        device.set("epinfo", enterprise.getPkValue());
        DynamicObject limit = device.getDynamicObjectCollection("limitentry").addNew();
        limit.set("invoicetype", "026");
        limit.set("limitamount", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{device});
    }

    /**
     * properties is parsed as a number, so it must be "1" or "-1". "1" gives amount 1500 with
     * remaining 1695 including tax 195 (13%); "-1" negates the amounts. The saved primary key is
     * returned for list selection.
     */
    private static Object bill(String billNo, String buyerName, String properties, String invoiceType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", billNo);
        bill.set("buyername", buyerName);
        bill.set("buyertaxno", "91110000MA00000002");
        bill.set("salertaxno", "91330000MA00000001");
        bill.set("billproperties", properties);
        bill.set("invoicetype", invoiceType);
        bill.set("applicant", "2");
        bill.set("blueinvoicecode", "3300000000");
        bill.set("blueinvoiceno", "00000001");
        bill.set("originalissuetime", "2024-01-02");
        BigDecimal sign = new BigDecimal(properties);
        bill.set("invoiceamount", sign.multiply(new BigDecimal("1500")));
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("goodsname", "Tea");
        item.set("spbm", "1030203");
        item.set("taxrate", "0.13");
        item.set("num", new BigDecimal("3"));
        item.set("amount", bill.get("invoiceamount"));
        item.set("remainvalidamount", sign.multiply(new BigDecimal("1695")));
        item.set("remainvalidtax", sign.multiply(new BigDecimal("195")));
        item.set("remainvalidnum", new BigDecimal("3"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getPkValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void issueSelectedBillsSavesQueuesAndListsFailures() {
        Object[] pks = {bill("B1", "Buyer", "1", "026"), bill("B2", "", "1", "026"), bill("B3", "Buyer", "-1", "004")};
        Map<String, Object> params = new HashMap<>();
        params.put("is2MQ", true);
        params.put("deviceNo", "JQ01");
        // Closing the issue dialog with a device number and is2MQ true supplies the parameters
        // without filling the parameter form.
        driver.openList("sim_original_bill").selectListRows(pks).itemClick("issue").closeDialog(params);

        List<DynamicObject> invoices = Store.all("sim_vatinvoice");
        // B1's 1500 over the 1000 limit is split, and the first invoice holds exactly 1000 on JQ01
        // with status "4". B2 fails for its blank buyer name, and red B3 yields red info rather
        // than an invoice, leaving two invoices.
        assertEquals(2, invoices.size());
        assertEquals("JQ01", invoices.get(0).getString("jqbh"));
        assertEquals("4", invoices.get(0).getString("issuestatus"));
        assertEquals(0, new BigDecimal("1000").compareTo(invoices.get(0).getBigDecimal("invoiceamount")));
        // Both invoices travel in one queue message, and three bill-to-invoice relation rows are
        // stored.
        assertEquals(2, ((List<?>) MessageQueue.read("imc", "imc.sim.sim_queue").get(0)).size());
        assertEquals(3, Store.all("sim_bill_inv_relation").size());

        Map<String, Object> result = driver.view().getFormShowParameter().getCustomParams();
        assertEquals("sim_issue_result", driver.view().getFormId());
        // The result view lists the failed bill B2, with a message naming the buyer name field.
        Map<String, Object> failed = ((List<Map<String, Object>>) result.get("listdata")).get(0);
        assertEquals("B2", failed.get("billno"));
        assertTrue(failed.get("message").toString().contains("购方名称"));

        DynamicObject redInfo = Store.all("sim_red_info").get(0);
        assertEquals("00000001", redInfo.getString("originalinvoiceno"));
        redInfo.set("infocode", "3300000000000001");
        // After an info code is set, the red info for B3 yields a pending invoice with buyertype
        // "4", issuetype "1" and amount −1500.
        DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
        assertEquals("4", waitInvoice.getString("buyertype"));
        assertEquals("1", waitInvoice.getString("issuetype"));
        assertEquals(-1500, waitInvoice.getBigDecimal("invoiceamount").intValue());

        // Issuing B1 again is refused as a repeated submission.
        driver.openList("sim_original_bill").selectListRows(pks[0]).itemClick("issue").closeDialog(params);
        assertTrue(driver.view().getFormShowParameter().getCustomParams().get("msg").toString().contains("重复提交"));
    }

    @Test
    public void issueChecksSelectionThenParamAndResultDialogs() {
        Object allE = bill("E1", "Buyer", "1", "10");
        Object paper = bill("P1", "Buyer", "1", "007");
        // An all-electronic type "10" bill selected with a paper "007" bill is refused, and the
        // list stays open.
        driver.openList("sim_original_bill").selectListRows(allE, paper).itemClick("issue");
        assertTrue(driver.lastError().getMessage().contains("数电票不能与增值税发票同时操作"));
        assertEquals("bos_list", driver.view().getFormId());

        DynamicObject onOtherDevice = BusinessDataServiceHelper.loadSingle(paper, "sim_original_bill");
        // Binding the paper bill to JQ02 and selecting it with a 026 bill raises a notice about
        // the tax device.
        onOtherDevice.set("jqbh", "JQ02");
        SaveServiceHelper.save(new DynamicObject[]{onOtherDevice});
        driver.selectListRows(paper, bill("B1", "Buyer", "1", "026")).itemClick("issue");
        assertTrue(driver.view().getNotifications().get(0).contains("金税设备"));

        // With no parameters given, the parameter form opens; confirming JQ01 with queueing leads
        // to the result view.
        driver.selectListRows(bill("B2", "Buyer", "1", "026"), bill("B3", "", "1", "026")).itemClick("issue");
        assertEquals("sim_issue_param", driver.view().getFormId());
        driver.set("deviceNo", "JQ01").set("is2MQ", true).click("btnok");
        assertEquals("sim_issue_result", driver.view().getFormId());
        // One bill succeeds and one fails; the result rows list B3, with its blank buyer name,
        // before B2.
        assertTrue(driver.get("title").toString().contains("提交成功1张，失败1张"));
        assertEquals("B3", driver.get("billno", 0));
        assertEquals("B2", driver.get("billno", 1));
    }
}
