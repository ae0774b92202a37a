/*
 * Writes product and tax classification data onto one item row. updateRowGoodsId sets the goods
 * code and, when the goods carry a tax code, hands off to updateRowTaxCode, which always sets the
 * merged code spbm and sets the short name only when asked.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 明细行的商品与税收分类编码
 */
public class OriginalBillPluginTaxCodeControl {

    /** 按商品（bdm_goods_info）填行的商品编码，商品有税收分类编码时连同合并编码与商品简称 */
    public static void updateRowGoodsId(IFormView view, int row, DynamicObject goods, String type, String source) {
        view.getModel().setValue("goodscode", goods.get("number"), row);
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        // Goods without a tax code leave spbm and the short name as they were.
        if (taxCode != null) {
            updateRowTaxCode(view, row, taxCode, true);
        }
    }

    /** 按税收分类编码（bdm_taxclasscode）填行的合并编码，updateSimpleName 时连同商品简称 */
    public static void updateRowTaxCode(IFormView view, int row, DynamicObject taxCode, boolean updateSimpleName) {
        view.getModel().setValue("spbm", taxCode.get("mergecode"), row);
        if (updateSimpleName) {
            view.getModel().setValue("goodssimplename", taxCode.get("simplename"), row);
        }
    }
}
