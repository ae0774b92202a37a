/*
 * Fetches a tax classification code record by its merged code.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收分类编码（bdm_taxclasscode，mergecode 为 19 位编码）
 */
public class TaxClassCodeCheckHelper {

    /** 按合并编码取税收分类编码，不存在时为 null */
    public static DynamicObject geTaxCode(String goodsCode) {
        // Blank input returns null without querying.
        if (StringUtils.isBlank(goodsCode)) {
            return null;
        }
        // Only id, mergecode, name and simplename are loaded; no other field is available on the
        // result.
        return BusinessDataServiceHelper.loadSingle("bdm_taxclasscode", "id,mergecode,name,simplename",
                new QFilter("mergecode", "=", goodsCode).toArray());
    }
}
