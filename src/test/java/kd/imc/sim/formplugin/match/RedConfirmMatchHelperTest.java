/*
 * Exercises red-confirm matching end to end: MatchData builds the confirms and the match bill,
 * RedConfirmMatchHelper.matchRedConfirm picks confirms for the bill's lines, and the assertions
 * read the bill's match fields, its per-line sub-entries and the occupy status reloaded from the
 * store. The first test then runs MatchBillRedHelper.matchBillRed on the matched bill and checks
 * what it writes back. The second test shows that a line which already holds sub-entries takes
 * only its remaining share.
 */
package kd.imc.sim.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;

public class RedConfirmMatchHelperTest {

    /**
     * Resets the store and logs in again before every test, so records saved by one test cannot
     * change the outcome of another.
     */
    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    @Test
    public void billTakesTheRedConfirmWhoseLinesFitAndOccupiesIt() {
        // RC1 differs from the bill only in its second goods name, and RC2's second name wraps 水泥
        // in a prefix; the test expects RC2 to fit the bill's plain 水泥 while RC1's 木材 does not.
        DynamicObject otherGoods = MatchData.redConfirm("RC1", new Object[]{"钢材", 5, 10}, new Object[]{"木材", 2, 20});
        DynamicObject fitting = MatchData.redConfirm("RC2", new Object[]{"钢材", 5, 10}, new Object[]{"*建材*水泥", 2, 20});
        DynamicObject bill = MatchData.matchBill("10", new Object[]{"钢材", 5, 10}, new Object[]{"水泥", 2, 20});
        // The match rule has to be on the bill before matching, since the helper is handed only
        // the bill.
        bill.set("matchconfig", MatchData.redRule());
        MatchRedConfirmResponse response = new RedConfirmMatchHelper().matchRedConfirm(Collections.singletonList(bill));

        assertTrue(response.getErrorMsg(), response.isMatchSuccess());
        // One relation for each of the bill's two lines.
        assertEquals(2, response.getRelations().size());
        assertEquals("1", bill.getString("matchstatus"));
        assertEquals("1", bill.getString("matchtarget"));
        // -90 is the negative of 5×10 + 2×20, taken from the bill's two lines.
        assertEquals(0, new BigDecimal("-90").compareTo(bill.getBigDecimal("matchamount")));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObject sub = items.get(1).getDynamicObjectCollection("confirmsubentryentity").get(0);
        assertEquals("RC2", sub.getString("confirminfocode"));
        assertEquals(fitting.getDynamicObjectCollection("items").get(1).getLong("id"), sub.getLong("redconfirmitempk"));
        assertEquals("1", items.get(0).getString("itemmatchstatus"));
        // Both confirms are reloaded by pk, so the check sees the saved state; only the chosen
        // confirm turns to "1".
        assertEquals("1", BusinessDataServiceHelper.loadSingle(fitting.getPkValue(), "sim_red_confirm_bill").getString("occupystatus"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(otherGoods.getPkValue(), "sim_red_confirm_bill").getString("occupystatus"));

        // Runs on the bill already matched above, so its sub-entries feed the relation rows and
        // the source written to RC2.
        new MatchBillRedHelper().matchBillRed(bill, new ArrayList<>(), "acc", null);
        assertEquals("10", BusinessDataServiceHelper.loadSingle(fitting.getPkValue(), "sim_red_confirm_bill").getString("source"));
        // The second saved relation row names RC2.
        assertEquals("RC2", BusinessDataServiceHelper.load("sim_match_inv_relation", "tbillno", null)[1].getString("tbillno"));
        assertEquals("2", bill.getString("pushdownstatus"));
    }

    @Test
    public void partlyMatchedLineTakesOnlyWhatIsLeftWithItsUnit() {
        DynamicObject confirm = MatchData.redConfirm("RC3", new Object[]{"钢材", 3, 10});
        // The unit is set after MatchData has built the confirm, so it is saved again to put the
        // unit on the stored record too.
        confirm.getDynamicObjectCollection("items").get(0).set("unit", "吨");
        SaveServiceHelper.save(new DynamicObject[]{confirm});
        DynamicObject bill = MatchData.matchBill("10", new Object[]{"钢材", 5, 10});
        bill.set("matchconfig", MatchData.redRule());
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        item.set("unit", "吨");
        // Two earlier sub-entries from another confirm, each taking -1 of quantity and -10 of
        // amount from the line.
        for (int i = 0; i < 2; i++) {
            DynamicObject old = item.getDynamicObjectCollection("confirmsubentryentity").addNew();
            old.set("confirminfocode", "RC0");
            old.set("confirmoriitemamount", new BigDecimal("-10"));
            old.set("confirmoriitemtax", new BigDecimal("-1.3"));
            old.set("confirmoriitemnum", new BigDecimal("-1"));
        }
        new RedConfirmMatchHelper().matchRedConfirm(Collections.singletonList(bill));
        assertEquals("1", bill.getString("matchstatus"));
        // The new sub-entry comes after the two old ones, at index 2. Of the line's 5×10 = 50, the
        // old entries took 20, leaving 30, so the new entry holds -30, which fits inside RC3's
        // 3×10.
        DynamicObject sub = item.getDynamicObjectCollection("confirmsubentryentity").get(2);
        assertEquals(0, new BigDecimal("-30").compareTo(sub.getBigDecimal("confirmoriitemamount")));
        assertEquals("吨", sub.getString("confirmoriitemunit"));
    }
}
