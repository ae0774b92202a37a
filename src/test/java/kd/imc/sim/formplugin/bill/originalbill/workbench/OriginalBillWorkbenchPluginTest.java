/*
 * Drives the original-bill workbench form end to end through Driver. Tests send custom "workbench"
 * events as JSON and read the replies the plugin records in the view's custom data. setUp builds a
 * fresh store with one enterprise under org 100, three device rows and two identical bills B1 and
 * B2. Each test merges bills on a device with merge, then feeds the returned invoice map into
 * later process, preview and dialog events. Confirms and list dialogs are answered through Driver
 * between events. reply looks up the newest message for an event name, so results are read only
 * after the event that sends them.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.FormView;

public class OriginalBillWorkbenchPluginTest {

    /**
     * Used both as the enterprise number and as the seller tax number of each bill and of the red
     * confirm bill.
     */
    private static final String SALER = "91330000MA00000001";
    private Driver driver;
    /**
     * Primary keys of B1 and B2, in that order; tests pass them as the bills to merge.
     */
    private Object[] pks;

    @Before
    public void setUp() {
        // Clears saved records so each test starts from the same data; device lookups, list rows
        // and invoice counts below depend on it.
        Driver.resetStore();
        // User 1 in org 100, the same org id used on every record saved below.
        driver = Driver.login(1L, 100L);
        DynamicObject enterprise = save(BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo"), "number", SALER);
        // Ties org 100 to the enterprise by its primary key, which exists only after the save
        // above.
        save(BusinessDataServiceHelper.newDynamicObject("bdm_org"), "id", 100L, "epinfo", enterprise.getPkValue());
        device("JQ01", "1", null);
        // JQ08 is saved twice with different terminals, giving the two terminal numbers that
        // bill/changeJqbh returns.
        device("JQ08", "8", "T1");
        device("JQ08", "8", "T2");
        // Each bill has net 600 and tax 600 × 0.13 = 78, so the pair totals 1200 net, above the
        // device limit of 1000.
        pks = new Object[]{bill("B1", "1", "026", "600").getPkValue(), bill("B2", "1", "026", "600").getPkValue()};
    }

    /**
     * Sets fields from alternating name/value pairs, then saves and returns the same object so
     * callers can read its primary key; an odd count of values throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    private static DynamicObject save(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves a device row for org 100 with a limit of 1000 for each of invoice types 026 and 004;
     * terminal may be null.
     */
    private static void device(String no, String type, String terminal) {
        DynamicObject device = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
        for (String invoiceType : new String[]{"026", "004"}) {
            DynamicObject limit = device.getDynamicObjectCollection("limitentry").addNew();
            limit.set("invoicetype", invoiceType);
            limit.set("limitamount", new BigDecimal("1000"));
        }
        // Takes the first enterprise in the store, so this must run after setUp has saved the
        // enterprise.
        save(device, "equipmentno", no, "equipmenttype", type, "terminalno", terminal, "org", 100L,
                "epinfo", BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", null)[0].getPkValue());
    }

    /**
     * Builds and saves a bill with one goods row whose amounts scale by sign: sign "-1" and amount
     * "100" give net -100, tax -13 and total -113, and the row's remaining amount starts at the
     * tax-inclusive total.
     */
    private static DynamicObject bill(String billNo, String sign, String invoiceType, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        BigDecimal net = new BigDecimal(sign).multiply(new BigDecimal(amount));
        BigDecimal tax = net.multiply(new BigDecimal("0.13"));
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("rowtype", "0");
        item.set("goodsname", "Tea");
        item.set("goodscode", "1030203000000000000");
        item.set("taxrate", "0.13");
        item.set("num", BigDecimal.ONE);
        item.set("amount", net);
        item.set("tax", tax);
        item.set("remainvalidamount", net.add(tax));
        item.set("remainvalidtax", tax);
        item.set("remainvalidnum", BigDecimal.ONE);
        return save(bill, "billno", billNo, "orgid", 100L, "billproperties", sign, "invoicetype", invoiceType, "buyername", "Buyer",
                "buyertaxno", "91110000MA00000002", "salertaxno", SALER, "confirmstate", "0", "invoiceamount", net,
                "totaltax", tax, "totalamount", net.add(tax));
    }

    /** The data of the newest reply under the event; null when it failed. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> reply(String eventName) {
        List<Object> sent = driver.view().getCustomData().get("workbench");
        // Searches from the newest message, so an older reply under the same event name is
        // returned only if no newer one exists.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<String, Object> message = (Map<String, Object>) sent.get(i);
            if (eventName.equals(message.get("eventName"))) {
                return (Map<String, Object>) message.get("data");
            }
        }
        // Reached only when the event sent no reply at all, as opposed to a failed reply with null
        // data.
        throw new AssertionError("no reply " + eventName);
    }

    /** Opens the workbench and merges the bills on the device: the invoices per merge bill, null when refused. */
    @SuppressWarnings("unchecked")
    private Map<String, List<Map<String, Object>>> merge(String deviceNo, Object... billPks) {
        // Opens a fresh workbench on each call and asks for both bill merge and detail merge; pks
        // go in as a JSON array.
        driver.open("sim_original_bill_workbench").customEvent("workbench", "bill/mergebill", new JSONObject().fluentPut("pks", billPks)
                .fluentPut("deviceNo", deviceNo).fluentPut("mergeBill", true).fluentPut("mergeBillDetail", true).toJSONString());
        Map<String, Object> data = reply("bill/mergebill");
        // Keys of invoiceList are merge bill ids, each mapped to that merge bill's invoices.
        return data == null ? null : (Map<String, List<Map<String, Object>>>) data.get("invoiceList");
    }

    private Driver event(String eventName, Object args) {
        // A String argument is sent as is, for example a bare device number; anything else is
        // serialized with fastjson.
        return driver.customEvent("workbench", eventName, args instanceof String ? (String) args : JSON.toJSONString(args));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billTabMergesWithDeviceAndChangesDevice() {
        // An empty device number is refused: no invoice list and a notification asking to choose a
        // device first.
        assertEquals(null, merge("", pks));
        assertTrue(driver.view().getNotifications().get(0).contains("请先选择设备"));

        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", pks);
        // Both bills fold into one merge bill; their identical goods rows merge into one row with
        // quantity 1 + 1 = 2.
        Map<String, Object> mergeBill = ((List<Map<String, Object>>) reply("bill/mergebill").get("mergeBill")).get(0);
        assertEquals("B1,B2", mergeBill.get("billno"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) mergeBill.get("sim_original_bill_item");
        assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(String.valueOf(rows.get(0).get("remainvalidnum")))));
        assertEquals(1, rows.size());
        // The 1200 net total splits at the device's 1000 limit into 1000 and 200.
        List<Map<String, Object>> invoices = invoiceList.values().iterator().next();
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) invoices.get(0).get("invoiceamount")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) invoices.get(1).get("invoiceamount")));

        // Switching to JQ08 returns the terminal numbers of both JQ08 rows, in save order.
        event("bill/changeJqbh", "JQ08");
        assertEquals(Arrays.asList("T1", "T2"), reply("bill/changeJqbh").get("terminalNos"));

        // A second user in the same org merging the same bills gets a notification that names
        // them.
        driver = Driver.login(2L, 100L);
        merge("JQ01", pks);
        assertTrue(driver.view().getNotifications().get(0).contains("B1,B2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void processTabResplitsOnRuleChangeAndPreviews() {
        String mergeId = merge("JQ01", pks).keySet().iterator().next();
        // billNoMap is copied from the merge reply, which is still the newest bill/mergebill
        // message.
        event("process/changeSplitRule", new JSONObject().fluentPut("id", mergeId).fluentPut("ruleCode", "imc_no_split")
                .fluentPut("ruleName", "no split").fluentPut("jqbh", "JQ01").fluentPut("billNoMap", reply("bill/mergebill").get("billNoMap")));
        Map<String, Object> invoiceList = (Map<String, Object>) reply("process/changeSplitRule").get("invoiceList");
        // Under imc_no_split the 1200 total stays on one invoice even though it is above the 1000
        // limit.
        assertEquals(1, ((List<?>) invoiceList.get(mergeId)).size());

        // The next step with that invoice map yields a statistics reply and, as the last message,
        // the treatment invoice list.
        event("process/processnextstep", new JSONObject().fluentPut("billInvoiceList", invoiceList));
        assertEquals(1, reply("preview/statistics").get("invoicecount"));
        List<Object> sent = driver.view().getCustomData().get("workbench");
        assertTrue(((Map<String, Object>) sent.get(sent.size() - 1)).containsKey("treatmentInvoiceList"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void redInfoCodeByHandIsCheckedAndSwitchesInvoiceContent() {
        // Red info with a code ending in 0 and an original invoice code and number; its total of
        // -113 equals R1's total.
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        redInfo.getDynamicObjectCollection("items").addNew().set("goodsname", "Tea");
        save(redInfo, "infocode", "1234567890123450", "status", "3", "infostatus", "1", "billstatus", "C", "org", 100L,
                "originalinvoicecode", "3300000000", "originalinvoiceno", "00000001", "totalamount", new BigDecimal("-113"));
        // R1 is a red bill: sign -1 on 100 gives net -100 and total -113.
        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", bill("R1", "-1", "004", "100").getPkValue());
        String mergeId = invoiceList.keySet().iterator().next();
        // args is reused, and fluentPut overwrites infoCode in place, so both queries send the
        // same map with a different code.
        JSONObject args = new JSONObject().fluentPut("mergeBillId", mergeId).fluentPut("billIdInvoiceMap", invoiceList);

        // A code that differs from the saved one only in its last digit is rejected: null reply
        // data and a notification about the 16th digit.
        event("process/queryinfocode", args.fluentPut("infoCode", "1234567890123451"));
        assertEquals(null, reply("process/queryinfocode"));
        assertTrue(driver.view().getNotifications().get(0).contains("第16位数"));

        // The saved code is accepted; the result arrives under process/openredinfolist with
        // invoice content 1 and the red info's original invoice number.
        event("process/queryinfocode", args.fluentPut("infoCode", "1234567890123450"));
        Map<String, Object> byHand = (Map<String, Object>) reply("process/openredinfolist").get("invoiceList");
        Map<String, Object> invoice = ((List<Map<String, Object>>) byHand.get(mergeId)).get(0);
        assertEquals("1", invoice.get("invoiceContent"));
        assertEquals("00000001", invoice.get("originalinvoiceno"));

        // Switching invoice content to 2 keeps the red info code and sets batchbelong to the bill
        // number.
        event("process/invoicecontent", new JSONObject().fluentPut("invoiceContent", "2").fluentPut("mergeBillId", mergeId)
                .fluentPut("billInvoiceList", byHand));
        invoice = ((List<Map<String, Object>>) ((Map<String, Object>) reply("process/invoicecontent").get("invoiceList")).get(mergeId)).get(0);
        assertEquals("R1", invoice.get("batchbelong"));
        assertEquals("1234567890123450", invoice.get("infocode"));

        // The preview's apply reason is built from the red info's original invoice code and
        // number.
        event("process/processnextstep", new JSONObject().fluentPut("billInvoiceList", byHand));
        List<Object> sent = driver.view().getCustomData().get("workbench");
        Map<String, Object> preview = (Map<String, Object>) ((Map<String, List<Object>>) ((Map<String, Object>) sent.get(sent.size() - 1))
                .get("treatmentInvoiceList")).get(mergeId).get(0);
        assertEquals("对应正数发票代码:3300000000号码:00000001", preview.get("addPreviewApplyReason"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void splitTabChecksEditAndAsksForSpecialGoodsRemark() {
        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", pks);
        // Checking both bills (1200 net) reports that the total exceeds the limit; one bill (600)
        // passes with an empty map.
        event("process/checkEdit", pks);
        assertTrue(driver.view().getNotifications().get(0).contains("合计金额已超过限额"));
        event("process/checkEdit", new Object[]{pks[0]});
        assertEquals(Collections.emptyMap(), reply("process/checkEdit"));

        ((List<Map<String, Object>>) invoiceList.values().iterator().next().get(0).get("items")).get(0).put("goodscode", "3050100000000000000");
        // An edited treatment raises a confirm whose callback id is process/nextStep; pop removes
        // it so later peeks see only newer confirms.
        event("process/nextStep", new JSONObject().fluentPut("data", invoiceList).fluentPut("billIds", pks).fluentPut("treatmentHadEdit", true));
        assertEquals("process/nextStep", ((ConfirmCallBackListener) driver.view().getConfirms().pop()[1]).getCallBackId());

        event("process/processnextstep", new JSONObject().fluentPut("billInvoiceList", invoiceList));
        // That goods code needs a remark, so the next step is held behind a confirm.
        assertTrue(driver.view().getConfirms().peek()[0].toString().startsWith("3050100000000000000商品编码需要录入备注"));
        // Once the invoice has a remark, the next step goes through and previews both invoices.
        invoiceList.values().iterator().next().get(0).put("remark", "Hangzhou, project A");
        event("process/processnextstep", new JSONObject().fluentPut("billInvoiceList", invoiceList));
        assertEquals(2, reply("preview/statistics").get("invoicecount"));
    }

    /**
     * Pops the newest confirm and returns its callback id; each call consumes one confirm.
     */
    private String confirmId() {
        return ((ConfirmCallBackListener) driver.view().getConfirms().pop()[1]).getCallBackId();
    }

    /**
     * Number of workbench messages sent so far, used to tell whether an event replied.
     */
    private int sent() {
        return driver.view().getCustomData().get("workbench").size();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void confirmsLeaveWorkbenchOrSkipRemarkCheck() {
        // Merging with no bills asks for confirmation; Cancel keeps the workbench open, and Yes
        // after sending the same empty merge again closes it.
        merge("JQ01");
        FormView workbench = driver.answer(MessageBoxResult.Cancel).view();
        assertFalse(workbench.isClosed());
        event("bill/mergebill", new JSONObject().fluentPut("pks", new Object[0])).answer(MessageBoxResult.Yes);
        assertTrue(workbench.isClosed());

        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", pks);
        ((List<Map<String, Object>>) invoiceList.values().iterator().next().get(0).get("items")).get(0).put("goodscode", "3050100000000000000");
        JSONObject next = new JSONObject().fluentPut("billInvoiceList", invoiceList);
        // After Cancel on the remark confirm, sending again only raises the confirm again, so the
        // message count stays the same.
        event("process/processnextstep", next).answer(MessageBoxResult.Cancel);
        int before = sent();
        event("process/processnextstep", next);
        assertEquals(before, sent());
        // Yes skips the remark check and the preview comes back with both invoices.
        driver.answer(MessageBoxResult.Yes);
        assertEquals(2, reply("preview/statistics").get("invoicecount"));
    }

    @Test
    public void submittedEditGoesOnAndPreStepRestoresRedInfoCheck() {
        DynamicObject red = bill("R1", "-1", "004", "100");
        // The red bill already carries an infocode before it is merged.
        save(red, "infocode", "1234567890123450");
        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", red.getPkValue());
        JSONObject edit = new JSONObject().fluentPut("data", invoiceList).fluentPut("billIds", new Object[]{red.getPkValue()})
                .fluentPut("treatmentHadEdit", true);
        JSONObject next = new JSONObject().fluentPut("billInvoiceList", invoiceList);

        // Answering No to the edit confirm leaves the check in place, so the next step asks
        // isWorkBenchExsit.
        event("process/nextStep", edit).answer(MessageBoxResult.No);
        event("process/processnextstep", next);
        assertEquals("isWorkBenchExsit", confirmId());

        // Answering Yes continues straight to the preview with one invoice.
        event("process/nextStep", edit).answer(MessageBoxResult.Yes);
        assertEquals(1, reply("preview/statistics").get("invoicecount"));
        int before = sent();
        // After that, the next step sends two messages and raises no confirm.
        event("process/processnextstep", next);
        assertEquals(before + 2, sent());
        assertTrue(driver.view().getConfirms().isEmpty());

        // Going back with process/prestep brings back the isWorkBenchExsit confirm on the next
        // step.
        event("process/prestep", new JSONObject().fluentPut("pks", new Object[]{red.getPkValue()}));
        event("process/processnextstep", next);
        assertEquals("isWorkBenchExsit", confirmId());
    }

    /**
     * Sends an event that opens a list, selects the row with pk, closes the dialog and returns the
     * reply under replyName, which may differ from the event name.
     */
    private Map<String, Object> pick(String eventName, Object args, Object pk, String replyName) {
        event(eventName, args);
        driver.selectListRows(pk).closeDialog(null);
        return reply(replyName);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listPicksReachTheControl() {
        // Records for each list: a title with an address row, an admin division, two blue invoices
        // differing in issuetype and in code and number, a red confirm bill and red info with
        // applicant 2.
        DynamicObject title = BusinessDataServiceHelper.newDynamicObject("bdm_invice_title_strate");
        title.getDynamicObjectCollection("items").addNew().set("addr", "Hangzhou 0571");
        save(title, "name", "Title Co", "taxno", "91110000MA00000003");
        DynamicObject place = save(BusinessDataServiceHelper.newDynamicObject("bdm_admindivision"), "number", "330100", "fullname", "Zhejiang Hangzhou");
        DynamicObject blue = save(BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice"), "invoicestatus", "0", "orgid", 100L,
                "invoicetype", "026", "buyertaxno", "91110000MA00000002", "issuetype", "0", "invoicecode", "033001", "invoiceno", "00000009");
        save(BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice"), "invoicestatus", "0", "orgid", 100L, "invoicetype", "026",
                "buyertaxno", "91110000MA00000002", "issuetype", "1");
        DynamicObject confirm = save(BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"), "number", "RC001", "confirmstatus", "01",
                "uploadstatus", "1", "issuestatus", "2", "buyername", "Buyer", "salertaxno", SALER, "org", 100L, "originalinvoicetype", "026",
                "totalamount", new BigDecimal("-113"), "totaltax", new BigDecimal("-13"), "originalinvoiceno", "00000009");
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        redInfo.getDynamicObjectCollection("items").addNew().set("goodsname", "Tea");
        save(redInfo, "infocode", "1234567890123450", "status", "3", "infostatus", "1", "billstatus", "C", "org", 100L, "applicant", "2",
                "buyertaxno", "91110000MA00000002", "originalinvoicecode", "3300000000", "originalinvoiceno", "00000001");
        // R1 gives the merge bill that the red info selection applies to.
        Map<String, List<Map<String, Object>>> invoiceList = merge("JQ01", bill("R1", "-1", "004", "100").getPkValue());
        String mergeId = invoiceList.keySet().iterator().next();

        // Each pick returns fields copied from the chosen record: the title's name as buyername
        // and the division's number as placecode.
        assertEquals("Title Co", pick("process/openbuyerlist", new JSONObject(), title.getPkValue(), "process/openbuyerlist").get("buyername"));
        assertEquals("330100", pick("process/queryPlace", new JSONObject(), place.getPkValue(), "process/queryPlace").get("placecode"));
        JSONObject redArgs = new JSONObject().fluentPut("disabled", false).fluentPut("applicant", "2").fluentPut("buyertaxno", "91110000MA00000002")
                .fluentPut("mergeBillId", mergeId).fluentPut("billIdInvoiceMap", invoiceList);
        Map<String, Object> byRedInfo = (Map<String, Object>) pick("process/openredinfolist", redArgs, redInfo.getPkValue(), "process/openredinfolist")
                .get("invoiceList");
        assertEquals("00000001", ((List<Map<String, Object>>) byRedInfo.get(mergeId)).get(0).get("originalinvoiceno"));

        event("process/openblueinfolist", new JSONObject().fluentPut("disabled", false).fluentPut("buyertaxno", "91110000MA00000002")
                .fluentPut("invoicetype", "026"));
        // Only one of the two saved blue invoices is listed.
        assertEquals(1, ((kd.bos.standin.ListView) driver.view()).rows().size());
        driver.selectListRows(blue.getPkValue()).closeDialog(null);
        // The chosen blue invoice's number comes back under blueinvoicecode.
        assertEquals("00000009", reply("blueinvoicecode").get("originalinvoiceno"));
        JSONObject invoice = new JSONObject().fluentPut("buyername", "Buyer").fluentPut("salertaxno", SALER).fluentPut("orgid", 100L)
                .fluentPut("invoicetype", "026").fluentPut("totalamount", "-113").fluentPut("totaltax", "-13");
        // The red confirm bill's number RC001 comes back as infocode under queryRedConfirmBill.
        assertEquals("RC001", pick("process/queryredconfirmbill", new JSONObject().fluentPut("invoice", invoice), confirm.getPkValue(),
                "queryRedConfirmBill").get("infocode"));
    }

    /** The invoices' amounts (invoiceamount) of the merge bill in the reply. */
    @SuppressWarnings("unchecked")
    private static List<Integer> amounts(Map<String, Object> reply, String mergeId) {
        List<Integer> amounts = new java.util.ArrayList<>();
        for (Map<String, Object> invoice : ((Map<String, List<Map<String, Object>>>) reply.get("invoiceList")).get(mergeId)) {
            // intValueExact throws on any fraction, so only whole-unit splits fit this helper.
            amounts.add(((BigDecimal) invoice.get("invoiceamount")).intValueExact());
        }
        return amounts;
    }

    @Test
    public void dialogsResplitTheMergeBill() {
        // The 1200 net merge bill is split again by each dialog below.
        String mergeId = merge("JQ01", pks).keySet().iterator().next();
        event("process/openFixedQuantity", "{}");
        // Fixed quantity 2 gives 1200 / 2 = 600 each; the reply is named after the dialog form.
        driver.set("quantity", 2).click("btnok");
        assertEquals(Arrays.asList(600, 600), amounts(reply("sim_bill_fixed_quantity"), mergeId));

        JSONObject rule = new JSONObject().fluentPut("id", mergeId).fluentPut("ruleCode", "imc_split_by_invoice_quantity")
                .fluentPut("ruleName", "count").fluentPut("jqbh", "JQ01").fluentPut("billNoMap", reply("bill/mergebill").get("billNoMap"));
        // The quantity rule opens a dialog; quantity 3 gives 400 each.
        event("process/changeSplitRule", rule);
        driver.set("quantity", 3).click("btnok");
        assertEquals(Arrays.asList(400, 400, 400), amounts(reply("process/changeSplitRule"), mergeId));

        // fluentPut changes rule in place, so ruleCode stays imc_split_by_amount for the later
        // call too.
        event("process/changeSplitRule", rule.fluentPut("ruleCode", "imc_split_by_amount"));
        assertEquals("sim_bill_split_by_amount", driver.view().getFormId());
        // An amount of 500 gives 500, 500 and the remaining 200.
        driver.set("amount", new BigDecimal("500")).click("btnok");
        assertEquals(Arrays.asList(500, 500, 200), amounts(reply("process/changeSplitRule"), mergeId));

        // An hsamount config with a 1000 limit for 026 and the switch on makes the same rule open
        // sim_split_amount_auto instead.
        DynamicObject hsConfig = BusinessDataServiceHelper.newDynamicObject("bdm_hsamount_split");
        hsConfig.getDynamicObjectCollection("limitentry").addNew().set("invoicetype", "026");
        hsConfig.getDynamicObjectCollection("limitentry").get(0).set("limitamount", new BigDecimal("1000"));
        save(hsConfig, "org", 100L, "hssplitamountenable", true);
        event("process/changeSplitRule", rule);
        assertEquals("sim_split_amount_auto", driver.view().getFormId());
        driver.set("amount", new BigDecimal("700")).click("btnok");
        // 700 gives 700 and the remaining 500.
        assertEquals(Arrays.asList(700, 500), amounts(reply("process/changeSplitRule"), mergeId));
    }
}
