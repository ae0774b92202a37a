/*
 * Supplies the filters and checks that decide whether a red confirmation bill can back a red
 * invoice, and translates red reasons from the confirmation bill to the bill. Combining
 * getNormalUsefulFilter with getBillUsedFilter selects confirmations that are uploaded, confirmed,
 * unissued and unoccupied.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

/**
 * 红字确认单（sim_red_confirm_bill）
 */
public class RedConfirmHelper {

    /** 已上传且无需确认或购销双方已确认，可以开票的确认单 */
    public static QFilter getNormalUsefulFilter() {
        // Upload status must be "1" and confirm status must be one of the two bill codes; every
        // other confirm state is excluded.
        return new QFilter("uploadstatus", "=", "1").and("confirmstatus", "in",
                new String[]{RedConfirmStatusEnum.NO_CONFIRM.getBillCode(), RedConfirmStatusEnum.ALL_CONFIRM.getBillCode()});
    }

    /** 未开票且未被占用的确认单 */
    public static QFilter getBillUsedFilter() {
        return new QFilter("issuestatus", "=", IssueStatusEnum.none.getCode()).and("occupystatus", "!=", "1");
    }

    /** 走红字确认单开具的单据：红字（billproperties -1）的数电或纸电同号单据 */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        // A bill that is not red returns false before the invoice type is read. Otherwise either
        // an all-electric type or the paper flag qualifies.
        return "-1".equals(bill.getString("billproperties")) && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /** 红字确认单冲红原因转单据冲红原因 */
    public static String matchBillRedReason(String redConfirmReason) {
        return RedReasonEnum.getTypeCodeByEleTypeCode(redConfirmReason);
    }
}
