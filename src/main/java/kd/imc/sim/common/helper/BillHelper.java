package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 单据公共处理
 */
public class BillHelper {

    /**
     * 新建单据的单据状态：手工新增（来源 1）的单据为暂存 A，系统生成的单据（下载、接口、匹配单等）直接为已审核
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        return "1".equals(source) ? "A" : BillStatusEnum.AUDIT_SUCCESS.getCode();
    }

    /** 需先申请红字信息表的单据：税控专票（非纸电同号）的红字单据，尚无信息表编号 */
    public static boolean isRedInfo(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties")) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && StringUtils.isBlank(bill.getString("infocode"));
    }
}
