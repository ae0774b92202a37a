/*
 * Recomputes the zero-rate mark on invoice data held as JSON, using the same rule as
 * ZeroTaxMarkUtil.
 */
package kd.imc.sim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 页面发票数据的零税率标识
 */
public class ZeroTaxRateShowHelper {

    /** 按各明细当前的税率与优惠政策重填零税率标识 */
    public static void dealItem(JSONObject billInvoiceList) {
        // Each value of the top-level object is read as an array of invoice objects. An invoice
        // with no items array is skipped by the null test in the inner loop.
        for (Object invoices : billInvoiceList.values()) {
            for (Object invoice : (JSONArray) invoices) {
                JSONArray items = ((JSONObject) invoice).getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("zerotaxmark", ZeroTaxMarkUtil.getZeroTaxMark(item.getString("taxrate"), item.getString("taxpremark"), item.getString("zzstsgl")));
                }
            }
        }
    }
}
