/*
 * Runs AutoBillMatchTask against match bills built by MatchData and reads the outcome from the
 * close callback of a page bound to the sim_match_bill view. dispatch packs the red and blue rule
 * ids together with the bills serialized as JSON strings. Each test checks the success flag, the
 * returned match bills and the stored occupy state.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.sim.formplugin.match.MatchData;

public class AutoBillMatchTaskTest {

    private Driver driver;
    /**
     * Set by the page's closedCallBack; dispatch reads it right after the task runs.
     */
    private ClosedCallBackEvent closed;

    @Before
    public void setUp() {
        Driver.resetStore();
        // User 1 in org 100 opens the match form whose view the page below is bound to.
        driver = Driver.login(1L, 100L).open("sim_match_bill");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dispatch(Object redConfig, Object blueConfig, DynamicObject... bills) {
        // Captures the close event the task delivers; the assertion requires its action id to be
        // dispatchTask.
        AbstractFormPlugin page = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                closed = e;
            }
        };
        page.setView(driver.view());
        Map<String, Object> request = new HashMap<>();
        request.put("redConfig", redConfig);
        request.put("blueConfig", blueConfig);
        // Bills travel as JSON strings, one per bill, in the given order.
        request.put("matchBills", Arrays.stream(bills).map(SerializationUtils::toJsonString).collect(Collectors.toList()));
        new AutoBillMatchTask().formDispatchTask(page, request, "自动匹配", AutoBillMatchTask.class.getName());
        assertEquals("dispatchTask", closed.getActionId());
        return (Map<String, Object>) closed.getReturnData();
    }

    @Test
    public void billsMatchRedConfirmsFirstThenBlueInvoicesEachOnce() {
        DynamicObject invoice = MatchData.invoice("N1", "10", new Object[]{"水泥", 5, 20});
        MatchData.redConfirm("RC1", new Object[]{"钢材", 5, 10});
        DynamicObject toConfirm = MatchData.matchBill("10", new Object[]{"钢材", 5, 10});
        DynamicObject toInvoice = MatchData.matchBill("10", new Object[]{"水泥", 2, 20});
        // The first bill's row is the same as RC1's row, and the second has N1's goods name.
        Map<String, Object> result = dispatch(MatchData.redRule().getPkValue(), MatchData.blueRule().getPkValue(), toConfirm, toInvoice);

        assertEquals(Boolean.TRUE, result.get("success"));
        List<String> bills = (List<String>) result.get("matchBillList");
        assertEquals(2, bills.size());
        JSONObject first = JSONObject.parseObject(bills.get(0));
        // Results keep request order: the first bill matches with target 1, the second with target
        // 0, both with status 1, and N1 is marked occupied.
        assertEquals("1", first.getString("matchtarget"));
        assertEquals("1", first.getString("matchstatus"));
        JSONObject second = JSONObject.parseObject(bills.get(1));
        assertEquals("0", second.getString("matchtarget"));
        assertEquals("1", second.getString("matchstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice").getString("occupystatus"));

        // A bill already at status 5 with target 0 is still returned when the red rule id is -1.
        DynamicObject partial = MatchData.matchBill("10", new Object[]{"水泥", 1, 20});
        partial.set("matchstatus", "5");
        partial.set("matchtarget", "0");
        assertEquals(1, ((List<?>) dispatch(-1L, MatchData.blueRule().getPkValue(), partial).get("matchBillList")).size());
    }

    @Test
    public void busyOrgNoRulesOrNothingToMatchReportFailure() {
        DynamicObject bill = MatchData.matchBill("10", new Object[]{"钢材", 5, 10});
        Object red = MatchData.redRule().getPkValue();
        Object blue = MatchData.blueRule().getPkValue();
        // Holding the lock named for org 100 makes dispatch fail with a message naming the org;
        // try-with-resources releases it before the next calls.
        try (DLock lock = DLock.create("AutoMatchLock100")) {
            lock.tryLock();
            Map<String, Object> busy = dispatch(red, blue, bill);
            assertEquals(Boolean.FALSE, busy.get("success"));
            assertTrue(busy.get("errMsg").toString().contains("100"));
        }
        // A missing red rule fails, and so does a bill already at match status 1.
        assertEquals(Boolean.FALSE, dispatch(null, blue, bill).get("success"));
        bill.set("matchstatus", "1");
        assertEquals(Boolean.FALSE, dispatch(red, blue, bill).get("success"));
    }
}
