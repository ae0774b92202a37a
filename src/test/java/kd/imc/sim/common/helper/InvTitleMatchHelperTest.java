/*
 * Tests how buyer fields on imported bills are completed from stored invoice titles or customers,
 * under the invoice title setting of org 100. Bills are plain maps grouped under keys, and
 * matchInvTitle changes them in place. setting(force) turns title mapping on and chooses whether a
 * buyer with no mapping is refused. setAsstactInfo fills a blank buyer name on BillVo objects from
 * the customer they reference.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;

public class InvTitleMatchHelperTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /**
     * values alternates field name and value and is saved immediately, so the returned object
     * already has its primary key.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * property "0" is used here for company buyers and "1" for individuals; a null or empty taxNo
     * lets the helper fill the number.
     */
    private static Map<String, Object> bill(String property, String name, String taxNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("buyerproperty", property);
        map.put("buyername", name);
        map.put("buyertaxno", taxNo);
        return map;
    }

    private static void setting(boolean force) {
        // titmappbillimport turns on mapping for imported bills; forcemapping decides whether a
        // buyer with no title makes the whole call throw.
        save("bdm_invtitle_setting", "org", 100L, "titmappbillimport", true, "forcemapping", force);
    }

    @Test
    public void billMapsMatchCompanyAndPersonTitles() {
        setting(true);
        // Company title whose one item row is marked default; that row's address, bank and phone
        // are what the company bill should receive.
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_invice_title_strate");
        company.set("name", "甲公司");
        company.set("taxno", "91110000MA00000001");
        company.set("buyertype", "1");
        DynamicObject row = company.getDynamicObjectCollection("items").addNew();
        row.set("addr", "北京路1号 010-1");
        row.set("bank", "工行 001");
        row.set("phone", "13800000000");
        row.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{company});
        // Person title identified by idcode rather than a tax number, with buyertype "2".
        save("bdm_invice_title_strate", "name", "张三", "idcode", "110101199001011234", "buyertype", "2");

        Map<String, Object> companyBill = bill("0", "甲公司", "91110000MA00000001");
        Map<String, Object> personBill = bill("1", "张三", "");
        Map<String, List<Map<String, Object>>> bills = new LinkedHashMap<>();
        // LinkedHashMap keeps the empty group ahead of g1, so the helper must pass over a group
        // with no bills and still process the next one.
        bills.put("empty", new ArrayList<>());
        bills.put("g1", Arrays.asList(companyBill, personBill));
        InvTitleMatchHelper.matchInvTitle(bills, 100L);

        assertEquals("北京路1号 010-1", companyBill.get("buyeraddr"));
        assertEquals("工行 001", companyBill.get("buyerbank"));
        assertEquals("13800000000", companyBill.get("buyerphone"));
        // For an individual, the title's idcode is written into buyertaxno.
        assertEquals("110101199001011234", personBill.get("buyertaxno"));
    }

    @Test
    public void completionGoesPastEmptyGroup() {
        // Only completion is switched on here, without import mapping.
        save("bdm_invtitle_setting", "org", 100L, "iscomplete", true);
        save("bdm_invice_title_strate", "name", "甲公司", "taxno", "91110000MA00000001", "buyertype", "1");
        // Blank buyer name with a tax number matching the stored title; completion should fill the
        // name even though an empty group comes first.
        Map<String, Object> companyBill = bill("0", "", "91110000MA00000001");
        Map<String, List<Map<String, Object>>> bills = new LinkedHashMap<>();
        bills.put("empty", new ArrayList<>());
        bills.put("g1", Collections.singletonList(companyBill));
        InvTitleMatchHelper.matchInvTitle(bills, 100L);
        assertEquals("甲公司", companyBill.get("buyername"));
    }

    @Test
    public void unknownBuyerGetsCustomerIdOrIsRefusedWhenForced() {
        setting(false);
        // No title exists for this buyer, but an enabled customer of type "4" with the same name
        // carries an idno. Without forcing, that idno fills the null buyertaxno.
        save("bd_customer", "name", "李四", "type", "4", "enable", "1", "idno", "110101198001015678");
        Map<String, Object> person = bill("1", "李四", null);
        InvTitleMatchHelper.matchInvTitle(Collections.singletonMap("g", Collections.singletonList(person)), 100L);
        assertEquals("110101198001015678", person.get("buyertaxno"));

        // Resetting removes the customer and the first setting, so only the forcing setting
        // remains.
        Driver.resetStore();
        setting(true);
        try {
            // Nothing maps the unknown company buyer, and forcemapping is on, so MsgException is
            // thrown with the import refusal message.
            InvTitleMatchHelper.matchInvTitle(Collections.singletonMap("g",
                Collections.singletonList(bill("0", "无名公司", "91000000000000000X"))), 100L);
            fail();
        } catch (MsgException e) {
            assertEquals("未找到可映射的开票抬头，请查证后再导入开票申请单", e.getMessage());
        }
    }

    @Test
    public void blankBuyerNameFilledFromCustomerCode() {
        // An enabled customer coded C001; both bills reference it through asstact type
        // "bd_customer".
        save("bd_customer", "number", "C001", "name", "乙公司", "enable", "1");
        BillVo blank = new BillVo();
        blank.setOrgId(100L);
        blank.setAsstactType("bd_customer");
        blank.setAsstact("C001");
        BillVo named = new BillVo();
        named.setOrgId(100L);
        named.setAsstactType("bd_customer");
        named.setAsstact("C001");
        named.setBuyerName("丙公司");
        // With the flag true, only the bill with a blank buyer name takes the customer's name; a
        // name already set is kept.
        InvTitleMatchHelper.setAsstactInfo(Arrays.asList(blank, named), true);
        assertEquals("乙公司", blank.getBuyerName());
        assertEquals("丙公司", named.getBuyerName());
    }
}
