/*
 * Checks BillSplitHelper.splitBill on bills saved for org 100 with invoice type 026. bill turns
 * "amount,tax,quantity,rate" rows into bill rows and header totals. split wraps one bill in a
 * request with a single limit and a fixed bill-number mapping. assertSums checks that invoices and
 * relations add back up to the bill. Config records saved in some tests change how tax, deduction
 * and quantity digits come out.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

public class BillSplitHelperTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    /** 原单：每行为 不含税金额,税额,数量,税率 */
    static DynamicObject bill(String billNo, String rule, String... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", billNo);
        bill.set("orgid", 100L);
        bill.set("invoicetype", "026");
        bill.set("hsbz", "1");
        bill.set("splitrule", rule);
        // An empty remark, which the deduction test replaces.
        bill.set("invoiceremark", "");
        for (String row : rows) {
            // A row with fewer than four fields throws ArrayIndexOutOfBoundsException.
            String[] v = row.split(",");
            DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
            item.set("rowtype", "0");
            item.set("goodsname", "A");
            item.set("taxrate", v[3]);
            BigDecimal amount = new BigDecimal(v[0]);
            BigDecimal tax = new BigDecimal(v[1]);
            BigDecimal num = new BigDecimal(v[2]);
            item.set("amount", amount);
            item.set("tax", tax);
            item.set("taxamount", amount.add(tax));
            item.set("num", num);
            item.set("remainvalidamount", amount.add(tax));
            item.set("remainvalidtax", tax);
            item.set("remainvalidnum", num);
            // Header totals build up row by row: rows 150,19.5 and 100,13 give invoiceamount 250,
            // totaltax 32.5 and totalamount 282.5.
            bill.set("invoiceamount", bill.getBigDecimal("invoiceamount").add(amount));
            bill.set("totaltax", bill.getBigDecimal("totaltax").add(tax));
        }
        bill.set("totalamount", bill.getBigDecimal("invoiceamount").add(bill.getBigDecimal("totaltax")));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    static SplitResponseDTO split(DynamicObject bill, String limit, int num) {
        SplitRequestDTO request = new SplitRequestDTO();
        request.setBill(bill);
        // num is the invoice count used by the quantity split; the limit applies to invoice type
        // 026 only.
        request.setNum(num);
        LimitAmountsDTO limits = new LimitAmountsDTO();
        limits.getLimits().put("026", new BigDecimal(limit));
        request.setLimitAmounts(limits);
        // Every invoice takes INV1 as its number through this map.
        request.setBillNoMap(Collections.singletonMap(bill.getString("billno"), "INV1"));
        return BillSplitHelper.splitBill(request);
    }

    /** 发票的金额、税额、数量与关系的金额、税额合计都等于原单 */
    static void assertSums(DynamicObject bill, SplitResponseDTO response, String... amounts) {
        List<DynamicObject> invoices = response.getInvoices();
        assertEquals(amounts.length, invoices.size());
        // Sums of invoice amount, tax, row quantity, relation amount and relation tax, in that
        // order.
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (int i = 0; i < invoices.size(); i++) {
            // compareTo ignores scale, so 100 and 100.00 count as equal.
            assertEquals(0, new BigDecimal(amounts[i]).compareTo(invoices.get(i).getBigDecimal("invoiceamount")));
            assertEquals("INV1", invoices.get(i).getString("billno"));
            sums[0] = sums[0].add(invoices.get(i).getBigDecimal("invoiceamount"));
            sums[1] = sums[1].add(invoices.get(i).getBigDecimal("totaltax"));
            for (DynamicObject item : invoices.get(i).getDynamicObjectCollection("items")) {
                sums[2] = sums[2].add(item.getBigDecimal("num"));
            }
        }
        for (BillRelationDTO relation : response.getRelations()) {
            sums[3] = sums[3].add(relation.getAmount());
            sums[4] = sums[4].add(relation.getTax());
        }
        assertEquals(0, bill.getBigDecimal("invoiceamount").compareTo(sums[0]));
        assertEquals(0, bill.getBigDecimal("totaltax").compareTo(sums[1]));
        // Total quantity comes from getTotalBillNum on a request that holds the same bill.
        assertEquals(0, new SplitRequestDTO() {{ setBill(bill); }}.getTotalBillNum().compareTo(sums[2]));
        assertEquals(0, bill.getBigDecimal("invoiceamount").compareTo(sums[3]));
        assertEquals(0, bill.getBigDecimal("totaltax").compareTo(sums[4]));
    }

    @Test
    public void ruleSplitFillsInvoicesUpToTheLimit() {
        // Rows of 150 and 100 against a limit of 100 give 100, 100 and 50, with invoice 2 holding
        // parts of both rows.
        DynamicObject bill = bill("B1", null, "150,19.5,3,0.13", "100,13,7,0.13");
        SplitResponseDTO response = split(bill, "100", 1);
        assertSums(bill, response, "100", "100", "50");
        assertEquals(2, response.getInvoices().get(1).getDynamicObjectCollection("items").size());
        assertEquals("0", response.getInvoices().get(2).getString("issuetype"));

        // A bill below the limit stays on one invoice even with imc_split_by_amount.
        DynamicObject small = bill("B2", "imc_split_by_amount", "80,10.4,1,0.13");
        assertSums(small, split(small, "100", 1), "80");
    }

    @Test
    public void adjustTaxMovesEveryCentOfTheHeaderDifference() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bdm_hsamount_split");
        config.set("org", 100L);
        config.set("adjusttax", true);
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject bill = bill("B1", null, "100,13,1,0.13", "100,13,1,0.13");
        // Header tax is raised to 26.02 after saving, 0.02 above the rows' 13 + 13; with adjusttax
        // the single invoice carries all of it.
        bill.set("totaltax", new BigDecimal("26.02"));
        DynamicObject invoice = split(bill, "1000", 1).getInvoices().get(0);
        assertEquals(0, new BigDecimal("26.02").compareTo(invoice.getBigDecimal("totaltax")));
    }

    @Test
    public void deductionSplitSharesTheDeduction() {
        // Net 250 at rate 0.06, deduction 50 and limit 100 give three invoices.
        DynamicObject bill = bill("B1", "imc_deduction_split", "250,12,1,0.06");
        bill.set("deduction", new BigDecimal("50"));
        bill.set("invoiceremark", "差额征税：50.00。工程款");
        SplitResponseDTO response = split(bill, "100", 1);
        List<DynamicObject> invoices = response.getInvoices();
        assertEquals(3, invoices.size());
        // The deduction is shared by invoice amount: 50 × 100/250 = 20 for each full invoice and
        // 50 × 50/250 = 10 for the last; tax is (100 − 20) × 0.06 = 4.8, and 4.8 + 4.8 + 2.4 = 12.
        assertEquals(0, new BigDecimal("20").compareTo(invoices.get(0).getBigDecimal("deduction")));
        assertEquals(0, new BigDecimal("10").compareTo(invoices.get(2).getBigDecimal("deduction")));
        assertEquals(0, new BigDecimal("4.8").compareTo(invoices.get(0).getBigDecimal("totaltax")));
        // The remark's figure is rewritten to the invoice's own deduction.
        assertEquals("差额征税：20.00。工程款", invoices.get(0).getString("remark"));
        assertEquals(0, new BigDecimal("250").compareTo(invoices.stream().map(i -> i.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add)));
        assertEquals(0, new BigDecimal("12").compareTo(invoices.stream().map(i -> i.getBigDecimal("totaltax")).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    @Test
    public void quantitySplitMakesTheRequestedInvoices() {
        DynamicObject bill = bill("B1", "imc_split_by_invoice_quantity", "100,13,10,0.13");
        // Three invoices from 100 net: 33.33 + 33.34 + 33.33 = 100, with the middle one taking the
        // extra cent.
        SplitResponseDTO response = split(bill, "1000", 3);
        assertSums(bill, response, "33.33", "33.34", "33.33");
        // Quantity 10 leaves 4 on the last invoice, so the first two hold 6 between them.
        assertEquals(0, new BigDecimal("4").compareTo(response.getInvoices().get(2).getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
    }

    @Test
    public void ruleSplitKeepsTheConfiguredQuantityDigits() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bdm_hsamount_split");
        config.set("org", 100L);
        config.set("splitrule", "1");
        config.set("numberdigit", 2);
        config.set("numberdigitrule", "2");
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject bill = bill("B1", null, "300,39,1,0.13");
        // 300 net on quantity 1 at limit 100: each invoice gets 100 and a quantity kept to the two
        // configured digits, 0.33 + 0.33 + 0.34 = 1.
        SplitResponseDTO response = split(bill, "100", 1);
        assertSums(bill, response, "100", "100", "100");
        DynamicObject first = response.getInvoices().get(0).getDynamicObjectCollection("items").get(0);
        assertEquals(0, new BigDecimal("0.33").compareTo(first.getBigDecimal("num")));
        // Unit price is 100 / 0.33 = 303.03030303 to eight places.
        assertEquals(0, new BigDecimal("303.03030303").compareTo(first.getBigDecimal("unitprice")));
        assertEquals(0, new BigDecimal("0.34").compareTo(response.getInvoices().get(2).getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
    }
}
