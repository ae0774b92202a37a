/*
 * Drives the all-electronic invoicing workbench, whose page talks to the custom control
 * invoicealleworkbench: event sends it events, and reply reads back its latest answer. setUp
 * stores an issuing account for seller S1, a no-split rule, blue bills B1 and B2, red bill R1 and
 * blue invoice N1, then opens the workbench on the three bills. Blue bills go through merge, next
 * step, process next step and issue. The red bill goes through merge, specify or auto-match, next
 * step, upload and issue. AllEBillRedConfirmTest reuses these helpers through package-private
 * access.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.FormView;
import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.sim.formplugin.match.MatchData;
import mq.MessageQueue;

public class OriginalBillAllEWorkbenchPluginTest {

    private static final String FORM = "sim_original_bill_alle_workbench";
    Driver driver;
    FormView page;
    private DynamicObject blue1;
    private DynamicObject red;
    private DynamicObject blueInvoice;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        // Account acc1, with a drawer and the right to issue, for S1, the seller tax number of
        // every bill that bill() builds.
        MatchData.save("bdm_alle_account", "taxno", "S1", "account", "acc1", "drawer", "张三", "issueauth", true);
        // The rule that the init reply lists and that changeSplitRule picks.
        MatchData.save("bdm_split_rule_strategy", "number", "imc_no_split", "name", "不拆分", "enable", "1");
        // Fixed ids give stable pks: B1 and B2 are blue at 100 and 200, and R1 is red at −50.
        blue1 = bill(1_000_000_000_001L, "B1", "100");
        DynamicObject blue2 = bill(1_000_000_000_002L, "B2", "200");
        red = bill(1_000_000_000_003L, "R1", "-50");
        blueInvoice = MatchData.invoice("N1", "10", new Object[]{"钢材", 1, 50});
        Map<String, Object> params = new HashMap<>();
        params.put("pks", Arrays.asList(blue1.getPkValue(), blue2.getPkValue(), red.getPkValue()));
        // 250.00 = 100 + 200 − 50; the init uses it for the total label.
        params.put("totalamount", new BigDecimal("250.00"));
        params.put("itemcount", 3);
        page = open(params);
    }

    /** An original bill of one 13% line of 1 unit, tax-inclusive remaining values; negative amounts make a red bill. */
    static DynamicObject bill(long id, String billNo, String amount) {
        // For "100": tax 13.00, num 1, taxamount 113.00. For "-50": tax −6.50, num −1, unit price
        // 50 through abs.
        BigDecimal value = new BigDecimal(amount);
        BigDecimal tax = value.multiply(new BigDecimal("0.13"));
        BigDecimal num = BigDecimal.valueOf(value.signum());
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        set(bill.getDynamicObjectCollection("sim_original_bill_item").addNew(), "goodsname", "钢材", "taxrate", "0.13", "rowtype", "0",
                "num", num, "unitprice", value.abs(), "amount", value, "tax", tax, "taxamount", value.add(tax),
                "remainvalidamount", value.add(tax), "remainvalidtax", tax, "remainvalidnum", num);
        set(bill, "id", id, "billno", billNo, "orgid", 100L, "salertaxno", "S1", "buyername", "买方", "buyertaxno", "B1",
                "invoicetype", "10", "billproperties", value.signum() > 0 ? "1" : "-1", "invoiceamount", value, "totaltax", tax,
                "totalamount", value.add(tax), "itemcount", 1, "hsbz", "1", "redreason", value.signum() > 0 ? "" : "1");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void set(DynamicObject obj, Object... values) {
        // Values alternate between field name and value; an odd count throws on the last name.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    FormView open(Map<String, Object> params) {
        driver.open(FORM, params);
        FormView view = driver.view();
        // Opening does not load data; the init event makes the page send the init reply that tests
        // read.
        event("init", "");
        return view;
    }

    void event(String name, String args) {
        driver.customEvent("invoicealleworkbench", name, args);
    }

    /** The data of the page's last reply to the custom control under that event name. */
    @SuppressWarnings("unchecked")
    Map<String, Object> reply(String name) {
        // Messages are kept in the order they were sent, so scanning from the end finds the latest
        // reply under that name.
        List<Object> sent = page.getCustomData().get("invoicealleworkbench");
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<String, Object> message = (Map<String, Object>) sent.get(i);
            if (name.equals(message.get("eventName"))) {
                // The JSON round trip yields a plain map; null data gives an empty map, which
                // tests use to check an empty reply.
                return message.get("data") == null ? new HashMap<>() : JSON.parseObject(JSON.toJSONString(message.get("data")));
            }
        }
        throw new AssertionError("no reply " + name);
    }

    private static DynamicObject[] rows(String entity, QFilter filter) {
        // A null filter loads every row of the entity.
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : filter.toArray());
    }

    private static DynamicObject load(DynamicObject obj) {
        // Reloads by pk and entity name so assertions see the stored values rather than the
        // in-memory object.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    void merge() {
        // Merges bills for account acc1 without merging their details.
        event("bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false,\"currentAccount\":\"acc1\"}");
    }

    /** Merges and, in the specify dialog, picks the blue invoice N1 for the red bill. */
    void specifyBlueInvoice() {
        merge();
        event("process/negative/invSpecify", "{\"all\":true}");
        // invSpecify opens a dialog whose custom param data holds the match bills as a JSON array.
        JSONArray matchBills = (JSONArray) driver.view().getFormShowParameter().getCustomParams().get("data");
        JSONObject matchBill = matchBills.getJSONObject(0);
        // Target 3 with status 1 marks a hand-specified match; auto-match stores target 0.
        matchBill.put("matchtarget", "3");
        matchBill.put("matchstatus", "1");
        JSONObject row = new JSONObject();
        row.put("oriinvoiceid", blueInvoice.getPkValue());
        row.put("oriinvoicecode", "C1");
        row.put("oriinvoiceno", "N1");
        // N1 goes into the first item's subentry, the same place auto-match fills.
        matchBill.getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity").add(row);
        // Closing the dialog with the edited array hands it back, and the workbench saves the
        // match.
        driver.closeDialog(matchBills);
    }

    @Test
    public void openShowsTheBillsAccountsAndRules() {
        Map<String, Object> init = reply("init");
        assertEquals(3, ((List<?>) init.get("bills")).size());
        assertEquals("张三", ((Map<?, ?>) init.get("accountMap")).get("acc1"));
        assertEquals("imc_no_split", ((Map<?, ?>) ((List<?>) init.get("splitrule")).get(0)).get("id"));
        assertEquals("250.00", page.getShown().get("totalamountlabel.text"));
    }

    @Test
    public void mergeMakesABlueMergeBillAndARedMatchBill() {
        merge();
        Map<String, Object> merged = reply("bill/mergebill");
        Map<?, ?> positive = (Map<?, ?>) merged.get("positive");
        // B1 and B2 merge into one blue bill named by both bill numbers; R1 forms the red match
        // bill.
        assertEquals("B1,B2", ((Map<?, ?>) ((List<?>) positive.get("positiveBillList")).get(0)).get("billno"));
        Map<?, ?> negative = (Map<?, ?>) merged.get("negative");
        assertEquals("R1", ((Map<?, ?>) ((List<?>) negative.get("negativeBillList")).get(0)).get("billno"));
        // 300.00 = 100 + 200 from the two blue bills.
        assertEquals("300.00", page.getShown().get("mergetotalamountlabel.text"));
        // Removing R1 with its −50 and 1 item leaves 2 bills.
        event("bill/removeBill", "{\"id\":\"" + red.getPkValue() + "\",\"totalamount\":-50,\"itemcount\":1}");
        assertEquals("2", page.getShown().get("billcountlabel.text"));
        driver.click("nextstep");
        assertEquals(1, reply("bill/nextSetp").get("currentDisplay"));
    }

    @Test
    public void blueProcessKeepsTheSplitInvoicesAndCountsThemForThePreview() {
        merge();
        driver.click("nextstep");
        // The merge bill's pk is cached under mergebillPks and keys the invoice lists.
        String mergeBillId = page.getPageCache().get("mergebillPks");
        event("process/positive/queryInvoiceByBillId", mergeBillId);
        List<?> invoices = (List<?>) ((Map<?, ?>) reply("process/positive/queryInvoiceByBillId").get("curInvoiceList")).get(mergeBillId);
        // One invoice of 339 = (100 + 200) × 1.13.
        assertEquals(0, new BigDecimal("339").compareTo(new BigDecimal(((Map<?, ?>) invoices.get(0)).get("totalamount").toString())));
        // imc_no_split keeps one invoice and caches the rule under the merge bill id.
        event("process/positive/changeSplitRule", "{\"id\":\"" + mergeBillId + "\",\"ruleCode\":\"imc_no_split\",\"ruleName\":\"不拆分\"}");
        Map<String, Object> changed = reply("process/positive/changeSplitRule");
        assertEquals(1, ((List<?>) ((Map<?, ?>) changed.get("invoiceList")).get(mergeBillId)).size());
        assertTrue(page.getPageCache().get(mergeBillId).contains("imc_no_split"));
        event("process/positive/nextStep", "{}");
        // Process next step counts 1 invoice for the preview and switches to tab_2.
        assertEquals(1, reply("process/positive/nextStepReturn").get("invoicecount"));
        assertEquals("tab_2", page.getShown().get("tabap.activeTab"));
    }

    @Test
    public void pickedBuyerTitlePlaceAndFixedQuantityComeBackToTheBlueProcess() {
        DynamicObject title = MatchData.save("bdm_invice_title_strate", "name", "甲公司", "taxno", "T1");
        set(title.getDynamicObjectCollection("items").addNew(), "addr", "北京", "bank", "工行", "isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{title});
        DynamicObject place = MatchData.save("bdm_admindivision", "number", "110101", "fullname", "北京市东城区");
        merge();
        driver.click("nextstep");
        event("process/positive/queryBuyer", "{\"id\":\"1\"}");
        // Picking the title and closing the list fills the row with id 1 that queryBuyer sent.
        driver.selectListRows(title.getPkValue()).closeDialog(null);
        Map<String, Object> buyer = reply("process/positive/queryBuyer");
        assertEquals(Arrays.asList("1", "甲公司", "T1", "北京", "工行"), Arrays.asList(buyer.get("id"), buyer.get("buyername"),
                buyer.get("buyertaxno"), buyer.get("buyeraddr"), buyer.get("buyerbank")));
        event("process/positive/queryPlace", "{\"id\":\"1\"}");
        driver.selectListRows(place.getPkValue()).closeDialog(null);
        assertEquals("北京市东城区", reply("process/positive/queryPlace").get("placename"));
        event("process/positive/openFixedQuantity", "");
        // A fixed quantity of 2 splits the 339 into two invoices whose totals still add up to 339.
        driver.set("quantity", 2).click("btnok");
        String mergeBillId = page.getPageCache().get("mergebillPks");
        List<?> invoices = (List<?>) ((Map<?, ?>) reply("process/positive/openFixedQuantity").get("invoiceList")).get(mergeBillId);
        assertEquals(2, invoices.size());
        assertEquals(0, new BigDecimal("339").compareTo(invoices.stream().map(invoice -> new BigDecimal(((Map<?, ?>) invoice)
                .get("totalamount").toString())).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    @Test
    public void blueIssueSavesInvoicesAndRelationsQueuesThemAndShowsTheResult() {
        merge();
        driver.click("nextstep");
        event("process/positive/nextStep", "{}");
        driver.click("issue_positive");
        // New invoices carry issue status 4 right after issuing.
        DynamicObject invoice = BusinessDataServiceHelper.load("sim_vatinvoice", "id", new QFilter("issuestatus", "=", "4").toArray())[0];
        assertEquals("4", invoice.getString("issuestatus"));
        assertEquals("acc1", invoice.getString("account"));
        assertEquals(Arrays.asList(invoice.getString("orderno")), MessageQueue.read("imc", "imc.sim.sim_queue").get(0));
        // Two relations link the invoice to B1 and B2, and one merge bill is stored.
        assertEquals(2, rows("sim_bill_inv_relation", new QFilter("tbillid", "=", invoice.getPkValue())).length);
        assertEquals(1, rows("sim_merge_bill", null).length);
        DynamicObject original = load(blue1);
        // The source bill gets status 02 and the account's drawer, and its remaining amount falls
        // to zero.
        assertEquals("02", original.getString("comprehensivestatus"));
        assertEquals("张三", original.getString("drawer"));
        assertEquals(0, original.getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidamount").signum());
        assertEquals(Boolean.FALSE, reply("result/positive/showDetail").get("isComplete"));
        // Each further issue click is refused with a notice against resubmitting.
        driver.click("issue_positive");
        assertTrue(page.getNotifications().get(page.getNotifications().size() - 1).contains("不允许再次提交"));
        driver.click("issue_positive");
        assertTrue(page.getNotifications().get(page.getNotifications().size() - 1).contains("不允许再次提交"));
        // reIssue with the invoice pk queues its order number again, making two queue entries.
        event("result/reIssue", invoice.getPkValue().toString());
        assertEquals(2, MessageQueue.read("imc", "imc.sim.sim_queue").size());
    }

    @Test
    public void redSpecifySavesTheMatchAndNextStepBuildsAndSubmitsTheRedConfirm() {
        specifyBlueInvoice();
        // A saved match sets the red bill's status to 33.
        assertEquals("33", load(red).getString("comprehensivestatus"));
        assertEquals("3", QueryServiceHelper.queryOne("sim_match_bill", "matchtarget", null).getString("matchtarget"));
        // With no ISSUED entry for N1 on the platform, the confirm records that the blue invoice
        // does not exist and the bill moves to 38.
        driver.click("negative_nextstep");
        DynamicObject confirm = rows("sim_red_confirm_bill", null)[0];
        assertEquals("原蓝字发票不存在", confirm.getString("failreason"));
        assertEquals("38", load(red).getString("comprehensivestatus"));
        assertEquals("tab_2", page.getShown().get("tabap.activeTab"));
    }

    @Test
    public void cancelMatchDeletesTheMatchAndFreesTheBill() {
        specifyBlueInvoice();
        // Answering Yes deletes the match, clears the bill's status and the save_matchbillPks
        // cache, and sends an empty invSpecify return.
        event("process/negative/cancelMatch", "{\"all\":true}");
        driver.answer(MessageBoxResult.Yes);
        assertEquals(0, rows("sim_match_bill", null).length);
        assertEquals("", load(red).getString("comprehensivestatus"));
        assertEquals("", page.getPageCache().get("save_matchbillPks"));
        assertTrue(reply("process/negative/invSpecify/return").isEmpty());
        // With no match, next step is refused with a notice that nothing was specified or
        // auto-matched.
        driver.click("negative_nextstep");
        assertTrue(page.getNotifications().get(page.getNotifications().size() - 1).contains("未手工指定或自动匹配"));
    }

    @Test
    public void autoMatchFindsTheBlueInvoiceAndSavesTheMatchThatCanBeCancelled() {
        merge();
        // Auto-match uses the blue and red rules that MatchData stored, passed by pk.
        event("process/negative/autoMatch", "{\"all\":true,\"blueconfig\":\"" + MatchData.blueRule().getPkValue()
                + "\",\"redconfig\":\"" + MatchData.redRule().getPkValue() + "\"}");
        DynamicObject matchBill = rows("sim_match_bill", null)[0];
        assertEquals("0", matchBill.getString("matchtarget"));
        assertEquals("N1", matchBill.getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("oriinvoiceno"));
        assertEquals("33", load(red).getString("comprehensivestatus"));
        // Cancelling with save_matchbillPks emptied must still finish with no error.
        page.getPageCache().put("save_matchbillPks", "");
        event("process/negative/cancelMatch", "{\"all\":true}");
        driver.answer(MessageBoxResult.Yes);
        assertEquals(null, driver.lastError());
    }

    @Test
    public void aRedBillWithoutReasonGetsTheChosenOneAndIsAutoMatched() {
        // With no red reason, auto-match waits for a reason dialog and saves nothing yet.
        red.set("redreason", "");
        SaveServiceHelper.save(new DynamicObject[]{red});
        merge();
        event("process/negative/autoMatch", "{\"all\":true,\"blueconfig\":\"" + MatchData.blueRule().getPkValue()
                + "\",\"redconfig\":\"" + MatchData.redRule().getPkValue() + "\"}");
        assertEquals(0, rows("sim_match_bill", null).length);
        // Choosing reason 2 resumes the match, which stores that reason.
        driver.set("redreason", "2").click("btnok");
        DynamicObject matchBill = BusinessDataServiceHelper.loadSingle(rows("sim_match_bill", null)[0].getPkValue(), "sim_match_bill");
        assertEquals("2", matchBill.getString("redreason"));
        assertEquals("0", matchBill.getString("matchtarget"));
    }

    @Test
    public void anEditedMatchBillIsReloadedIntoThePage() {
        specifyBlueInvoice();
        String id = rows("sim_match_bill", null)[0].getPkValue().toString();
        // Saving an edited remark and closing reloads the match bill into the page cache under its
        // id.
        event("process/negative/modifyMatchBill", id);
        driver.set("remark", "edited").operate("save");
        driver.closeDialog(null);
        assertTrue(page.getPageCache().get(id).contains("edited"));
        assertTrue(reply("process/negative/invSpecify/return").isEmpty());
    }

    @Test
    public void redPreviewUploadsTheRedConfirmAndIssuesTheRedInvoice() {
        specifyBlueInvoice();
        driver.click("negative_nextstep");
        // Once N1 is issued on the platform, the upload succeeds with upload status 1 and state
        // 01.
        LqptServer.ISSUED.put(LqptServer.key("S1", "N1"), new Date());
        event("preview/negative/uploadRedConfirm", "{\"all\":true}");
        driver.answer(MessageBoxResult.Yes);
        DynamicObject confirm = rows("sim_red_confirm_bill", null)[0];
        assertEquals("1", confirm.getString("uploadstatus"));
        assertEquals("01", confirm.getString("confirmstatus"));
        // Yes issues a red invoice with the confirm number as infocode and the confirm's order
        // number, for −50, and queues it.
        event("preview/negative/issue", "");
        driver.answer(MessageBoxResult.Yes);
        DynamicObject redInvoice = rows("sim_vatinvoice", new QFilter("infocode", "=", confirm.getString("number")))[0];
        assertEquals(confirm.getString("orderno"), redInvoice.getString("orderno"));
        assertEquals(-50, redInvoice.getBigDecimal("invoiceamount").intValue());
        assertEquals(Arrays.asList(redInvoice.getString("orderno")), MessageQueue.read("imc", "imc.sim.sim_queue").get(0));
        assertEquals(1, ((List<?>) reply("result/negative/showDetail").get("result")).size());
    }

    @Test
    public void switchingTabsNeedsBillsThereAndWaitsForIssuing() {
        event("common/tip", "提示");
        assertEquals("tip: 提示", page.getNotifications().get(0));
        // Switching to negative this early replies success false, the second message after init.
        event("common/changeTab", "{\"tab\":\"negative\",\"currentDisplay\":0}");
        assertEquals(Boolean.FALSE, ((Map<?, ?>) page.getCustomData().get("invoicealleworkbench").get(1)).get("success"));
        merge();
        driver.click("nextstep");
        event("process/positive/nextStep", "{}");
        driver.click("issue_positive");
        // Right after issuing, moving to step 3 of the negative tab is refused with a wait notice.
        event("common/changeTab", "{\"tab\":\"negative\",\"currentDisplay\":3}");
        assertTrue(page.getNotifications().get(page.getNotifications().size() - 1).contains("请稍后切换"));
    }

    @Test
    public void reopenByPkLandsOnTheStepReached() {
        specifyBlueInvoice();
        // Issues the blue bills after the red match is saved, so both bills have progress to
        // resume.
        driver.click("issue_positive");
        Map<String, Object> params = new HashMap<>();
        params.put("pk", red.getPkValue());
        page = open(params);
        // The red bill reopens on display 1 of the negative tab.
        assertEquals(1, reply("setCurrentDisplay").get("currentDisplay"));
        assertEquals("negative", reply("setCurrentDisplay").get("currentTab"));
        params.put("pk", blue1.getPkValue());
        page = open(params);
        assertEquals("tab_3", page.getShown().get("tabap.activeTab"));
        assertEquals(1, ((List<?>) reply("result/positive/showDetail").get("result")).size());
    }
}
