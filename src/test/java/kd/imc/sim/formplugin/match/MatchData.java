/*
 * Builds and saves the records the matching tests share: blue invoices, match bills, red confirms
 * and two rule settings. Each document builder fills entry lines through lines, which also returns
 * the line total. It then sets header fields from that total and saves. set and both save
 * overloads take alternating field names and values.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the red-matching tests (seller S1, buyer B1, rate 0.13); lines are {goodsname, num, unitprice}. */
public class MatchData {

    /**
     * Rate used to compute every line's tax and each header's totaltax. Lines still store taxrate
     * as the string "0.13".
     */
    private static final BigDecimal RATE = new BigDecimal("0.13");

    /**
     * Sets the pairs in order, so a later duplicate field overwrites an earlier one. values[i]
     * must be a String or the cast throws ClassCastException.
     */
    private static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Public entry for a fresh entity. Calls whose first argument is a DynamicObject resolve to
     * the private overload below instead.
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bill of the entity with lines in entry; red lines are negative. Returns the total amount. */
    private static BigDecimal lines(DynamicObject bill, String entry, boolean red, Object[]... lines) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] line : lines) {
            // num and unit price go through toString, so Integer or decimal inputs both work. For
            // red, num is negated before the amount, so {"钢材", 5, 10} gives num -5 and amount -50.
            BigDecimal num = new BigDecimal(line[1].toString());
            num = red ? num.negate() : num;
            // amount = num × unitprice with no rounding. tax is amount × 0.13, for example -50
            // gives -6.50. The itemremainred fields start equal to amount, tax and num.
            BigDecimal amount = num.multiply(new BigDecimal(line[2].toString()));
            set(bill.getDynamicObjectCollection(entry).addNew(), "goodsname", line[0], "goodscode", "1010101", "taxrate", "0.13",
                    "num", num, "unitprice", line[2], "amount", amount, "tax", amount.multiply(RATE), "rowtype", "2",
                    "itemremainredamount", amount, "itemremainredtax", amount.multiply(RATE), "itemremainrednum", num,
                    "itemmatchstatus", "-1");
            total = total.add(amount);
        }
        return total;
    }

    /** A blue invoice issued now, all still to be reversed. */
    public static DynamicObject invoice(String no, String type, Object[]... lines) {
        // Invoice lines stay positive. invoiceamount and remainredamount both equal the line
        // total, for example 10×10 + 5×20 = 200, and totaltax is then 26.
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        BigDecimal total = lines(inv, "items", false, lines);
        return save(inv, "invoicecode", "C1", "invoiceno", no, "invoicetype", type, "issuetype", "0", "invoicestatus", "0",
                "salertaxno", "S1", "buyertaxno", "B1", "buyername", "买方", "occupystatus", "0", "specialtype", "00",
                "issuetime", new Date(), "orgid", 100L, "jqbh", "J1", "invoiceamount", total, "remainredamount", total,
                "totaltax", total.multiply(RATE));
    }

    /**
     * Sets values on an object whose entries lines has already filled, then saves it.
     */
    private static DynamicObject save(DynamicObject obj, Object... values) {
        SaveServiceHelper.save(new DynamicObject[]{set(obj, values)});
        return obj;
    }

    /** Blue-invoice rule: issued in the last 30 days, oldest first, unit price within 5%. */
    public static DynamicObject blueRule() {
        return save("bdm_match_ori_inv_setting", "starttime", 0, "endtime", 30, "timerange", "day", "redrule", "timefar",
                "deviationtype", "percent", "deviation", 5, "matchstandard", "1");
    }

    public static DynamicObject redRule() {
        return save("bdm_match_redconfirm", "uploadtime", "1", "new", true, "noneedconfirm", true, "matchfields", "");
    }

    /**
     * Lines are negated, so applyamount and applytax are negative. For example {"钢材", 5, 10} and
     * {"水泥", 2, 20} give -90 and -11.7. Every bill gets billno MB1 and org 100.
     */
    public static DynamicObject matchBill(String type, Object[]... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        BigDecimal total = lines(bill, "sim_original_bill_item", true, lines);
        return save(bill, "billno", "MB1", "org", 100L, "salertaxno", "S1", "buyertaxno", "B1", "buyername", "买方",
                "invoicetype", type, "redreason", "1", "matchstatus", "-1", "applyamount", total, "applytax", total.multiply(RATE));
    }

    /** An uploaded, unused, all-electronic normal red confirm. */
    public static DynamicObject redConfirm(String number, Object[]... lines) {
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Lines are negated. totalamount is the line total × 1.13, so -50 gives -56.50.
        BigDecimal total = lines(confirm, "items", true, lines);
        return save(confirm, "number", number, "salertaxno", "S1", "buyertaxno", "B1", "invoicetype", "10", "redreason", "01",
                "uploaddate", new Date(), "confirmstatus", "01", "source", "1", "applicant", "1", "issuestatus", "2",
                "occupystatus", "0", "invoiceamount", total, "totaltax", total.multiply(RATE), "totalamount", total.multiply(new BigDecimal("1.13")));
    }
}
