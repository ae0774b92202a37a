/*
 * Tests HistoryInvoiceDataImportService.saveHistoryImportTaskData, which saves one
 * sim_his_inv_data_import task per seller, with entry rows built from the invoice types and date
 * ranges. Sellers are passed as collection rows whose fbasedataId holds a saved
 * bdm_enterprise_baseinfo. After each call the test loads every task to check what was stored,
 * including that refused calls store nothing.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;

public class HistoryInvoiceDataImportServiceTest {

    /**
     * Two date ranges, each a start and an end joined by a comma. Each entry row stores one range
     * whole as its detailinvoicedate string.
     */
    private static final List<String> RANGES = Arrays.asList("2024-01-01,2024-01-31", "2024-02-01,2024-02-29");

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /**
     * Saves one seller per tax number and wraps each in a new collection row under fbasedataId.
     * With no arguments the collection is empty.
     */
    private static DynamicObjectCollection sellers(String... taxNos) {
        DynamicObjectCollection epInfos = new DynamicObjectCollection();
        for (String taxNo : taxNos) {
            DynamicObject seller = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
            seller.set("number", taxNo);
            SaveServiceHelper.save(new DynamicObject[]{seller});
            epInfos.addNew().set("fbasedataId", seller);
        }
        return epInfos;
    }

    /**
     * Loads every stored task, selecting billno with no filters. The tests take tasks[0] as the
     * first seller saved.
     */
    private static DynamicObject[] tasks() {
        return BusinessDataServiceHelper.load("sim_his_inv_data_import", "billno", new QFilter[0]);
    }

    /**
     * The type list ",08,10" has an empty leading item, which yields no row. Two types times two
     * ranges give task S1 four rows, ordered by range and then by type. Row 1 is type 10 with the
     * first range and row 2 is type 08 with the second. The task also has org 100, a billno of FP
     * plus eight digits, and billstatus C.
     */
    @Test
    public void savesOneTaskPerSeller() {
        HistoryInvoiceDataImportService.saveHistoryImportTaskData(sellers("S1", "S2"), "1", ",08,10", "1", "acc", RANGES);

        DynamicObject[] tasks = tasks();
        assertEquals(2, tasks.length);
        assertEquals("S2", tasks[1].getString("epinfo.number"));
        DynamicObject task = tasks[0];
        assertEquals("S1", task.getString("epinfo.number"));
        assertEquals(100L, task.getDynamicObject("org").getPkValue());
        assertTrue(task.getString("billno").matches("FP\\d{8}"));
        assertEquals("C", task.getString("billstatus"));
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        assertEquals(4, rows.size());
        assertEquals("10" + RANGES.get(0), rows.get(1).getString("detailinvoicetype") + rows.get(1).getString("detailinvoicedate"));
        assertEquals("08" + RANGES.get(1), rows.get(2).getString("detailinvoicetype") + rows.get(2).getString("detailinvoicedate"));
    }

    /**
     * With data type 2 the type list is not split, so there is one row per range and both rows
     * hold "08,10".
     */
    @Test
    public void otherDataTypeKeepsTypesOnOneRowPerRange() {
        HistoryInvoiceDataImportService.saveHistoryImportTaskData(sellers("S1"), "2", "08,10", "1", "acc", RANGES);
        DynamicObjectCollection rows = tasks()[0].getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("08,10", rows.get(1).getString("detailinvoicetype"));
    }

    /**
     * An empty seller collection, and a type list ",," that holds no types, are each refused with
     * KDBizException. No task is left stored afterwards.
     */
    @Test
    public void noSellerOrNoTypeRefusedAndNothingSaved() {
        assertRefused(new DynamicObjectCollection(), "08");
        assertRefused(sellers("S1", "S2"), ",,");
        assertEquals(0, tasks().length);
    }

    /**
     * Uses data type 1 and the shared ranges, and expects the call to throw. The AssertionError
     * from fail() is not caught here.
     */
    private static void assertRefused(DynamicObjectCollection sellers, String invoiceType) {
        try {
            HistoryInvoiceDataImportService.saveHistoryImportTaskData(sellers, "1", invoiceType, "1", "acc", RANGES);
            fail();
        } catch (KDBizException expected) {
            // refused
        }
    }
}
