/*
 * Tests VehicleImportHelper's row checks for importing vehicle invoices. issuedCheck and
 * commonCheck each take an ImportBillData row, log errors under the row index in a shared
 * ImportLogger and return whether the row passed. Setup stores seller S1 with device JQ1, a
 * tax-class code and one existing vehicle invoice (144031900111 / 00000009). It then builds the
 * VehicleInvoiceCheckDTO that both checks receive. A passing row is rewritten in place with
 * normalised type, version, rate, flag and date values.
 */
package kd.imc.sim.formplugin.issuing.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;

public class VehicleImportHelperTest {

    /**
     * Shared by every check in a test. getLogs().get(index) gives the messages for the index
     * passed to check, so each row needs its own index.
     */
    private final ImportLogger logger = new ImportLogger();
    private VehicleInvoiceCheckDTO total;

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
        DynamicObject seller = save(BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo"), "number", "S1");
        save(BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment"), "equipmentno", "JQ1", "equipmenttype", "2",
                "epinfo", seller);
        save(BusinessDataServiceHelper.newDynamicObject("bdm_taxclasscode"), "mergecode", "1090305000000000000");
        save(BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles"), "invoicecode", "144031900111", "invoiceno", "00000009");
        // Built only after the seller and device are saved, from
        // VehicleImportHelper.getJspSet("S1", null).
        total = new VehicleInvoiceCheckDTO(VehicleInvoiceCheckDTO.From.IMPORT, VehicleImportHelper.getJspSet("S1", null));
    }

    /**
     * Sets alternating name and value pairs, then saves. Each name must be a String or the cast
     * throws ClassCastException.
     */
    private static DynamicObject save(DynamicObject object, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Builds a row that passes every check: a 12-character code, device JQ1 and the stored
     * tax-class code. Its amount is 100000 with tax 13000 at 13%, adding up to 113000. Tests
     * override single fields to make it fail.
     */
    private static JSONObject row(String invoiceCode, String invoiceNo) {
        JSONObject row = new JSONObject();
        String[] keyValues = {"invoicecode", invoiceCode, "invoiceno", invoiceNo, "issuetime", "2024-03-01",
                "issuetype", "0", "invoicetype", "机动车发票", "version", "新版", "buyername", "张三",
                "buyertaxno", "91440300MA5F00001A", "jqbh", "JQ1", "vehicletype", "轿车", "brandmodel", "X1",
                "producingarea", "上海", "certificatenum", "C1", "enginenum", "E1", "vehicleidcode", "VIN1",
                "drawer", "李四", "producingname", "某厂", "goodscode", "1090305000000000000",
                "invoiceamount", "100000", "totaltax", "13000", "totalamount", "113000", "taxrate", "13%",
                "taxpremark", "不使用"};
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * issuedCheck runs first and its result is kept in a local. commonCheck therefore always runs
     * as well, and both can log against the same row before their results are ANDed.
     */
    private boolean check(JSONObject row, int index) {
        ImportBillData data = new ImportBillData(row, index);
        AsyncCheckDTO checkDto = new AsyncCheckDTO();
        boolean issued = VehicleImportHelper.issuedCheck(logger, data, checkDto, total);
        return VehicleImportHelper.commonCheck(logger, data, checkDto, total) && issued;
    }

    /**
     * A good row passes with no log and is normalised: invoicetype becomes 005, version 1, taxrate
     * 13% becomes 0.13, taxpremark 0, and issuetime a Date. Code 12AB gets the bad-format message.
     * Number 00000009 is refused because it is already stored under that code.
     */
    @Test
    public void checksGoodBadCodeAndDuplicateRows() {
        JSONObject good = row("144031900111", "00000001");
        assertTrue(check(good, 1));
        assertNull(logger.getLogs().get(1));
        assertEquals("005", good.get("invoicetype"));
        assertEquals("1", good.get("version"));
        assertEquals("0.13", good.get("taxrate"));
        assertEquals("0", good.get("taxpremark"));
        assertTrue(good.get("issuetime") instanceof Date);

        assertFalse(check(row("12AB", "00000002"), 2));
        assertEquals("[发票代码格式有误]", logger.getLogs().get(2).toString());
        assertFalse(check(row("144031900111", "00000009"), 3));
        assertEquals("[该发票代码144031900111号码00000009在系统中已经存在]", logger.getLogs().get(3).toString());
    }

    /**
     * A 0% row with zero tax, where totalamount equals the amount, taxpremark 使用 and zzstsgl set,
     * passes. Its taxpremark is turned into 1.
     */
    @Test
    public void zeroRateRowWithPreferencePasses() {
        JSONObject row = row("144031900111", "00000005");
        row.put("taxrate", "0%");
        row.put("totaltax", "0");
        row.put("totalamount", "100000");
        row.put("taxpremark", "使用");
        row.put("zzstsgl", "免税");
        assertTrue(check(row, 6));
        assertEquals("1", row.get("taxpremark"));
    }

    /**
     * Device JQ9 is not the seller's device. Also, 100000 × 0.13 = 13000 differs from the imported
     * 13000.07 by 0.07, which is above the 0.06 limit. Both messages are logged in that order. A
     * row of type 增值税普通发票 with rate 7% logs the invalid-type and bad-rate messages.
     */
    @Test
    public void businessRulesRefuseBadRows() {
        JSONObject row = row("144031900111", "00000003");
        row.put("jqbh", "JQ9");
        row.put("totaltax", "13000.07");
        row.put("totalamount", "113000.07");
        assertFalse(check(row, 4));
        assertEquals("[仅支持该组织维护的金税盘开具的机动车销售统一发票。, 金额乘以税率所得税额与导入税额误差大于0.06;]",
                logger.getLogs().get(4).toString());

        JSONObject other = row("144031900111", "00000004");
        other.put("invoicetype", "增值税普通发票");
        other.put("taxrate", "7%");
        assertFalse(check(other, 5));
        assertEquals("[发票种类不合法, 传入税率有误]", logger.getLogs().get(5).toString());
    }
}
