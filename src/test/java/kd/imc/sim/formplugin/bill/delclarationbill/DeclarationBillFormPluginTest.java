/*
 * Drives the declaration bill form through Driver and checks its derived amounts after each edit.
 * setUp stores a USD currency, an org, three exchange rates of 6.9, 7.1 and 7.3 on successive
 * effective dates, an issue rule, and a bill with two items whose declared totals are 30 and 70.
 * The bill's declaration date lies between the second and third effective dates, so 7.1 is
 * expected. Edits are chained through driver.set, and amounts() renders the fields read back into
 * one string for comparison.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;

public class DeclarationBillFormPluginTest {

    private Driver driver;
    private DynamicObject rule;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        // Used as trade, fee and dollar currency alike, so one rate lookup drives all three
        // exchange rates.
        DynamicObject usd = save("bd_currency", "number", "USD");
        DynamicObject org = save("bdm_org", "number", "ORG1");
        save("bdm_exchange_rate", "currency", usd.getPkValue(), "org", org.getPkValue(), "effectdate", Date.valueOf("2024-02-01"), "rate", new BigDecimal("6.9"));
        save("bdm_exchange_rate", "currency", usd.getPkValue(), "org", org.getPkValue(), "effectdate", Date.valueOf("2024-03-01"), "rate", new BigDecimal("7.1"));
        save("bdm_exchange_rate", "currency", usd.getPkValue(), "org", org.getPkValue(), "effectdate", Date.valueOf("2024-04-01"), "rate", new BigDecimal("7.3"));
        // Issue rule whose selection on the form starts the computation of every issue amount.
        rule = save("sim_bgd_issue_rule", "number", "FOB", "issueconfig", "1", "numsource", "1");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_declaration_bill");
        set(bill, "org", org.getPkValue(), "iedate", Date.valueOf("2024-03-15"), "transmodename", "C&F",
                "tradecurr", usd.getPkValue(), "dollar", usd.getPkValue(), "feecurr", usd.getPkValue(),
                "feeMark", "3", "feerate", BigDecimal.TEN, "feeamount", new BigDecimal("71"), "dealtotalfromamount", new BigDecimal("100"));
        set(bill.getDynamicObjectCollection("items").addNew(), "decltotal", new BigDecimal("30"), "gqty", BigDecimal.TEN);
        set(bill.getDynamicObjectCollection("items").addNew(), "decltotal", new BigDecimal("70"), "gqty", new BigDecimal("20"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Opens the saved bill in the form so driver.get and driver.set act on its fields.
        driver.openPk("sim_declaration_bill", bill.getPkValue());
    }

    /**
     * values alternates field name and value, set through set() and then saved so the primary key
     * exists.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static DynamicObject set(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * A field written "name#i" reads row i of the item entry. Each value is cast to BigDecimal and
     * printed without trailing zeros, so 7.10 appears as 7.1 and 639.00 as 639.
     */
    private String amounts(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            int dot = field.indexOf('#');
            Object value = dot < 0 ? driver.get(field) : driver.get(field.substring(0, dot), Integer.parseInt(field.substring(dot + 1)));
            text.append(field).append('=').append(((BigDecimal) value).stripTrailingZeros().toPlainString()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void declarationEdits() {
        // Freight 71 is shared by declared total, 30:70, giving 21.3 and 49.7. Row 0: 30 × 7.1 −
        // 21.3 = 191.7, which is 27 in origin currency (191.7 ÷ 7.1). Row 1: 70 × 7.1 − 49.7 =
        // 447.3, price 447.3 ÷ 20 = 22.365, total 639.
        driver.set("issuerule", rule.getPkValue());
        assertEquals("dealexchangerate=7.1 feeexchangerate=7.1 deductamount#0=21.3 deductamount#1=49.7 issueamount#0=191.7 issueamount#1=447.3 issueprice#1=22.365 issueoriginamount#0=27 issuetotalamount=639",
                amounts("dealexchangerate", "feeexchangerate", "deductamount#0", "deductamount#1", "issueamount#0", "issueamount#1", "issueprice#1", "issueoriginamount#0", "issuetotalamount"));
        // Price 25 × 20 gives 500 on row 1, 70.42 after dividing by 7.1. Amount 200 on row 0 gives
        // price 200 ÷ 10 = 20 and 28.17. Total 700.
        driver.set("issueprice", new BigDecimal("25"), 1).set("issueamount", new BigDecimal("200"), 0);
        assertEquals("issueamount#1=500 issueoriginamount#1=70.42 issueprice#0=20 issueoriginamount#0=28.17 issuetotalamount=700",
                amounts("issueamount#1", "issueoriginamount#1", "issueprice#0", "issueoriginamount#0", "issuetotalamount"));
        // The deal rate flows to the fee and dollar rates. Local amounts become 30 × 7.2 = 216 and
        // 70 × 7.2 = 504, total 720, and fee mark "3" at rate 10 recomputes the fee as 10% of 720
        // = 72.
        driver.set("dealexchangerate", new BigDecimal("7.2"));
        assertEquals("deallocalamount#0=216 deallocalamount#1=504 dealtotalamount=720 feeexchangerate=7.2 dollarexchangerate=7.2 feeamount=72",
                amounts("deallocalamount#0", "deallocalamount#1", "dealtotalamount", "feeexchangerate", "dollarexchangerate", "feeamount"));
        // Fee rate 5 gives 36, shared 10.8 and 25.2. A dollar amount of 10 on row 0 gives 10 × 7.2
        // = 72. Row 1 becomes 504 − 25.2 = 478.8, total 550.8.
        driver.set("feerate", new BigDecimal("5")).set("issuedolaramount", BigDecimal.TEN, 0);
        assertEquals("feeamount=36 issueamount#0=72 issueamount#1=478.8 issuetotalamount=550.8",
                amounts("feeamount", "issueamount#0", "issueamount#1", "issuetotalamount"));
    }

    @Test
    public void cifRowsShareInsuranceToo() {
        // Under CIF, insurance 29 joins freight 71 in the share: 100 split 30:70 gives deductions
        // of 30 and 70.
        driver.set("issuerule", rule.getPkValue()).set("transmodename", "CIF").set("insurlocalamount", new BigDecimal("29"));
        assertEquals("deductamount#0=30 deductamount#1=70", amounts("deductamount#0", "deductamount#1"));
    }

    @Test
    public void negativeEditsRevertWithTip() {
        // A negative price and a negative fee are each reverted to their prior values, 20 and 71,
        // with a tip, leaving the amount of 200 untouched.
        driver.set("issuerule", rule.getPkValue()).set("issueamount", new BigDecimal("200"), 0)
                .set("issueprice", new BigDecimal("-1"), 0).set("feeamount", new BigDecimal("-1"));
        assertEquals("issueprice#0=20 feeamount=71 issueamount#0=200", amounts("issueprice#0", "feeamount", "issueamount#0"));
        // Clearing the rule is also refused, restoring it; the three tips are shown in order of
        // the edits.
        driver.set("issuerule", null);
        assertEquals(rule.getPkValue(), ((DynamicObject) driver.get("issuerule")).getPkValue());
        assertEquals("[tip: 单价不能小于0, tip: 运费必须大于等于0, tip: 报关单开票规则不能为空]", driver.view().getNotifications().toString());
    }
}
