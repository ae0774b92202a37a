/*
 * Drives the bill workbench. setUp registers front system OPERA01 at URL with source org S1 mapped
 * to org 100; bills reach the grid either by selecting stored ones or by searching a bill number,
 * which fetches it from the front-system server. Tests follow the grid totals through additions, a
 * repeated selection and a deletion, then printing and opening the invoicing dialog, and check
 * that refusals come back as messages or notices while the view stays on the workbench.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import frontsystem.FrontSystemServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.FormView;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;

public class SimWorkbenchFormTest {

    private Driver driver;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        BillCenterData.frontSystem();
    }

    private Driver select(DynamicObject bill) {
        return driver.customEvent("customcontrolap", "handleSelectValue", String.valueOf(bill.getPkValue()));
    }

    @Test
    public void addsSearchesPrintsAndOpensInvoicing() {
        DynamicObject first = BillCenterData.bill("B1", "100");
        DynamicObject second = BillCenterData.bill("B2", "50");
        FrontSystemServer.putBill(BillCenterData.URL, JSON.parseObject(
                "{billno:'F9',org_code:'S1',total_amount:80,invoicable_amount:80,sim_isomerism_item_data:[{avg_amount:80,invoicable_switch:'1'}]}"));
        driver.open("sim_workbench");
        assertEquals("OPERA01", ((DynamicObject) driver.get("systemname")).getString("number"));
        // The system F7 is filtered to the systems mapped to the login org, here only OPERA01.
        assertEquals("[number in ('OPERA01')]", driver.f7("systemname").toString());

        select(first);
        select(second);
        // Selecting B1 a second time must add nothing and raise one notice.
        select(first);
        assertEquals(Arrays.asList("tip: 重复添加"), driver.view().getNotifications());
        driver.set("sbillno", "F9").click("buttonap");
        // F9 is fetched from the front server, so the grid holds three bills: 100 + 50 + 80 = 230.
        assertEquals(3, driver.get("billnumber"));
        assertEquals(0, new BigDecimal("230").compareTo((BigDecimal) driver.get("amount")));
        // Row 2 is F9; removing it leaves 100 + 50 = 150 invoiceable.
        driver.selectEntryRows("entryentity", 2).click("buttondelete");
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) driver.get("invoicableAmount")));

        // A print template must be registered for the bill entity before printing.
        PrintTemplateServiceFactory.getService().register("sim_isomerism_bill_data", "tpl1", "Bill");
        driver.itemClick("baritemap");
        // One print task holds the two remaining bills.
        assertEquals(2, BosPrintServiceHelper.printed().get(0).getAttachDetail().get(0).getPkIds().size());
        assertTrue(driver.view().getUrls().get(0).contains("/api/print/download.do?taskId="));

        driver.customEvent("customcontrolap", "invoiceOpen", "");
        FormShowParameter dialog = driver.view().getFormShowParameter();
        assertEquals("sim_bill_center_process", dialog.getFormId());
        // The dialog receives the remaining ids in grid order, compared as longs after a JSON
        // round trip.
        assertEquals(Arrays.asList(first.getLong("id"), second.getLong("id")), JSON.parseArray(JSON.toJSONString(dialog.getCustomParams().get("pks")), Long.class));
    }

    @Test
    public void refusalsReachTheUser() {
        DynamicObject bill = BillCenterData.bill("B1", "100");
        // Marks B1's only row as pushed, so invoiceOpen must refuse it.
        bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0).set("rowpushstatus", "1");
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);
        FrontSystemServer.putBill(BillCenterData.URL, JSON.parseObject("{billno:'F9'}"));
        // The front server knows only F9, so searching "NONE" must yield the not-found message.
        driver.open("sim_workbench").set("sbillno", "NONE").click("buttonap");
        select(bill).customEvent("customcontrolap", "invoiceOpen", "");
        FormView view = driver.view();
        // The refusal keeps the workbench open, and its notice names B1.
        assertEquals("sim_workbench", view.getFormId());
        assertTrue(view.getMessages().get(0).contains("未查询到该账单"));
        assertTrue(view.getNotifications().get(0).contains("B1"));
    }
}
