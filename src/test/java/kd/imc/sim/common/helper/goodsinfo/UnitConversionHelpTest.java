/*
 * Tests converting a bill detail from a packaging unit to its base quantity using a goods info
 * item. setUp saves a unit and a material and builds an unsaved goods info with one item of source
 * type "1". The item links that unit as base unit and the material, with modelnum_rate 12. Each
 * detail is 2 of 矿泉水 at 120, amount 240, in the unit given.
 */
package kd.imc.sim.common.helper.goodsinfo;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.imc.bdm.common.dto.BillDetailVo;

public class UnitConversionHelpTest {

    /**
     * Rebuilt in each setUp and never saved; only its item rows matter to the helper.
     */
    private DynamicObject goods;

    @Before
    public void setUp() {
        Driver.resetStore();
        Driver.login(1L, 100L);
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_unit");
        unit.set("name", "箱");
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("name", "矿泉水");
        material.set("number", "M001");
        // Saved so the unit and material have primary keys to place in the item's reference
        // fields.
        SaveServiceHelper.save(new DynamicObject[]{unit, material});
        goods = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
        DynamicObject item = goods.getDynamicObjectCollection("bdm_goods_info_item").addNew();
        item.set("sourcetype", "1");
        item.set("baseunit", unit.getPkValue());
        item.set("material_no", material.getPkValue());
        // Conversion rate: one 箱 holds 12 base units.
        item.set("modelnum_rate", new BigDecimal("12"));
    }

    private static BillDetailVo detail(String unit) {
        BillDetailVo detail = new BillDetailVo();
        detail.setOriGoodsName("矿泉水");
        detail.setOriUnit(unit);
        detail.setQuantity("2");
        detail.setPrice("120");
        detail.setAmount(new BigDecimal("240"));
        return detail;
    }

    @Test
    public void boxesConvertToUnitsWithPriceFollowing() {
        BillDetailVo detail = detail("箱");
        new UnitConversionHelp().setUnitConversion(goods, detail, true);
        // Quantity 2 × 12 = 24 and price 120 ÷ 12 = 10, so the amount of 240 still equals quantity
        // × price.
        assertEquals("24", detail.getQuantity());
        assertEquals("10", detail.getPrice());
    }

    @Test
    public void secondMatchingItemDoesNotConvertAgain() {
        DynamicObject first = goods.getDynamicObjectCollection("bdm_goods_info_item").get(0);
        // Adds a copy of the first item. A second conversion would give 288 and a price below 1,
        // so the expected 24 and 10 show the conversion is applied once.
        DynamicObject second = goods.getDynamicObjectCollection("bdm_goods_info_item").addNew();
        for (String key : new String[]{"sourcetype", "baseunit", "material_no", "modelnum_rate"}) {
            second.set(key, first.get(key));
        }
        BillDetailVo detail = detail("箱");
        new UnitConversionHelp().setUnitConversion(goods, detail, true);
        assertEquals("24", detail.getQuantity());
        assertEquals("10", detail.getPrice());
    }

    @Test
    public void detailWithoutMatchingUnitIsLeftAlone() {
        // 瓶 matches no item unit, so quantity and price stay as given.
        BillDetailVo detail = detail("瓶");
        new UnitConversionHelp().setUnitConversion(goods, detail, true);
        assertEquals("2", detail.getQuantity());
        assertEquals("120", detail.getPrice());
    }
}
