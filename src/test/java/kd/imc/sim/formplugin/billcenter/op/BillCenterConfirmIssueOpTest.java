/*
 * Runs the custom_issue operation on bill objects as held in memory, so changes made after their
 * save reach it without another save, and checks its first validation error, or "" on success.
 */
package kd.imc.sim.formplugin.billcenter.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Driver;
import kd.imc.sim.formplugin.billcenter.BillCenterData;

public class BillCenterConfirmIssueOpTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    private static String firstError(DynamicObject... bills) {
        OperationResult result = Driver.runOperation("custom_issue", "sim_isomerism_bill_data", bills);
        // Only the first error info of the first validate error is returned; later errors go
        // unchecked.
        return result.isSuccess() ? "" : result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).toString();
    }

    @Test
    public void passesOneOrgWithSomethingToInvoice() {
        assertEquals("", firstError(BillCenterData.bill("B1", "100"), BillCenterData.bill("B2", "20")));
    }

    @Test
    public void refusesNothingLeftRowOrgsAndSelectionOrgs() {
        DynamicObject pushed = BillCenterData.bill("B1", "100");
        pushed.getDynamicObjectCollection("sim_isomerism_item_data").get(0).set("rowpushstatus", "1");
        // A row already pushed leaves nothing to invoice, and the error names B1.
        assertTrue(firstError(pushed).contains("B1"));

        DynamicObject twoRowOrgs = BillCenterData.bill("B2", "100");
        // A bare second row of org 200 gives one bill two row orgs, refused by bill number.
        twoRowOrgs.getDynamicObjectCollection("sim_isomerism_item_data").addNew().set("orgid", 200L);
        assertTrue(firstError(twoRowOrgs).contains("B2"));

        DynamicObject otherOrg = BillCenterData.bill("B3", "100");
        otherOrg.set("org", 200L);
        // Bills of orgs 100 and 200 together are refused as a whole with the fixed multi-org
        // message.
        assertEquals("当前所选账单存在多个组织，不允许进入工作台处理。", firstError(BillCenterData.bill("B4", "1"), otherOrg));
    }
}
