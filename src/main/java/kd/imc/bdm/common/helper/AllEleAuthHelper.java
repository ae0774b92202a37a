/*
 * Looks up a digital account by tax number and account through one shared query, then either
 * checks its issuing right, returning an error text, or reads its drawer. It also tells whether a
 * bill, or a pair of seller and invoice type, counts as paper-electronic same-number.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 数电账号（bdm_alle_account：taxno、account、drawer、issueauth）与纸电同号
 */
public class AllEleAuthHelper {

    /**
     * queryOne yields null when no row matches, and both callers treat null as a missing account.
     */
    private static DynamicObject queryAccount(String taxNo, String account) {
        return QueryServiceHelper.queryOne("bdm_alle_account", "drawer,issueauth",
                new QFilter("taxno", "=", taxNo).and("account", "=", account).toArray());
    }

    /**
     * 校验数电账号有无开票权限，通过时返回空串，否则返回错误信息
     */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject row = queryAccount(taxNo, account);
        if (row == null) {
            return String.format(ResManager.loadKDString("数电账号[%s]不存在", "AllEleAuthHelper_0", "imc-bdm-common"), account);
        }
        if (!row.getBoolean("issueauth")) {
            return String.format(ResManager.loadKDString("数电账号[%s]没有开票权限", "AllEleAuthHelper_1", "imc-bdm-common"), account);
        }
        // An empty string means the check passed, so callers must test for emptiness, not null.
        return "";
    }

    /** 数电账号对应的开票人，账号不存在时为 null */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject row = queryAccount(taxNo, account);
        return row == null ? null : row.getString("drawer");
    }

    /** 是否纸电同号单据（iselepaper 为 "1"） */
    public static boolean isElePaper(Object isElePaper) {
        // String.valueOf turns null into the text null, so null input gives false, while Integer 1
        // and string 1 both give true.
        return "1".equals(String.valueOf(isElePaper));
    }

    /** 纸质发票种类且销方企业开通了纸电同号（elepaper）时为纸电同号 */
    public static boolean elePaperSetValue(Object salerTaxNo, Object invoiceType) {
        String type = String.valueOf(invoiceType);
        // Only types 004 and 007 qualify; because && short-circuits, the enterprise query runs
        // only when the type matches.
        boolean paper = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(type)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(type);
        return paper && EnterpriseHelper.hasFlag(salerTaxNo, "elepaper");
    }
}
