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

public class BillCenterWorkHotelTest {

    private static final String CONTROL = "invoiceworkhotel";
    private Driver driver;
    private DynamicObject room;
    private DynamicObject food;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        BillCenterData.seller();
        room = BillCenterData.bill("B1", "106", "6", BillCenterData.save("sim_bill_center_category",
                "number", "room", "name", "Room", "status", "C", "enable", "1").getPkValue());
        food = BillCenterData.bill("B2", "53", "3", BillCenterData.save("sim_bill_center_category",
                "number", "food", "name", "Food", "status", "C", "enable", "1").getPkValue());
        driver.open("sim_workbench");
        for (DynamicObject bill : new DynamicObject[]{room, food}) {
            driver.customEvent("customcontrolap", "handleSelectValue", String.valueOf(bill.getPkValue()));
        }
        driver.customEvent("customcontrolap", "invoiceOpen", "").customEvent(CONTROL, "init", "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reply(String eventName) {
        List<Object> sent = driver.view().getCustomData().get(CONTROL);
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<String, Object> message = (Map<String, Object>) sent.get(i);
            if (eventName.equals(message.get("eventName"))) {
                return (Map<String, Object>) message.get("data");
            }
        }
        return null;
    }

    private String chooseHalfOfRoom() {
        DynamicObject row = room.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        return "{invoicetype:'10',buyername:'Buyer Ltd',buyertaxno:'9133BUY',jqbh:'DEV1',terminalno:'T1',items:[{sid:"
                + room.getPkValue() + ",sdetailid:" + row.getPkValue() + ",totalamount:53,tax:3,unpushnum:0.5,price:106}]}";
    }

    @Test
    public void invoicesChosenRowsWithTheDialogsAmountsAndBuyer() {
        assertEquals("[{\"canApplyAmount\":106.00,\"name\":\"Room\",\"number\":\"room\"},{\"canApplyAmount\":53.00,"
                + "\"name\":\"Food\",\"number\":\"food\"}]", JSON.toJSONString(reply("init").get("applyAmounts")));
        assertEquals("DEV1|T1", reply("init").get("currentJqbh") + "|" + reply("init").get("terminalNo"));

        DynamicObject title = BillCenterData.save("sim_scan_invoice", "buyername", "Buyer Ltd", "bank", "Bank ", "bankaccount", "001");
        driver.customEvent(CONTROL, "process/openTitlePage", "{invoicetype:'10'}").selectListRows(title.getPkValue()).closeDialog(null);
        assertEquals("Buyer Ltd|Bank 001", reply("process/openTitlePage").get("buyername") + "|" + reply("process/openTitlePage").get("buyerbank"));

        driver.click("process_nextstep").customEvent(CONTROL, "process/nextStep", chooseHalfOfRoom());
        driver.customEvent(CONTROL, "preview/change_saler_address", "")
                .selectListRows(BusinessDataServiceHelper.load("bdm_issue_setting", "id", null)[1].getPkValue()).closeDialog(null);
        assertEquals("Addr 2", reply("preview/change_saler_address").get("saleraddr"));
        driver.click("result_issue").customEvent(CONTROL, "preview/issue", JSON.toJSONString(reply("preview/change_saler_address")));

        DynamicObject[] originals = BusinessDataServiceHelper.load("sim_original_bill", "id", null);
        assertEquals(1, originals.length);
        assertEquals("Buyer Ltd|Addr 2|Hotel Co|53|50", originals[0].getString("buyername") + "|" + originals[0].getString("saleraddr")
                + "|" + originals[0].getString("salername") + "|" + originals[0].getBigDecimal("totalamount").toPlainString()
                + "|" + originals[0].getBigDecimal("invoiceamount").stripTrailingZeros().toPlainString());
        DynamicObject source = BusinessDataServiceHelper.loadSingle(room.getPkValue(), "sim_isomerism_bill_data");
        DynamicObject row = source.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        assertEquals("0|0|53", source.getString("pushstatus") + "|" + row.getString("rowpushstatus") + "|"
                + row.getBigDecimal("unpushamount").stripTrailingZeros().toPlainString());
        assertEquals("result", driver.view().getShown().get("tabap.activeTab"));
    }

    @Test
    public void refusesEmptySelectionAndSecondIssue() {
        driver.customEvent(CONTROL, "process/nextStep", "{items:[]}").customEvent(CONTROL, "process/nextStep", chooseHalfOfRoom());
        driver.customEvent(CONTROL, "preview/issue", "").customEvent(CONTROL, "preview/issue", "");
        assertEquals(2, driver.view().getNotifications().size());
        assertEquals(1, BusinessDataServiceHelper.load("sim_original_bill", "id", null).length);
    }

    @Test
    public void negativeRowsLowerTheirCategory() {
        DynamicObject bill = BillCenterData.bill("B3", "-10", "0", room.getDynamicObjectCollection("sim_isomerism_item_data").get(0).get("itemtype"));
        driver.open("sim_bill_center_process", Collections.singletonMap("pks", new Object[]{room.getPkValue(), bill.getPkValue()}))
                .customEvent(CONTROL, "init", "");
        assertTrue(JSON.toJSONString(reply("init").get("applyAmounts")).contains("{\"canApplyAmount\":96.00,\"name\":\"Room\""));
    }
}
