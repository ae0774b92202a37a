/*
 * Drives the original-bill form through Driver against a store that is reset before each test. The
 * tests check how row edits recompute amounts and header totals, how the row buttons add discount
 * rows and copy rows, how field edits check email, switch the red-invoice fields and refuse an
 * info code, and what the save operation rejects. Most tests build their bill with newBill, which
 * leaves row 0 of the item entry at 13%. Results are read back with driver.get and compared by
 * value rather than by scale.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.imc.sim.formplugin.match.MatchData;

public class OriginalBillPluginTest {

    /**
     * Item entry name, used to select rows and to count them.
     */
    private static final String ENTRY = "sim_original_bill_item";
    private Driver driver;

    @Before
    public void setUp() {
        // Clears stored records so that data saved by an earlier test, such as red info or a
        // source bill, cannot affect lookups or totals here.
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    private static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so "20" matches 20.00; equals would treat those two as
        // different.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual));
    }

    /** A new blue bill with one goods row at 13%, unit price 10. */
    private Driver newBill() {
        // billproperties 1 makes a blue bill; addrow creates row 0, which the chained set calls
        // then fill.
        driver.open("sim_original_bill").set("billproperties", "1").itemClick("addrow");
        // The two prices agree at 13% (10 × 1.13 = 11.3), so both tax-exclusive and tax-inclusive
        // recomputation can be checked on the same row.
        return driver.set("goodsname", "Tea", 0).set("taxrate", "0.13", 0).set("unitprice", dec("10"), 0)
                .set("taxunitprice", dec("11.3"), 0);
    }

    @Test
    public void quantityChangeRecomputesAmountsTaxExclusiveOrInclusive() {
        // Tax-exclusive by default: amount 2 × 10 = 20, tax 20 × 0.13 = 2.60, taxamount 22.60, and
        // the header total follows the single row.
        newBill().set("num", dec("2"), 0);
        assertDec("20", driver.get("amount", 0));
        assertDec("2.60", driver.get("tax", 0));
        assertDec("22.60", driver.get("taxamount", 0));
        assertDec("22.60", driver.get("totalamount"));

        // hsbz 1 switches to tax-inclusive, so 5 units at 11.3 give taxamount 56.50, tax 56.50 −
        // 50 = 6.50 and a header invoiceamount of 50.00.
        driver.set("hsbz", "1").set("num", dec("5"), 0);
        assertDec("56.50", driver.get("taxamount", 0));
        assertDec("6.50", driver.get("tax", 0));
        assertDec("50.00", driver.get("invoiceamount"));
    }

    @Test
    public void quantityThatWouldLeaveDiscountRowNotPositiveReverts() {
        newBill().set("num", dec("2"), 0).selectEntryRows(ENTRY, 0).itemClick("adddiscountrow").set("amount", dec("-15"), 1);
        // At 1 unit the goods amount would be 10, and 10 − 15 is not positive. The edit must
        // therefore revert to 2 units and leave a notification.
        driver.set("num", dec("1"), 0);
        assertDec("2", driver.get("num", 0));
        assertDec("20", driver.get("amount", 0));
        assertTrue(driver.view().getNotifications().get(0).contains("折扣"));
    }

    @Test
    public void rowButtonsAddDiscountAndCopyRows() {
        // A row added after goods row 0 carries rowtype 2.
        newBill().set("num", dec("2"), 0).itemClick("addrow");
        assertEquals("2", driver.get("rowtype", 1));

        // The discount row is inserted directly under the selected goods row, which pushes the
        // earlier new row to index 2. It copies the goods name and starts at amount 0.
        driver.selectEntryRows(ENTRY, 0).itemClick("adddiscountrow");
        assertEquals("1", driver.get("rowtype", 1));
        assertEquals("Tea", driver.get("goodsname", 1));
        assertDec("0", driver.get("amount", 1));

        // Copying rows 0 and 1 appends them as rows 3 and 4, with the same rowtypes and the goods
        // amount of 20.
        driver.selectEntryRows(ENTRY, 0, 1).itemClick("copyrow");
        assertEquals(5, driver.view().getModel().getEntryRowCount(ENTRY));
        assertEquals("2", driver.get("rowtype", 3));
        assertEquals("1", driver.get("rowtype", 4));
        assertDec("20", driver.get("amount", 3));

        // Copying a lone discount row and adding a second discount under an already discounted row
        // are both refused. The count stays 5 and each refusal adds one notification.
        driver.selectEntryRows(ENTRY, 1).itemClick("copyrow").selectEntryRows(ENTRY, 0).itemClick("adddiscountrow");
        assertEquals(5, driver.view().getModel().getEntryRowCount(ENTRY));
        assertEquals(2, driver.view().getNotifications().size());
    }

    @Test
    public void fieldEditsCheckEmailSwitchRedFieldsAndRefuseUnknownOrLinkedInfoCode() {
        // billproperties −1 makes a red bill. The first address has no dot in its domain, so the
        // email check fails.
        driver.open("sim_original_bill").set("billproperties", "-1").set("buyeremail", "a@b;c@d.cn");
        assertTrue(driver.lastError().getMessage().contains("邮箱"));
        driver.set("buyeremail", "a@b.com;c@d.cn");
        assertEquals(1, driver.view().getMessages().size());

        // Type 004 shows infocode and hides redreason; type 026 does the reverse.
        driver.set("invoicetype", "004");
        assertTrue(driver.view().getVisible().get("infocode"));
        assertFalse(driver.view().getVisible().get("redreason"));
        driver.set("invoicetype", "026");
        assertFalse(driver.view().getVisible().get("infocode"));
        assertTrue(driver.view().getVisible().get("redreason"));

        // No red info with this code is stored, so the code is refused and the error names it.
        driver.set("invoicetype", "004").set("infocode", "1234567890123456");
        assertTrue(driver.lastError().getMessage().contains("1234567890123456"));

        // This code does exist in org 100, but relation rows under source bill 9 tie its red info
        // to an invoice. The test expects this code to be refused as well.
        DynamicObject redInfo = MatchData.save("sim_red_info", "infocode", "1234567890123457", "org", 100L, "status", "3",
                "infostatus", "1", "billstatus", "C");
        DynamicObject invoice = MatchData.save("sim_vatinvoice", "invoicestatus", "0");
        MatchData.save("sim_bill_inv_relation", "sbillid", 9L, "tbillid", redInfo.getPkValue(), "ttable", "sim_red_info", "isdelete", "N");
        MatchData.save("sim_bill_inv_relation", "sbillid", 9L, "tbillid", invoice.getPkValue(), "ttable", "sim_vatinvoice", "isdelete", "N");
        driver.set("orgid", 100L).set("infocode", "1234567890123457");
        assertTrue(driver.lastError().getMessage().contains("1234567890123457"));
    }

    @Test
    public void saveChecksRedInfoExtensionLengthAndSourceTotals() {
        // A red 004 bill that is saved without its red-info fields fails with an error about the
        // applicant side.
        newBill().set("billproperties", "-1").set("invoicetype", "004").operate("save");
        assertTrue(driver.lastError().getMessage().contains("申请方"));

        // 76 repeated characters are too long for extension field 1, so the save fails and no bill
        // is stored.
        newBill().set("extrafield", new String(new char[76]).replace('\0', '长'), 0).operate("save");
        assertTrue(driver.lastError().getMessage().contains("扩展字段1"));
        assertTrue(Store.all("sim_original_bill").isEmpty());

        // A source bill from system ERP, saved directly: its header totals 100 + 13 = 113 match
        // one row of 10 units at 10 and 13%.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "SRC1");
        bill.set("systemsource", "ERP");
        bill.set("invoiceamount", dec("100"));
        bill.set("totalamount", dec("113"));
        bill.set("totaltax", dec("13"));
        DynamicObject item = bill.getDynamicObjectCollection(ENTRY).addNew();
        item.set("taxrate", "0.13");
        item.set("unitprice", dec("10"));
        item.set("num", dec("10"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // At 9 units the row no longer matches the source total of 113, and the save error names
        // that figure.
        driver.openPk("sim_original_bill", bill.getPkValue()).set("num", dec("9"), 0);
        driver.operate("save");
        assertTrue(driver.lastError().getMessage().contains("113"));
        // Back at 10 units the save succeeds, and afterwards nothing is cached under the
        // billno-plus-invoiceamount key.
        driver.set("num", dec("10"), 0);
        assertTrue(driver.operate("save").isSuccess());
        assertNull(kd.imc.bdm.common.util.CacheHelper.get("SRC1invoiceamount"));
    }

    @Test
    public void discountRowUnderGoodsRowTakesGoodsTaxClass() {
        DynamicObject taxCode = BusinessDataServiceHelper.newDynamicObject("bdm_taxclasscode");
        taxCode.set("mergecode", "1030203000000000000");
        taxCode.set("simplename", "茶");
        DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
        goods.set("number", "G01");
        // The tax code is saved first so that its pk exists before goods.taxcode is set.
        SaveServiceHelper.save(new DynamicObject[]{taxCode});
        goods.set("taxcode", taxCode.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{goods});
        // With goodsid set on row 0, the discount row copies the goods code, the tax-class short
        // name and the merge code.
        newBill().set("num", dec("2"), 0).set("goodsid", goods.getPkValue(), 0).selectEntryRows(ENTRY, 0).itemClick("adddiscountrow");
        assertEquals("G01", driver.get("goodscode", 1));
        assertEquals("茶", driver.get("goodssimplename", 1));
        assertEquals("1030203000000000000", driver.get("spbm", 1));
    }
}
