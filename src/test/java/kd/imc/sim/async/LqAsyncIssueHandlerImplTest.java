/*
 * Tests the handler that polls the platform for the outcome of all-electronic invoices being
 * issued, and what it writes back. Each test clears the store, logs in and gives the seller TAX a
 * credit quota. issuing() stores a pending async row together with its invoice, and reserves the
 * invoice number in LqptServer.NUMBERS. Upload outcomes are registered in LqptServer.UPLOADS under
 * the order number. The handler is then run over one row or the whole batch, and the reloaded
 * invoice, the number registry and the remaining async rows are checked.
 */
package kd.imc.sim.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import mq.MessageQueue;

public class LqAsyncIssueHandlerImplTest {

    /**
     * Seller tax number shared by every invoice here; it keys both the credit quota and the number
     * registry entries.
     */
    private static final String TAX = "91110000000000001A";
    private final LqAsyncIssueHandlerImpl handler = new LqAsyncIssueHandlerImpl();

    @Before
    public void setUp() {
        // Clears every stored entity so asyncRows(), which loads all async rows, sees only this
        // test's rows.
        Driver.resetStore();
        Driver.login(1L, 100L);
        // Registers a credit quota of 1,000,000 for TAX before anything is polled.
        LqptServer.CREDIT_QUOTAS.put(TAX, new BigDecimal("1000000"));
    }

    /**
     * keyValues alternates field name and value, e.g. ("orderno", "A", "invoiceno", "2400…") sets
     * two fields; an odd count throws on keyValues[i + 1]. The object is saved at once so its
     * primary key is usable by the caller.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** An all-electronic invoice being issued with a number from the platform, and its async row. */
    private static DynamicObject issuing(String orderNo, String invoiceNo, String amount, Date created) {
        // Marks the number "out" for this seller; tests later expect "free" once a failed invoice
        // releases it, or "used" for a number the platform reports.
        LqptServer.NUMBERS.put(LqptServer.key(TAX, invoiceNo), "out");
        // createdate is what pendingUntilTwelveHoursPass moves back 13 hours to push a row past
        // the waiting limit.
        save("sim_async_issue_invoice", "orderno", orderNo, "createdate", created, "invoiceno", invoiceNo, "issuetime", new Date());
        // issuestatus "1" is the in-progress state the handler resolves. A leading minus makes the
        // invoice red and sets infocode "RC1", the confirm bill number used in
        // usedRedConfirmRepairedFromPlatformList; blue invoices get an empty infocode.
        return save("sim_vatinvoice", "orderno", orderNo, "invoicetype", "10", "issuestatus", "1", "invoiceno", invoiceNo,
                "salertaxno", TAX, "invoiceamount", amount, "infocode", amount.startsWith("-") ? "RC1" : "");
    }

    /**
     * Reloads by primary key so assertions see what the handler saved, not the object built in
     * issuing().
     */
    private static DynamicObject stored(DynamicObject invoice) {
        return BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
    }

    /**
     * The empty filter array puts no condition on the load, so every async row is returned with
     * only orderno loaded.
     */
    private static DynamicObject[] asyncRows() {
        return BusinessDataServiceHelper.load("sim_async_issue_invoice", "orderno", new QFilter[0]);
    }

    /**
     * Runs the handler on the single async row of one order, with fresh upload and number
     * services, and passes on its boolean result.
     */
    private boolean poll(String orderNo) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("sim_async_issue_invoice", "orderno",
                new QFilter("orderno", "=", orderNo).toArray());
        return handler.handOneleLqptInvoice(new ElectInvoiceUploadService(), new InvoiceNoService(), row);
    }

    @Test
    public void pollIssuesDoneAndFailsFailed() {
        DynamicObject done = issuing("A", "24000000000000000001", "100", new Date());
        DynamicObject failed = issuing("B", "24000000000000000002", "100", new Date());
        // "00" is the success code and "02" a refusal carrying the platform's reason; the map key
        // is the order number.
        LqptServer.UPLOADS.put("A", new LqptResponse("00", ""));
        LqptServer.UPLOADS.put("B", new LqptResponse("02", "购买方税号有误"));

        handler.handlerInvoice(Arrays.asList(asyncRows()));
        DynamicObject issued = stored(done);
        // A successful result sets issuestatus "0", billstatus "E", baseinvoicetype 10 and an
        // issue time, and records a file entry on channel "lqpt".
        assertEquals("0", issued.getString("issuestatus"));
        assertEquals("E", issued.getString("billstatus"));
        assertEquals(10, issued.getInt("baseinvoicetype"));
        assertNotNull(issued.getDate("issuetime"));
        assertEquals("lqpt", QueryServiceHelper.queryOne("sim_alle_file_record", "channel", new QFilter("invoiceid", "=", done.getPkValue()).toArray()).getString("channel"));
        DynamicObject refused = stored(failed);
        // A refused invoice gets status "3", keeps the platform message in result, has its issue
        // time cleared and its reserved number released to "free".
        assertEquals("3", refused.getString("issuestatus"));
        assertEquals("购买方税号有误", refused.getString("result"));
        assertNull(refused.getDate("issuetime"));
        assertEquals("free", LqptServer.NUMBERS.get(LqptServer.key(TAX, "24000000000000000002")));
        // Both orders reached a final state, so both async rows are gone.
        assertEquals(0, asyncRows().length);
    }

    @Test
    public void pendingUntilTwelveHoursPass() {
        DynamicObject pending = issuing("C", "24000000000000000003", "100", new Date());
        // No upload outcome is registered for C, so the poll returns false, records the processing
        // message and raises querycount to 1.
        assertFalse(poll("C"));
        assertEquals("乐企查询发票结果返回[发票上传处理中]", stored(pending).getString("result"));
        assertEquals(1, asyncRows()[0].getInt("querycount"));

        // D was created 13 hours ago, beyond the twelve-hour wait, so a poll with no outcome marks
        // it failed ("3"). Only C's row is left afterwards.
        DynamicObject late = issuing("D", "24000000000000000004", "100", DateUtils.addHour(new Date(), -13));
        poll("D");
        assertEquals("3", stored(late).getString("issuestatus"));
        assertEquals(1, asyncRows().length);
    }

    @Test
    public void usedRedConfirmRepairedFromPlatformList() {
        DynamicObject red = issuing("R", "24000000000000000005", "-100", new Date());
        // Confirm bill RC1 is stored with issuestatus "2", and the platform's confirm list reports
        // it as already used by invoice …0099.
        save("sim_red_confirm_bill", "number", "RC1", "uploaddate", new Date(), "issuestatus", "2");
        LqptServer.RED_CONFIRMS.add(new RedConfirmDownloadHeadItem("RC1", TAX, new Date(), "24000000000000000099", "2024-03-01 10:00:00"));
        LqptServer.UPLOADS.put("R", new LqptResponse("02", "红字确认单已使用，不可开具。请先申请新的红字确认单。"));

        // After the "already used" refusal, the invoice is rebuilt from the platform list: it
        // takes number …0099 with issuesource "12". The reserved …0005 becomes "free", …0099
        // becomes "used", and RC1 is reset to "0".
        poll("R");
        DynamicObject issued = stored(red);
        assertEquals("0", issued.getString("issuestatus"));
        assertEquals("24000000000000000099", issued.getString("invoiceno"));
        assertEquals("12", issued.getString("issuesource"));
        assertEquals("free", LqptServer.NUMBERS.get(LqptServer.key(TAX, "24000000000000000005")));
        assertEquals("used", LqptServer.NUMBERS.get(LqptServer.key(TAX, "24000000000000000099")));
        assertEquals("0", QueryServiceHelper.queryOne("sim_red_confirm_bill", "issuestatus", new QFilter("number", "=", "RC1").toArray()).getString("issuestatus"));
    }

    @Test
    public void numberTakenByDownloadedInvoiceFailsAndRequeues() {
        DynamicObject repeat = issuing("E", "24000000000000000006", "100", new Date());
        // A second invoice already holds number …0006 with status "0" and source "13". The config
        // row with value "1" turns on requeueing of repeated numbers.
        save("sim_vatinvoice", "orderno", "X", "invoiceno", "24000000000000000006", "issuestatus", "0", "issuesource", "13");
        save("imc_config", "configtype", "invoiceRepeatEnterMq", "configkey", "invoiceRepeatEnterMq", "configvalue", "1");
        LqptServer.UPLOADS.put("E", new LqptResponse("03", "发票号码数据库中已存在"));

        // The "03" duplicate-number refusal fails the invoice. Order E is then sent to
        // imc.sim.sim_queue as a one-element batch.
        poll("E");
        assertEquals("3", stored(repeat).getString("issuestatus"));
        assertEquals(Collections.singletonList(Collections.singletonList("E")), MessageQueue.read("imc", "imc.sim.sim_queue"));
    }
}
