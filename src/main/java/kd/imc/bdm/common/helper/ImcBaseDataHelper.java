/*
 * Builds query filters that limit goods info, invoice title strategies and red confirmation bills
 * to one organization. The first two delegate to the platform's base-data sharing filter; the last
 * is a plain equality on org.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 按组织取基础资料与红字确认单的可见范围
 */
public class ImcBaseDataHelper {

    public static QFilter getGoodsInfoFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", orgId);
    }

    public static QFilter getInvTitleFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_invice_title_strate", orgId);
    }

    /** 红字确认单按所属组织 org 过滤 */
    public static QFilter getRedConfirmFilter(Object orgId) {
        // orgId may be a data package, a Map, a number or text, and it resolves to its key through
        // getDynamicObjectLongValue. A blank value gives 0.
        return new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
    }
}
