/*
 * Drives the hotel invoicing dialog end to end. setUp builds a seller and two bills in their own
 * categories, selects both on the workbench, opens invoicing and sends "init" to the dialog's
 * custom control. Each test then sends further events to that control and checks the replies the
 * view queued for it and what the store holds afterwards: original bills, the source bills' push
 * state and issued invoices. Replies are looked up by event name, so a test can read an older
 * reply after later events have queued newer ones.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.ListView;

public class BillCenterWorkHotelTest {

    /**
     * Key of the custom control that every dialog event targets and whose queued messages reply()
     * scans.
     */
    private static final String CONTROL = "invoiceworkhotel";
    private Driver driver;
    private DynamicObject room;
    private DynamicObject food;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        BillCenterData.seller();
        // Room bill B1: 106 with tax 6, in its own enabled category, so init can report an amount
        // for each category.
        room = BillCenterData.bill("B1", "106", "6", BillCenterData.save("sim_bill_center_category",
                "number", "room", "name", "Room", "status", "C", "enable", "1").getPkValue());
        food = BillCenterData.bill("B2", "53", "3", BillCenterData.save("sim_bill_center_category",
                "number", "food", "name", "Food", "status", "C", "enable", "1").getPkValue());
        driver.open("sim_workbench");
        // Both bills are selected before "invoiceOpen" so the dialog it opens receives their ids;
        // "init" then goes to that dialog's control.
        for (DynamicObject bill : new DynamicObject[]{room, food}) {
            driver.customEvent("customcontrolap", "handleSelectValue", String.valueOf(bill.getPkValue()));
        }
        driver.customEvent("customcontrolap", "invoiceOpen", "").customEvent(CONTROL, "init", "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reply(String eventName) {
        // Scans newest first, so the data returned is the latest reply for eventName, or null when
        // none was sent.
        List<Object> sent = driver.view().getCustomData().get(CONTROL);
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<String, Object> message = (Map<String, Object>) sent.get(i);
            if (eventName.equals(message.get("eventName"))) {
                return (Map<String, Object>) message.get("data");
            }
        }
        return null;
    }

    /**
     * Builds a lenient fastjson object literal with unquoted keys, naming the bill by sid and its
     * first item row by sdetailid, with the chosen amount, tax and quantity; price is fixed at
     * 106.
     */
    private static String item(DynamicObject bill, String amount, String tax, String num) {
        return "{sid:" + bill.getPkValue() + ",sdetailid:" + bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0).getPkValue()
                + ",totalamount:" + amount + ",tax:" + tax + ",unpushnum:" + num + ",price:106}";
    }

    /** Half the room bill's row, and with food the whole food bill's row. */
    private String choose(String buyerName, boolean food) {
        // Room is always half its row: 53 with tax 3 at quantity 0.5. Food, when asked for, is its
        // whole row: 53 with tax 3 at quantity 1.
        return "{invoicetype:'10',buyername:'" + buyerName + "',buyertaxno:'9133BUY',jqbh:'DEV1',terminalno:'T1',items:["
                + item(room, "53", "3", "0.5") + (food ? "," + item(this.food, "53", "3", "1") : "") + "]}";
    }

    @Test
    public void invoicesChosenRowsWithTheDialogsAmountsAndBuyer() {
        // canApplyAmount per category equals that category's bill amount at two decimals: room
        // 106.00, food 53.00.
        assertEquals("[{\"canApplyAmount\":106.00,\"name\":\"Room\",\"number\":\"room\"},{\"canApplyAmount\":53.00,"
                + "\"name\":\"Food\",\"number\":\"food\"}]", JSON.toJSONString(reply("init").get("applyAmounts")));
        // Device and terminal come from the seller's default device DEV1 with terminal T1.
        assertEquals("DEV1|T1", reply("init").get("currentJqbh") + "|" + reply("init").get("terminalNo"));

        // The bank value ends in a space, so the expected "Bank 001" matches it followed directly
        // by the account.
        DynamicObject title = BillCenterData.save("sim_scan_invoice", "buyername", "Buyer Ltd", "bank", "Bank ", "bankaccount", "001");
        driver.customEvent(CONTROL, "process/openTitlePage", "{invoicetype:'10'}").selectListRows(title.getPkValue()).closeDialog(null);
        assertEquals("Buyer Ltd|Bank 001", reply("process/openTitlePage").get("buyername") + "|" + reply("process/openTitlePage").get("buyerbank"));

        driver.click("process_nextstep").customEvent(CONTROL, "process/nextStep", choose("Buyer Ltd", true));
        driver.customEvent(CONTROL, "preview/change_saler_address", "")
                .selectListRows(BusinessDataServiceHelper.load("bdm_issue_setting", "id", null)[1].getPkValue()).closeDialog(null);
        assertEquals("Addr 2", reply("preview/change_saler_address").get("saleraddr"));
        // The address reply is passed back unchanged as the issue payload, which carries the
        // chosen address into the original bill.
        driver.click("result_issue").customEvent(CONTROL, "preview/issue", JSON.toJSONString(reply("preview/change_saler_address")));

        DynamicObject[] originals = BusinessDataServiceHelper.load("sim_original_bill", "id", null);
        assertEquals(1, originals.length);
        // Worked totals: 53 + 53 = 106 with tax, and less tax 3 + 3 that gives the invoice amount
        // 100.
        assertEquals("Buyer Ltd|Addr 2|Hotel Co|106|100", originals[0].getString("buyername") + "|" + originals[0].getString("saleraddr")
                + "|" + originals[0].getString("salername") + "|" + originals[0].getBigDecimal("totalamount").toPlainString()
                + "|" + originals[0].getBigDecimal("invoiceamount").stripTrailingZeros().toPlainString());
        DynamicObject source = BusinessDataServiceHelper.loadSingle(room.getPkValue(), "sim_isomerism_bill_data");
        DynamicObject row = source.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        // Room was half invoiced: 106 − 53 leaves 53 unpushed, so both the bill and its row stay
        // at push status "0".
        assertEquals("0|0|53", source.getString("pushstatus") + "|" + row.getString("rowpushstatus") + "|"
                + row.getBigDecimal("unpushamount").stripTrailingZeros().toPlainString());
        // Food was chosen whole, so its bill reaches push status "1".
        assertEquals("1", BusinessDataServiceHelper.loadSingle(food.getPkValue(), "sim_isomerism_bill_data").getString("pushstatus"));
        assertEquals("result", driver.view().getShown().get("tabap.activeTab"));
        List<?> invoices = (List<?>) reply("issue/showDetail").get("result");
        assertEquals("Buyer Ltd", ((Map<?, ?>) invoices.get(0)).get("buyername"));
        DynamicObject invoiceRow = BusinessDataServiceHelper.load("sim_vatinvoice", "id", null)[0].getDynamicObjectCollection("items").get(0);
        // The invoice row splits the room's 53 into amount 50 and tax 3.
        assertEquals("50|3", invoiceRow.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "|" + invoiceRow.getBigDecimal("tax").toPlainString());
        driver.click("result_view");
        // "result_view" opens a list whose first row is the invoice reported by issue/showDetail.
        assertEquals(((Map<?, ?>) invoices.get(0)).get("id"), ((ListView) driver.view()).rows().get(0).getPkValue());
    }

    @Test
    public void refusalsLeaveTheBillsAlone() {
        // An empty item list and then a blank buyer name are sent; neither may create an original
        // bill.
        driver.customEvent(CONTROL, "process/nextStep", "{items:[]}").customEvent(CONTROL, "process/nextStep", choose("", false));
        driver.customEvent(CONTROL, "preview/issue", "");
        assertEquals(0, BusinessDataServiceHelper.load("sim_original_bill", "id", null).length);
        // compareTo ignores scale, so 106 and 106.00 both pass; the room row must stay fully
        // unpushed.
        assertEquals(0, new BigDecimal("106").compareTo(BusinessDataServiceHelper.loadSingle(room.getPkValue(), "sim_isomerism_bill_data")
                .getDynamicObjectCollection("sim_isomerism_item_data").get(0).getBigDecimal("unpushamount")));
        driver.customEvent(CONTROL, "process/nextStep", choose("Buyer Ltd", false));
        // Issuing twice after a valid step must still yield exactly one original bill.
        driver.customEvent(CONTROL, "preview/issue", "").customEvent(CONTROL, "preview/issue", "");
        assertEquals(1, BusinessDataServiceHelper.load("sim_original_bill", "id", null).length);
        List<String> notices = driver.view().getNotifications();
        // Exactly three notices are expected; the second names the buyer-name field and the third
        // is a "tip" notice.
        assertTrue(notices.size() == 3 && notices.get(1).contains("购方名称") && notices.get(2).startsWith("tip"));
    }

    @Test
    public void negativeRowsLowerTheirCategory() {
        // B3 is −10 in the room's category, read from the room row's saved itemtype.
        DynamicObject bill = BillCenterData.bill("B3", "-10", "0", room.getDynamicObjectCollection("sim_isomerism_item_data").get(0).get("itemtype"));
        // The dialog is opened directly with the pks parameter, skipping selection on the
        // workbench.
        driver.open("sim_bill_center_process", Collections.singletonMap("pks", new Object[]{room.getPkValue(), bill.getPkValue()}))
                .customEvent(CONTROL, "init", "");
        // The negative row lowers the room category: 106 − 10 = 96.00.
        assertTrue(JSON.toJSONString(reply("init").get("applyAmounts")).contains("{\"canApplyAmount\":96.00,\"name\":\"Room\""));
    }
}
