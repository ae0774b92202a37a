/*
 * Checks the push from a bill-centre bill to an original bill, and the write-back when that
 * original bill is saved. setUp gives the seller its defaults, a goods record ROOM tied to a tax
 * class code and to OPERA01, and an enabled merge rule. Bill B1 is 212 with tax 12, and its row
 * has an empty name, a short tax code, a rate of 6 and two units unpushed. push() converts that
 * bill with rule "isomerism_bill" and returns the first target.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.sim.formplugin.billcenter.BillCenterData;

public class IsomerismBill2OriginalBillConvertTest {

    private DynamicObject bill;

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
        BillCenterData.seller();
        DynamicObject taxCode = BillCenterData.save("bdm_taxclasscode", "mergecode", "3070400000000000000", "simplename", "Lodging");
        BillCenterData.save("bdm_goods_info", "number", "ROOM", "name", "Room night", "enable", "1", "unit", "night",
                "taxcode", taxCode.getPkValue(), "lbsv_system_code", "OPERA01");
        BillCenterData.save("bdm_merge_rule_strategy", "name", "By rate", "enable", "1");
        bill = BillCenterData.bill("B1", "212", "12", null);
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        row.set("product_code", "ROOM");
        // The empty name and short code make the push take the name, code and short name from the
        // goods and tax class records.
        row.set("product_name", "");
        row.set("tax_code", "30704");
        // Rate 6 is given as a percentage; the push must turn it into 0.06.
        row.set("tax_rate", new BigDecimal("6"));
        row.set("unpushnum", new BigDecimal("2"));
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);
    }

    private DynamicObject push() {
        return Driver.push("sim_isomerism_bill_data", "sim_original_bill", "isomerism_bill", null, bill.getPkValue())[0];
    }

    @Test
    public void pushFillsSellerGoodsRateAndPrice() {
        DynamicObject original = push();
        // Seller fields come from the enterprise, the default device DEV1 and the default issue
        // setting with Addr 1, not Addr 2.
        assertEquals("Hotel Co|91110000TAX|DEV1|Addr 1|Bank 1|Alice|By rate", String.join("|", original.getString("salername"),
                original.getString("salertaxno"), original.getString("jqbh"), original.getString("saleraddr"),
                original.getString("salerbank"), original.getString("drawer"), original.getDynamicObject("mergerule").getString("name")));
        DynamicObject item = original.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // Worked numbers: 212 − 12 = 200 without tax, and 200 / 2 units = unit price 100.
        assertEquals("Room night|night|3070400000000000000|Lodging|0.06|200|100", String.join("|", item.getString("goodsname"),
                item.getString("unit"), item.getString("goodscode"), item.getString("goodssimplename"), item.getString("taxrate"),
                item.getBigDecimal("amount").toPlainString(), item.getBigDecimal("unitprice").toPlainString()));
    }

    @Test
    public void writeBackSetsRowAndHeadStatus() {
        DynamicObject original = push();
        DynamicObject item = original.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // Saving writes back taxamount as the amount taken: 212 − 112 leaves 100 unpushed, so both
        // statuses stay "0".
        item.set("taxamount", new BigDecimal("112"));
        Driver.runOperation("save", "sim_original_bill", original);
        assertEquals("0|0|100", status());
        item.set("taxamount", new BigDecimal("212"));
        // With all 212 taken the row and the head reach "1" and nothing is left unpushed.
        Driver.runOperation("save", "sim_original_bill", original);
        assertEquals("1|1|0", status());
    }

    private String status() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        DynamicObject row = source.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        // toPlainString keeps the scale, so the expected "100" and "0" pin it as well.
        return source.getString("pushstatus") + "|" + row.getString("rowpushstatus") + "|" + row.getBigDecimal("unpushamount").toPlainString();
    }
}
