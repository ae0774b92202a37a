package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;

public class BillMergeHelperTest {

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
    }

    private static MergeResponseDTO merge(DynamicObject... bills) {
        return new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().mergeBill(true).mergeBillDetail(true).bills(bills).build());
    }

    @Test
    public void billsWithEqualGoodsMergeIntoOneRow() {
        DynamicObject b1 = BillSplitHelperTest.bill("B1", null, "20,2.6,2,0.13");
        DynamicObject b2 = BillSplitHelperTest.bill("B2", null, "20,2.6,2,0.13");
        MergeResponseDTO response = merge(b1, b2);
        assertEquals(1, response.getBills().size());
        DynamicObject mergeBill = response.getBills().get(0);
        assertEquals("B1,B2", mergeBill.getString("billno"));
        assertEquals(0, new BigDecimal("40").compareTo(mergeBill.getBigDecimal("invoiceamount")));
        assertEquals(1, mergeBill.getDynamicObjectCollection("sim_original_bill_item").size());
        DynamicObject row = mergeBill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("remainvalidnum")));
        assertEquals(0, new BigDecimal("45.2").compareTo(row.getBigDecimal("remainvalidamount")));
        assertEquals(2, response.getRelations().size());
        assertEquals(row.getPkValue(), response.getRelations().get(1).gettDetailId());
        assertEquals(1, response.getBillNoMap().size());
    }

    @Test(expected = MsgException.class)
    public void mergedRowOverTheTaxToleranceFails() {
        merge(BillSplitHelperTest.bill("B1", null, "20,2.64,2,0.13"), BillSplitHelperTest.bill("B2", null, "20,2.64,2,0.13"));
    }
}
