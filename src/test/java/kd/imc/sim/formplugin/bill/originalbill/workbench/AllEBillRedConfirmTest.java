/*
 * Uses OriginalBillAllEWorkbenchPluginTest as a fixture, calling its setUp, helpers, driver and
 * page, to test red-confirm revoke and refuse, the credit quota shown after an async issue, a bill
 * lock held by another user, and reopening the workbench by pk. Each test fills LqptServer's
 * static maps and sets to decide what the platform reports. Confirm dialogs are read from the page
 * and answered through the driver. After each test user 9 releases B1's lock, so a lock taken by
 * one test is not left in place for the next.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.utils.BillOperationLockUtil;

/** Red-confirm refuse and revoke, credit quota, locks and reopening on the all-electronic workbench. */
public class AllEBillRedConfirmTest {

    /**
     * Holds the shared driver, page and stored bills; page is package-private so this class can
     * replace it when reopening.
     */
    private final OriginalBillAllEWorkbenchPluginTest wb = new OriginalBillAllEWorkbenchPluginTest();

    @Before
    public void setUp() {
        wb.setUp();
    }

    @After
    public void releaseUser9Lock() {
        // Logs in as user 9, the user that takes B1's lock, before releasing it.
        Driver.login(9L, 100L);
        BillOperationLockUtil.unOperationLook("100", Collections.singletonList("B1"));
    }

    /** The red bill matched to blue invoice N1, its red confirm built and sent on the next step. */
    private DynamicObject redConfirm() {
        wb.specifyBlueInvoice();
        wb.driver.click("negative_nextstep");
        // Assumes the next step stored a red confirm; indexing [0] throws if there is none.
        return BusinessDataServiceHelper.load("sim_red_confirm_bill", "id", null)[0];
    }

    private DynamicObject stored(DynamicObject redConfirm) {
        return BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
    }

    private String confirmText() {
        // peek reads the latest confirm without removing it; element 0 is its text.
        return (String) wb.page.getConfirms().peek()[0];
    }

    private void issueBlue() {
        // Merge, next step, process next step and issue take the blue merge bill through to
        // issuing.
        wb.merge();
        wb.driver.click("nextstep");
        wb.event("process/positive/nextStep", "{}");
        wb.driver.click("issue_positive");
    }

    @Test
    public void revokeWithdrawsASellerEnteredConfirmAwaitingTheBuyer() {
        DynamicObject redConfirm = redConfirm();
        // The platform reports N1 as issued and buyer-entered, so the upload leaves the confirm at
        // status 02, the state that revoke acts on.
        LqptServer.ISSUED.put(LqptServer.key("S1", "N1"), new Date());
        LqptServer.BUYER_ENTERED.add(LqptServer.key("S1", "N1"));
        wb.event("preview/negative/uploadRedConfirm", "{\"all\":true}");
        wb.driver.answer(MessageBoxResult.Yes);
        String number = stored(redConfirm).getString("number");
        assertEquals("02", stored(redConfirm).getString("confirmstatus"));
        // Revoke sets both the stored confirm and the platform state to 08, and the refresh reply
        // then carries no data.
        wb.event("preview/negative/revoke", "{\"all\":true}");
        assertTrue(confirmText(), confirmText().startsWith("当前共勾选1条数据，待销方撤销的数据有1条"));
        wb.driver.answer(MessageBoxResult.Yes);
        assertEquals("08", stored(redConfirm).getString("confirmstatus"));
        assertEquals("08", LqptServer.RED_CONFIRM_STATES.get(number));
        assertTrue(wb.reply("preview/negative/refresh").isEmpty());
    }

    @Test
    public void refuseRejectsABuyerEnteredConfirmAwaitingTheSeller() {
        DynamicObject redConfirm = stored(redConfirm());
        // Forces the stored confirm to uploaded, state 03 and number RC9. The platform holds the
        // same number and state, so refuse counts one row.
        redConfirm.set("number", "RC9");
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("confirmstatus", "03");
        SaveServiceHelper.save(new DynamicObject[]{redConfirm});
        LqptServer.RED_CONFIRMS.add(new RedConfirmDownloadHeadItem("RC9", "S1", new Date(), null, null));
        LqptServer.RED_CONFIRM_STATES.put("RC9", "03");
        wb.event("preview/negative/refuse", "{\"all\":true}");
        assertTrue(confirmText(), confirmText().startsWith("当前共勾选1条数据，可被销方拒绝的数据有1条"));
        wb.driver.answer(MessageBoxResult.Yes);
        // Refusing sets both the stored status and the platform state to 06.
        assertEquals("06", stored(redConfirm).getString("confirmstatus"));
        assertEquals("06", LqptServer.RED_CONFIRM_STATES.get("RC9"));
    }

    @Test
    public void creditQuotaCachedAfterAnIssueShowsOnOpen() {
        issueBlue();
        DynamicObject invoice = BusinessDataServiceHelper.load("sim_vatinvoice", "orderno", null)[0];
        // An async record for the issued invoice's order number is fed to handlerInvoice. The
        // platform reports the upload as successful and a quota of 80000 for S1.
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        async.set("orderno", invoice.getString("orderno"));
        async.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{async});
        LqptServer.UPLOADS.put(invoice.getString("orderno"), new LqptResponse(LqptResponse.SUCCESS, ""));
        LqptServer.CREDIT_QUOTAS.put("S1", new BigDecimal("80000"));
        new LqAsyncIssueHandlerImpl().handlerInvoice(Collections.singletonList(async));
        // Reinitialising the page puts the quota the handler obtained into the init reply.
        wb.event("init", "");
        assertEquals("80000", wb.reply("init").get("creditQuota"));
    }

    @Test
    public void refusedIssueLeavesAnotherUsersLock() {
        Driver.login(9L, 100L);
        // User 9 locks B1 before user 1 issues.
        BillOperationLockUtil.getBillsLock(Collections.singletonList("B1"), false, 100L);
        Driver.login(1L, 100L);
        issueBlue();
        // The second issue click adds the second notification, which reports B1 as in use.
        wb.driver.click("issue_positive");
        List<String> notes = wb.page.getNotifications();
        assertEquals(2, notes.size());
        assertTrue(notes.get(1), notes.get(1).contains("单据B1正在被操作"));
    }

    @Test
    public void reopenByAStoreGivenPkResumes() {
        // Id 0 leaves the pk to the store; that pk is then used to open and reopen the page.
        DynamicObject bill = OriginalBillAllEWorkbenchPluginTest.bill(0L, "G1", "100");
        Map<String, Object> params = new HashMap<>();
        params.put("pks", Collections.singletonList(bill.getPkValue()));
        params.put("totalamount", new BigDecimal("100.00"));
        params.put("itemcount", 1);
        wb.page = wb.open(params);
        issueBlue();
        params.clear();
        // Reopening by the single pk after issuing lands on result tab tab_3 with one result.
        params.put("pk", bill.getPkValue());
        wb.page = wb.open(params);
        assertEquals("tab_3", wb.page.getShown().get("tabap.activeTab"));
        assertEquals(1, ((List<?>) wb.reply("result/positive/showDetail").get("result")).size());
    }
}
