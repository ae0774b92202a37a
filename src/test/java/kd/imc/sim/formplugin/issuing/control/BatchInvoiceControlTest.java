/*
 * Tests BatchInvoiceControl. checkSelectData validates selected sim_vatinvoice records and returns
 * the invoice type to issue with. doBatchInvoice and doBatchVehicleInvoice write the chosen device
 * onto each record, set status 4 and post the order numbers to a message queue. Each test saves
 * its own records and calls the static methods directly. It then reloads the records and reads the
 * queue to check the outcome.
 */
package kd.imc.sim.formplugin.issuing.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import mq.MessageQueue;

public class BatchInvoiceControlTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /**
     * Creates and saves a record of entity from alternating field and value strings. An odd-length
     * list throws ArrayIndexOutOfBoundsException on keyValues[i + 1].
     */
    private static DynamicObject saved(String entity, String... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set(keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Saves an invoice with billno "B" + orderNo and terminal T1, so a test can check that
     * submission clears the terminal.
     */
    private static DynamicObject invoice(String orderNo, String type, String status) {
        return saved("sim_vatinvoice", "orderno", orderNo, "billno", "B" + orderNo, "invoicetype", type,
                "issuestatus", status, "terminalno", "T1");
    }

    /**
     * Device JQ1 is saved first so it exists. Two 007 invoices in statuses 2 and 3 pass the check
     * with type 007. After submission each has jqbh JQ1, issuesource 2, an empty terminal and
     * status 4. One message holding both order numbers, in selection order, is on
     * imc.sim.sim_queue.
     */
    @Test
    public void batchSubmitWithDevice() {
        saved("bdm_tax_equipment", "equipmentno", "JQ1", "equipmenttype", "2");
        DynamicObject[] invoices = {invoice("O1", "007", "2"), invoice("O2", "007", "3")};
        assertEquals("007", BatchInvoiceControl.checkSelectData(invoices, true));

        BatchInvoiceControl.doBatchInvoice("JQ1", "", invoices);
        for (DynamicObject invoice : invoices) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            assertEquals("JQ1", stored.getString("jqbh"));
            assertEquals("2", stored.getString("issuesource"));
            assertEquals("", stored.getString("terminalno"));
            assertEquals("4", stored.getString("issuestatus"));
        }
        assertEquals(Collections.singletonList(Arrays.asList("O1", "O2")), MessageQueue.read("imc", "imc.sim.sim_queue"));
    }

    /**
     * An invoice in status 1 with a matching sim_async_issue_invoice record is refused with its
     * order number in the message. One in status 0 is refused with the 开具成功 message. O5, in status
     * 1 with no async record, passes, so status 1 alone does not block.
     */
    @Test
    public void issuingOrIssuedInvoiceRefused() {
        DynamicObject issuing = invoice("O3", "10", "1");
        saved("sim_async_issue_invoice", "orderno", "O3");
        assertRefused(issuing, "O3");
        assertRefused(invoice("O4", "007", "0"), "开具成功");
        assertEquals("10", BatchInvoiceControl.checkSelectData(new DynamicObject[]{invoice("O5", "10", "1")}, true));
    }

    /**
     * With types 007 and 10 selected together the check returns 10, not the first row's type.
     */
    @Test
    public void mixedSelectionGivesTheAllElectronicType() {
        DynamicObject[] invoices = {invoice("O6", "007", "2"), invoice("O7", "10", "2")};
        assertEquals("10", BatchInvoiceControl.checkSelectData(invoices, true));
    }

    /**
     * Passes only when checkSelectData throws a KDBizException whose message contains text. fail()
     * throws AssertionError, which this catch does not take, so a missing refusal fails the test.
     */
    private static void assertRefused(DynamicObject invoice, String text) {
        try {
            BatchInvoiceControl.checkSelectData(new DynamicObject[]{invoice}, true);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    /**
     * A vehicle record in status 3 with an error result is submitted on JQ2 with account acc. It
     * must store both values, move to status 4 and clear result and issuesource. A one-element
     * list holding V1 must appear on imc.sim.sim_vehicle_queue.
     */
    @Test
    public void vehicleSubmit() {
        DynamicObject vehicle = saved("sim_vatinvoice_vehicles", "orderno", "V1", "issuestatus", "3", "result", "err", "issuesource", "2");
        BatchInvoiceControl.doBatchVehicleInvoice("JQ2", "acc", new DynamicObject[]{vehicle});

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(vehicle.getPkValue(), "sim_vatinvoice_vehicles");
        assertEquals("JQ2", stored.getString("jqbh"));
        assertEquals("acc", stored.getString("account"));
        assertEquals("4", stored.getString("issuestatus"));
        assertEquals("", stored.getString("result") + stored.getString("issuesource"));
        assertEquals(Collections.singletonList(Collections.singletonList("V1")), MessageQueue.read("imc", "imc.sim.sim_vehicle_queue"));
    }
}
