/*
 * Tests MinusBillMatchHelper, which matches negative match-bill lines to blue invoice lines and
 * writes the result back. The path runs createMinusBillByMatchBill, which turns a bill and a rule
 * config into a MinusBillDTO, then setConfig and match. updateMatchBill then fills each bill
 * line's sub-entries and collects the hit invoice ids, and updateInvoiceOccupyStatus marks those
 * invoices. The last test covers createMatchBillByOriginalBill and saveCreateMatchBills, which
 * turn a sim_original_bill into a saved match bill with a relation row.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

public class MinusBillMatchHelperTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }


    @Test
    public void billLinesMatchTheInvoiceHitMostAndOccupyIt() {
        // N1 holds both goods at the bill's unit prices, N2 holds only steel, and N3 has steel at
        // 30 against the bill's 10. So N1 is the one invoice that can take both bill lines.
        DynamicObject a = MatchData.invoice("N1", "10", new Object[]{"钢材", 10, 10}, new Object[]{"水泥", 5, 20});
        MatchData.invoice("N2", "10", new Object[]{"钢材", 10, 10});
        MatchData.invoice("N3", "10", new Object[]{"钢材", 10, 30});
        DynamicObject bill = MatchData.matchBill("10", new Object[]{"钢材", 5, 10}, new Object[]{"水泥", 2, 20});
        MinusBillMatchHelper helper = new MinusBillMatchHelper();
        DynamicObject rule = MatchData.blueRule();
        MinusBillDTO dto = helper.createMinusBillByMatchBill(AutoBillMatchTask.buildMatchConfigByDynamicObject(rule), bill);
        dto.setConfig(AutoBillMatchTask.buildMatchConfigByDynamicObject(rule));
        helper.match(dto);
        // updateMatchBill fills ids with the matched invoice ids, and they are then passed to
        // updateInvoiceOccupyStatus, so the two calls must run in this order.
        Set<Long> ids = new HashSet<>();
        helper.updateMatchBill(dto, bill, ids);
        helper.updateInvoiceOccupyStatus(ids, "1", "sim_vatinvoice");

        // Only N1 is hit. Steel 5 at 10 links to N1's first line for amount 50 and num 5, and
        // cement also links to N1. The bill gets status 1, amount -90, tax -11.7, one invoice, and
        // the rule's id as matchrule.
        assertEquals(Collections.singleton(a.getLong("id")), ids);
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObject sub = items.get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(a.getDynamicObjectCollection("items").get(0).getLong("id"), sub.getLong("oriitemid"));
        assertEquals(0, new BigDecimal("50").compareTo(sub.getBigDecimal("oriitemamount")));
        assertEquals(0, new BigDecimal("5").compareTo(sub.getBigDecimal("oriitemnum")));
        assertEquals("N1", items.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("oriinvoiceno"));
        assertEquals("1", bill.getString("matchstatus"));
        assertEquals(0, new BigDecimal("-90").compareTo(bill.getBigDecimal("matchamount")));
        assertEquals(0, new BigDecimal("-11.7").compareTo(bill.getBigDecimal("matchtax")));
        assertEquals(1, bill.getInt("matchinvoicenum"));
        assertEquals(rule.getLong("id"), bill.getLong("matchrule"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "sim_vatinvoice").getString("occupystatus"));
    }

    @Test
    public void oldMatcherTakesTheFirstInvoiceWithTheGoodsNamePrefix() {
        // Stores an imc_config row for sim_minusbill with oldMatch 1 and nameSize 2 as a JSON
        // string. With it, the line 钢材（螺纹） matches N2 (钢材), not N1 (水泥), even though N1 was saved
        // first.
        MatchData.save("imc_config", "configtype", "sim_minusbill", "configkey", "param", "configvalue", "{\"oldMatch\":\"1\",\"nameSize\":\"2\"}");
        MatchData.invoice("N1", "10", new Object[]{"水泥", 10, 10});
        DynamicObject steel = MatchData.invoice("N2", "10", new Object[]{"钢材", 10, 10});
        DynamicObject bill = MatchData.matchBill("10", new Object[]{"钢材（螺纹）", 5, 10});
        MinusBillMatchHelper helper = new MinusBillMatchHelper();
        DynamicObject rule = MatchData.blueRule();
        MinusBillDTO dto = helper.createMinusBillByMatchBill(AutoBillMatchTask.buildMatchConfigByDynamicObject(rule), bill);
        dto.setConfig(AutoBillMatchTask.buildMatchConfigByDynamicObject(rule));
        helper.match(dto);

        // getMatchInvoiceItems holds one key per matched invoice item: the invoice id and item id
        // joined by ●◆■.
        assertEquals("1", dto.getItems().get(0).getMatchStatus());
        assertEquals(steel.getLong("id"), (long) dto.getItems().get(0).getInvoiceList().get(0).getInvoiceid());
        assertEquals(Collections.singleton(steel.getLong("id") + "●◆■" + steel.getDynamicObjectCollection("items").get(0).getLong("id")),
                dto.getMatchInvoiceItems());
    }

    @Test
    public void originalBillBecomesASavedMatchBillWithItsRelation() {
        // The original has two bill numbers joined by a comma and negative totals -90, -11.7 and
        // -101.7. Its one line is named *建材*钢材.
        DynamicObject original = MatchData.save("sim_original_bill", "billno", "OB1,OB2", "orgid", 100L, "invoiceamount", -90,
                "totaltax", -11.7, "totalamount", -101.7, "hsbz", "1", "invoiceremark", "退货");
        original.getDynamicObjectCollection("sim_original_bill_item").addNew().set("goodsname", "*建材*钢材");
        DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(original, "B01");
        MatchBillRequest request = new MatchBillRequest();
        // The relation runs from the original's id and OB1 to the match bill's id in
        // sim_match_bill.
        request.setRelations(Collections.singletonList(new BillRelationDTO(original.getLong("id"), "OB1", 0L,
                matchBill.getLong("id"), null, 0L, null, null, null, null, "sim_match_bill")));
        request.setNoMatchOriginalBills(Collections.singletonList(original));
        new MinusBillMatchHelper().saveCreateMatchBills(Collections.singletonList(matchBill), request,
                Collections.singletonMap(matchBill.getLong("id"), "1"));

        // The saved match bill is numbered OB1, the first of the original's numbers. It carries
        // batch B01, applyamount -90 and line status -1, and one sim_matchbill_relation row names
        // OB1. The original, checked in memory, gets matchstatus 1 and confirmamount -101.7, its
        // totalamount.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_match_bill");
        assertEquals("OB1", saved.getString("billno"));
        assertEquals("B01", saved.getString("matchbatch"));
        assertEquals(0, new BigDecimal("-90").compareTo(saved.getBigDecimal("applyamount")));
        assertEquals("-1", saved.getDynamicObjectCollection("sim_original_bill_item").get(0).getString("itemmatchstatus"));
        assertEquals("OB1", BusinessDataServiceHelper.load("sim_matchbill_relation", "tbillno", null)[0].getString("tbillno"));
        assertEquals("1", original.getString("matchstatus"));
        assertEquals(0, new BigDecimal("-101.7").compareTo(original.getBigDecimal("confirmamount")));
    }
}
