/*
 * Checks the save operation on sim_isomerism_bill_data. On a first save, each item row's unpushed
 * amount, tax and quantity are filled from avg_amount, tax_amount and product_num, and the bill
 * and row push statuses are set. A later save keeps values that were already changed. Each test
 * builds the bill in memory and runs "save" through Driver. It then reloads the bill by primary
 * key, so the assertions read stored values rather than the object that was passed in.
 */
package kd.imc.sim.formplugin.billcenter.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;

public class IsomerismBillSaveOpTest {

    /**
     * Runs before each test so the tests share no stored bills and every operation runs under the
     * same login (1, 100).
     */
    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /**
     * Appends one item row. Amounts arrive as strings so BigDecimal keeps their exact scale. The
     * first test shows the switch deciding the row status: a switch of 1 gives status -1 and a
     * switch of 0 gives status 1.
     */
    private static void addRow(DynamicObject bill, String amount, String tax, String num, String switchValue) {
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").addNew();
        row.set("avg_amount", new BigDecimal(amount));
        row.set("tax_amount", new BigDecimal(tax));
        row.set("product_num", new BigDecimal(num));
        row.set("invoicable_switch", switchValue);
    }

    /**
     * Row 1 (100, 6, 2, switch 1) must come back with unpushed 100, 6 and 2 and status -1. Row 2
     * (switch 0) gets status 1, but its unpushed amount is still filled with 50. Values are
     * compared with compareTo, so a stored scale such as 100.00 still matches.
     */
    @Test
    public void newBillGetsUnpushedValuesAndStatus() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        bill.set("billno", "B001");
        addRow(bill, "100", "6", "2", "1");
        addRow(bill, "50", "3", "1", "0");
        assertTrue(Driver.runOperation("save", "sim_isomerism_bill_data", bill).isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        assertEquals("-1", saved.getString("pushstatus"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("sim_isomerism_item_data");
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("unpushamount")));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("unpushtax")));
        assertEquals(0, new BigDecimal("2").compareTo(rows.get(0).getBigDecimal("unpushnum")));
        assertEquals("-1", rows.get(0).getString("rowpushstatus"));
        assertEquals("1", rows.get(1).getString("rowpushstatus"));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("unpushamount")));
    }

    /**
     * After the first save the test marks the bill and its row as pushed (status 1, unpushed
     * amount zero) and saves again. The op must not refill the row from avg_amount, so the zero
     * and the status 1 both survive the reload.
     */
    @Test
    public void savedBillIsLeftAlone() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        addRow(bill, "100", "6", "2", "1");
        Driver.runOperation("save", "sim_isomerism_bill_data", bill);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        saved.set("pushstatus", "1");
        DynamicObject row = saved.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        row.set("unpushamount", BigDecimal.ZERO);
        row.set("rowpushstatus", "1");
        Driver.runOperation("save", "sim_isomerism_bill_data", saved);

        DynamicObject again = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        assertEquals("1", again.getString("pushstatus"));
        DynamicObject againRow = again.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(againRow.getBigDecimal("unpushamount")));
        assertEquals("1", againRow.getString("rowpushstatus"));
    }
}
