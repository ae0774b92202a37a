/*
 * Prefixes the goods name of an invoice line or bill line with its short name, in the form
 * *short*name.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 商品名称加简称：*简称*名称
 */
public class SimpleGoodsNameUtil {

    /**
     * 明细有简称（发票明细 simplegoodsname，单据明细 goodssimplename）且名称未带该简称时，名称改为 *简称*名称
     */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        // Invoice lines carry the short name in simplegoodsname and bill lines in goodssimplename;
        // whichever field exists on the object decides which one is read.
        String field = DynamicObjectUtil.checkDynamicObjectHasField(item, "simplegoodsname") ? "simplegoodsname" : "goodssimplename";
        String simpleName = item.getString(field);
        String goodsName = item.getString("goodsname");
        if (StringUtils.isBlank(simpleName)) {
            return;
        }
        String prefix = "*" + simpleName + "*";
        // The startsWith check makes repeated calls harmless. "*Fuel*Diesel" stays as it is, while
        // "Diesel" with short name Fuel becomes "*Fuel*Diesel"; a null name becomes just the
        // prefix.
        if (goodsName == null || !goodsName.startsWith(prefix)) {
            item.set("goodsname", prefix + (goodsName == null ? "" : goodsName));
        }
    }
}
