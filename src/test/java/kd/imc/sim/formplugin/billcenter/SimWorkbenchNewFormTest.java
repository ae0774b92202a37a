/*
 * Drives the new workbench through its custom control: listing the front systems of the login org,
 * querying a system's cards, which also stores the fetched bill, opening the gift receipt and the
 * invoicing dialog, and asking before an org change. Unlike the hotel test, reply() takes the
 * latest message sent to the control whatever its event, so each check must come straight after
 * the event it reads.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import frontsystem.FrontSystemServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;

public class SimWorkbenchNewFormTest {

    private static final String CONTROL = "customcontrolap1";
    private Driver driver;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        BillCenterData.frontSystem();
        driver.open("sim_workbench_new");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reply() {
        List<Object> sent = driver.view().getCustomData().get(CONTROL);
        // Must follow an event that sent a message, since it reads only the last one.
        return (Map<String, Object>) ((Map<String, Object>) sent.get(sent.size() - 1)).get("data");
    }

    @Test
    public void pullsFrontBillsAndOpensGiftReceipt() {
        FrontSystemServer.putBill(BillCenterData.URL, JSON.parseObject("{billno:'F9',org_code:'S1',total_amount:80,"
                + "invoicable_amount:80,remain_amount:80,sim_isomerism_pay_data:[{pay_amount:80,is_invoiced:'1'}],"
                + "sim_isomerism_item_data:[{product_amount:80,avg_amount:80,invoicable_switch:'1',tax_code:'307',tax_rate:0.06}]}"));
        driver.customEvent(CONTROL, "loadSystemList", "");
        // Only OPERA01 is mapped to org 100, so the list has one entry.
        assertEquals("[{systemName=OPERA hotel, systemCode=OPERA01}]", reply().get("systemCfgList").toString());
        // requestId travels with the query; the refusal test checks that it is echoed back.
        driver.customEvent(CONTROL, "queryCardList", "{systemCode:'OPERA01',requestId:'r1'}");
        List<?> cards = (List<?>) reply().get("cardDataList");
        assertEquals("F9", ((Map<?, ?>) cards.get(0)).get("billno"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data", "id",
                new QFilter("billno", "=", "F9").toArray());
        // The fetched F9 carries source org S1, which the mapping turns into org 100 when it is
        // stored.
        assertEquals(100L, saved.getDynamicObject("org").getPkValue());
        // A bill stored this way has its row at push status "-1".
        assertEquals("-1", saved.getDynamicObjectCollection("sim_isomerism_item_data").get(0).getString("rowpushstatus"));

        driver.customEvent(CONTROL, "getQrCode", "{systemCode:'OPERA01',billNo:'F9'}");
        assertEquals("sim_gift_receipt", driver.view().getFormId());
        // The gift receipt form gets the stored bill's id as billcenterId.
        assertEquals(saved.getLong("id"), ((Number) driver.view().getFormShowParameter().getCustomParams().get("billcenterId")).longValue());
        // The gift dialog is closed before the hotel invoicing dialog is opened for F9 by bill
        // number.
        driver.closeDialog(null).customEvent(CONTROL, "openWorkbenchHotel", "{billList:[{billNo:'F9'}]}");
        assertEquals("sim_bill_center_process", driver.view().getFormId());
    }

    @Test
    public void refusesGiftNumberAndReportsMissingBills() {
        DynamicObject bill = BillCenterData.bill("B1", "100");
        // A bill that already has gift number G1 must be refused, with G1 in the message.
        bill.set("giftbillno", "G1");
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);
        driver.customEvent(CONTROL, "getQrCode", "{systemCode:'OPERA01',billNo:'B1'}");
        assertTrue(driver.view().getMessages().get(0).contains("G1"));
        // B1 is not on the front server, so the update query reports it in a notice and still
        // replies with requestId r2.
        driver.customEvent(CONTROL, "queryUpdateBill", "{systemCode:'OPERA01',billNo:'B1',requestId:'r2'}");
        assertTrue(driver.view().getNotifications().get(0).contains("B1"));
        assertEquals("r2", reply().get("requestId"));
    }

    @Test
    public void orgChangeAskedAndUndone() {
        BillCenterData.save("bdm_org", "id", 200L);
        // Answering No restores the previous org 100.
        driver.set("org", 200L).answer(MessageBoxResult.No);
        assertEquals(100L, ((DynamicObject) driver.get("org")).getPkValue());
        driver.set("org", 200L).answer(MessageBoxResult.Yes);
        // Answering Yes keeps org 200 and reloads the system list into a new reply.
        assertNotNull(reply().get("systemCfgList"));
    }
}
