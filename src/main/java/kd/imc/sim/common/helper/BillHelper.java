package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 原始单据判断
 */
public class BillHelper {

    /** 需先申请红字信息表的单据：税控专票（非纸电同号）的红字单据，尚无信息表编号 */
    public static boolean isRedInfo(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties")) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && StringUtils.isBlank(bill.getString("infocode"));
    }
}
