/*
 * Tests MatchBillRedHelper.matchBillRed, which turns a matched sim_match_bill into a red document.
 * In these tests type 10 gives a sim_red_confirm_bill that is returned, 004 gives a saved
 * sim_red_info, and 007 gives a red sim_vatinvoice added to the caller's list. Each case also
 * leaves a sim_match_inv_relation row from the bill to what was made. Bills and blue invoices come
 * from MatchData, and matched links them by hand instead of running the matcher.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;

public class MatchBillRedHelperTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /** A bill of the type whose one line was matched to 5 of the invoice's first line (100 for 10). */
    private static DynamicObject matched(String type, String no) {
        // The blue invoice line is 10 at 10 (amount 100). The bill line is 5 at 10, which
        // MatchData negates to -5 and -50.
        DynamicObject invoice = MatchData.invoice(no, type, new Object[]{"钢材", 10, 10});
        DynamicObject bill = MatchData.matchBill(type, new Object[]{"钢材", 5, 10});
        DynamicObject invoiceItem = invoice.getDynamicObjectCollection("items").get(0);
        // This sub-entry under the bill's first line is the match link. It names the invoice and
        // its first item, and a share of 5 units for 50 plus 6.5 tax (50 × 0.13). It carries unit
        // price 10 (11.3 with tax) and pushstatus -1.
        DynamicObject sub = bill.getDynamicObjectCollection("sim_original_bill_item").get(0).getDynamicObjectCollection("subentryentity").addNew();
        Object[] kv = {"oriinvoiceid", invoice.getLong("id"), "oriinvoicecode", "C1", "oriinvoiceno", no, "oriitemid", invoiceItem.getLong("id"),
                "oriitemseq", 1, "oriitemamount", 50, "oriitemtax", 6.5, "oriitemnum", 5, "oriitemunitprice", 10,
                "oriitemtaxunitprice", 11.3, "pushstatus", "-1"};
        for (int i = 0; i < kv.length; i += 2) {
            sub.set((String) kv[i], kv[i + 1]);
        }
        // matchtarget 0 here; the second test switches it to 3 to reach the other path.
        bill.set("matchtarget", "0");
        return bill;
    }

    /**
     * Type 10 gives one confirm for N1 with amount -50 and line num -5. The bill's pushdownstatus
     * becomes 2, and the relation's tbillid is the confirm id. Type 004 returns no confirm; it
     * saves a sim_red_info instead, with a serial starting J1 and amount -50, and the relation's
     * ttable names that entity.
     */
    @Test
    public void matchedBillGivesARedDocumentPerInvoiceType() {
        List<DynamicObject> redInvoices = new ArrayList<>();
        DynamicObject allE = matched("10", "N1");
        Set<DynamicObject> confirms = new MatchBillRedHelper().matchBillRed(allE, redInvoices, "acc", null);
        assertEquals(1, confirms.size());
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle(confirms.iterator().next().getPkValue(), "sim_red_confirm_bill");
        assertEquals("N1", confirm.getString("originalinvoiceno"));
        assertEquals(0, new BigDecimal("-50").compareTo(confirm.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("-5").compareTo(confirm.getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(allE.getPkValue(), "sim_match_bill").getString("pushdownstatus"));
        assertEquals(confirm.getLong("id"), BusinessDataServiceHelper.load("sim_match_inv_relation", "tbillid",
                new QFilter("sbillid", "=", allE.getLong("id")).toArray())[0].getLong("tbillid"));

        DynamicObject special = matched("004", "N2");
        assertTrue(new MatchBillRedHelper().matchBillRed(special, redInvoices, "acc", null).isEmpty());
        // Only one sim_red_info exists at this point, so index 0 of the unfiltered load is the one
        // just made.
        DynamicObject info = BusinessDataServiceHelper.load("sim_red_info", "infoserialno,originalinvoiceno,invoiceamount", null)[0];
        assertEquals("N2", info.getString("originalinvoiceno"));
        assertTrue(info.getString("infoserialno").startsWith("J1"));
        assertEquals(0, new BigDecimal("-50").compareTo(info.getBigDecimal("invoiceamount")));
        assertEquals("sim_red_info", BusinessDataServiceHelper.load("sim_match_inv_relation", "ttable",
                new QFilter("sbillid", "=", special.getLong("id")).toArray())[0].getString("ttable"));

        // redInvoices is the list used from the start. Types 10 and 004 added nothing to it, so
        // its single element is the 007 red invoice, with total -56.5 (-50 plus -6.5 tax).
        new MatchBillRedHelper().matchBillRed(matched("007", "N3"), redInvoices, "acc", null);
        assertEquals(1, redInvoices.size());
        DynamicObject red = BusinessDataServiceHelper.loadSingle(redInvoices.get(0).getPkValue(), "sim_vatinvoice");
        assertEquals("1", red.getString("issuetype"));
        assertEquals("N3", red.getString("originalinvoiceno"));
        assertEquals(0, new BigDecimal("-56.5").compareTo(red.getBigDecimal("totalamount")));
    }

    /**
     * With matchtarget 3 and redreason 4, the confirm covers the whole blue amount, -100 rather
     * than the matched -50, and its line num is 0. redreason is stored as 04 and the relation
     * keeps matchtarget 3. The in-memory sub-entry's pushstatus turns to 1.
     */
    @Test
    public void billLinkedByHandToABlueInvoiceGetsARedConfirmForAllThatIsLeft() {
        DynamicObject bill = matched("10", "N1");
        bill.set("matchtarget", "3");
        bill.set("redreason", "4");
        DynamicObject confirm = new MatchBillRedHelper().matchBillRed(bill, new ArrayList<>(), "acc", null).iterator().next();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(confirm.getPkValue(), "sim_red_confirm_bill");
        assertEquals("04", saved.getString("redreason"));
        assertEquals(0, new BigDecimal("-100").compareTo(saved.getBigDecimal("invoiceamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
        assertEquals("3", BusinessDataServiceHelper.load("sim_match_inv_relation", "matchtarget", null)[0].getString("matchtarget"));
        assertEquals("1", bill.getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("pushstatus"));
    }
}
