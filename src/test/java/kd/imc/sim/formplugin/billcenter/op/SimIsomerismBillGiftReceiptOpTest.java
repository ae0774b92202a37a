/*
 * Tests the gift-receipt operations on sim_isomerism_bill_data. giftreceipt_create validates a
 * bill and merges its item rows into one. giftreceipt_disable clears the bill's gift fields,
 * restores its unpushed values and unlinks the sim_gift_receipt record that points at it. Bills
 * come from BillCenterData.bill, and the tests edit its first item row and first payment row.
 * BillCenterData.frontSystem runs in setup, before any bill is built.
 */
package kd.imc.sim.formplugin.billcenter.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.sim.formplugin.billcenter.BillCenterData;

public class SimIsomerismBillGiftReceiptOpTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
        BillCenterData.frontSystem();
    }

    /**
     * Runs giftreceipt_create and returns an empty string on success. Otherwise it returns the
     * text of the first error info of the first validate error, so tests can check the message
     * with contains.
     */
    private static String create(DynamicObject bill) {
        OperationResult result = Driver.runOperation("giftreceipt_create", "sim_isomerism_bill_data", bill);
        return result.isSuccess() ? "" : result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).toString();
    }

    /**
     * Adds an invoicable row at rate 0.06 whose product_amount, avg_amount and unpushamount all
     * equal amount.
     */
    private static DynamicObject addRow(DynamicObject bill, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").addNew();
        row.set("product_name", "Room");
        row.set("tax_code", "3070401000000000000");
        row.set("tax_rate", new BigDecimal("0.06"));
        row.set("invoicable_switch", "1");
        for (String field : new String[]{"product_amount", "avg_amount", "unpushamount"}) {
            row.set(field, new BigDecimal(amount));
        }
        return row;
    }

    /**
     * Builds bill billNo from BillCenterData.bill(billNo, "100") and adds a second row of amount.
     * It sets total_amount and the first payment's pay_amount to total, so header and payment
     * agree; for example 100 + 30 = 130.
     */
    private static DynamicObject billWithSecondRow(String billNo, String amount, String total) {
        DynamicObject bill = BillCenterData.bill(billNo, "100");
        addRow(bill, amount);
        bill.set("total_amount", new BigDecimal(total));
        bill.getDynamicObjectCollection("sim_isomerism_pay_data").get(0).set("pay_amount", new BigDecimal(total));
        return bill;
    }

    /**
     * Rows of 100 and 30 pass and are merged into row 0, which ends with unpushamount 130 and
     * unpushnum 1. A second bill with rows 100 and -150 (total -50) is refused with a message
     * containing 负数.
     */
    @Test
    public void createChecksBillAndMergesGoodsGroups() {
        DynamicObject bill = billWithSecondRow("B1", "30", "130");
        assertEquals("", create(bill));
        DynamicObject merged = bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        assertEquals(0, new BigDecimal("130").compareTo(merged.getBigDecimal("unpushamount")));
        assertEquals(0, BigDecimal.ONE.compareTo(merged.getBigDecimal("unpushnum")));
        assertTrue(create(billWithSecondRow("B2", "-150", "-50")).contains("负数"));
    }

    /**
     * Runs three refusals on one bill, undoing each cause before the next. An existing giftbillno
     * G1 is named in the error. A payment row with is_invoiced 0 triggers the payment-total
     * message. Setting unpushtax to 1 triggers the message about the pushable tax.
     */
    @Test
    public void createRefusesGiftNumberUnpaidAndUnequalValues() {
        DynamicObject bill = BillCenterData.bill("B1", "100");
        bill.set("giftbillno", "G1");
        assertTrue(create(bill).contains("G1"));
        bill.set("giftbillno", "");
        bill.getDynamicObjectCollection("sim_isomerism_pay_data").get(0).set("is_invoiced", "0");
        assertTrue(create(bill).contains("支付明细汇总金额"));
        bill.getDynamicObjectCollection("sim_isomerism_pay_data").get(0).set("is_invoiced", "1");
        bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0).set("unpushtax", BigDecimal.ONE);
        assertTrue(create(bill).contains("可下推税额"));
    }

    /**
     * Starts from a pushed bill with gift number G1 and a saved receipt in state 1 that points at
     * it. Disable must leave giftbillno and giftstatus empty and set pushstatus and rowpushstatus
     * to -1. It must restore unpushamount to 100 with unpushnum 1, and clear the receipt's link
     * (id 0, empty bill number) with receiptstate 3.
     */
    @Test
    public void disableResetsBillAndReceipt() {
        DynamicObject bill = BillCenterData.bill("B1", "100");
        bill.set("giftbillno", "G1");
        bill.set("giftstatus", "1");
        bill.set("pushstatus", "1");
        DynamicObject row = bill.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        row.set("rowpushstatus", "1");
        row.set("unpushamount", BigDecimal.ZERO);
        row.set("product_quantity", BigDecimal.ONE);
        DynamicObject receipt = BillCenterData.save("sim_gift_receipt", "billcenterid", bill.getPkValue(), "billcenterbillno", "B1", "receiptstate", "1");
        assertTrue(Driver.runOperation("giftreceipt_disable", "sim_isomerism_bill_data", bill).isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        assertEquals("|-1", saved.getString("giftbillno") + saved.getString("giftstatus") + "|" + saved.getString("pushstatus"));
        row = saved.getDynamicObjectCollection("sim_isomerism_item_data").get(0);
        assertEquals("-1 100 1", row.getString("rowpushstatus") + " " + row.getBigDecimal("unpushamount").stripTrailingZeros().toPlainString()
                + " " + row.getBigDecimal("unpushnum").stripTrailingZeros().toPlainString());
        receipt = BusinessDataServiceHelper.loadSingle(receipt.getPkValue(), "sim_gift_receipt");
        assertEquals("0||3", receipt.getLong("billcenterid") + "|" + receipt.getString("billcenterbillno") + "|" + receipt.getString("receiptstate"));
    }
}
