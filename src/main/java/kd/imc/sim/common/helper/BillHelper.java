/*
 * Static bill utilities. One picks the initial status of a new bill from its source, one detects
 * red special-invoice bills that still need an information table, and one scans invoices grouped
 * per merged bill to list goods codes that require a remark when the remark is blank.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.ErrorMsgDTO;

/**
 * 单据公共处理
 */
public class BillHelper {

    /** 备注须注明项目或不动产地址的税收分类编码：建筑服务、不动产经营租赁、销售不动产 */
    private static final String[] REMARK_GOODS_CODES = {"305", "3040502", "501", "502"};

    /**
     * 新建单据的单据状态：手工新增（来源 1）的单据为暂存 A，系统生成的单据（下载、接口、匹配单等）直接为已审核
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // The status depends only on source. For example, source "1" gives "A", and any other
        // value, including null, gives the audited code.
        return "1".equals(source) ? "A" : BillStatusEnum.AUDIT_SUCCESS.getCode();
    }

    /** 需先申请红字信息表的单据：税控专票（非纸电同号）的红字单据，尚无信息表编号 */
    public static boolean isRedInfo(DynamicObject bill) {
        // All four conditions must hold: property "-1" (red), a special invoice type, not the
        // paper-electronic variant, and no info code filled yet.
        return "-1".equals(bill.getString("billproperties")) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && StringUtils.isBlank(bill.getString("infocode"));
    }

    /** 拆分编辑后的下一步参数（billInvoiceList）的特定商品备注校验 */
    public static ErrorMsgDTO checkSplitSpecialGoodCodeRemark(String args, String source) {
        // args must be a JSON object with a billInvoiceList object inside it. The plugin argument
        // is passed as null here.
        return checkSpecialGoodCodeRemark(null, JSONObject.parseObject(args).getJSONObject("billInvoiceList"), source);
    }

    /**
     * 备注为空的发票含须注明备注的商品时，返回这些税收分类编码的提示，否则为 null
     *
     * @param billInvoiceList 合并单 id 到发票
     */
    public static ErrorMsgDTO checkSpecialGoodCodeRemark(AbstractFormPlugin plugin, JSONObject billInvoiceList, String source) {
        // A LinkedHashSet drops repeated codes and keeps the order of first sighting, so the
        // message lists each code once, in scan order.
        Set<String> goodsCodes = new LinkedHashSet<>();
        for (Object invoices : billInvoiceList.values()) {
            for (Object invoiceObj : (JSONArray) invoices) {
                JSONObject invoice = (JSONObject) invoiceObj;
                JSONArray items = invoice.getJSONArray("items");
                // The blank-remark test is part of the loop condition, so an invoice with any
                // remark is skipped entirely, and a missing items array is treated as empty.
                for (int i = 0; StringUtils.isBlank(invoice.getString("remark")) && items != null && i < items.size(); i++) {
                    String goodsCode = items.getJSONObject(i).getString("goodscode");
                    // Codes are matched by prefix. For example, "3050100000000" matches "305" and
                    // "5020000000000" matches "502", while a null goods code never matches.
                    for (String prefix : REMARK_GOODS_CODES) {
                        if (goodsCode != null && goodsCode.startsWith(prefix)) {
                            goodsCodes.add(goodsCode);
                        }
                    }
                }
            }
        }
        // The codes are joined with "/". For example, two hits give "3050100000000/5010100000000"
        // inserted into the localized message. No hits gives null, which callers treat as passing.
        return goodsCodes.isEmpty() ? null : new ErrorMsgDTO(String.format(ResManager.loadKDString("%s商品编码需要录入备注后上传",
                "BillHelper_0", "imc-sim-service"), String.join("/", goodsCodes)));
    }
}
