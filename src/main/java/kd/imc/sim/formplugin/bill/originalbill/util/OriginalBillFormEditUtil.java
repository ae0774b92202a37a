/*
 * Static helpers that a bill edit form plugin calls when a field changes, and that save and issue
 * paths call to validate bills before they go on. Field handlers read and write the plugin's data
 * model and show, hide, enable or lock the red-flush reference fields. Problems surface either as
 * tips that leave the typed value in place, or as KDBizException, which aborts the edit or save.
 * The save checks take DynamicObject bills instead of a view and query blue invoices, red info
 * tables, red confirm bills and bill-to-invoice relations through the service helpers.
 * checkInfoCode is shared by the field handler editINFOCODE and the save check checkBillRedInfoDO,
 * and amounts cached under keys built from the bill number are compared by
 * systemSourceSaveDataCheck and dropped by removeCacheHelperEditAmount.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * @className: OriginalBillFormEditUtil
 * @description: 销项单据界面编辑工具
 **/
public class OriginalBillFormEditUtil {
    /**
     * Message type passed to OriginalBillCheckUtil.msgTips by the handlers below that report a bad
     * value without throwing, so the edit itself is not aborted.
     */
    private static final String ERROR = "error";
    private final static Log LOG = LogFactory.getLog(OriginalBillFormEditUtil.class);

    /**
     * 编辑发票种类
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // The steps run in a fixed order. The tax-style guard may reset the type and return early.
        // Next the ele-paper flag is recomputed from seller tax number and new type, and
        // visibility follows from that flag. Fields are cleared after that, and
        // checkInvoiceTypeInfoCode runs last because it reads the iselepaper value just written
        // here.
        IDataModel model = plugin.getView().getModel();
        // When taxationstyle is "1", a special-invoice type is refused. The type is forced to the
        // electronic normal code and a tip is shown, and none of the later steps run for the
        // refused value.
        if ("1".equals(model.getValue("taxationstyle")) && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue))) {
            model.setValue("invoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            plugin.getView().showTipNotification(ResManager.loadKDString("\u4e13\u7968\u4e0d\u80fd\u51cf\u6309\u8ba1\u5f81\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u53d1\u7968\u79cd\u7c7b", "OriginalBillFormEditUtil_0", "imc-sim-service", new Object[0]));
            return;
        }
        // 判断是否纸电同号，是则删除多余数据
        Object sellerTaxNo = model.getValue("salertaxno");
        // The helper decides from the seller tax number and the new type whether the bill is
        // ele-paper; when it is, the flag becomes "1" and jqbh and terminalno are emptied too.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, newValue)) {
            model.setValue("iselepaper", "1");
            clearElePaperOtherData(model);
        } else {
            model.setValue("iselepaper", "0");
        }
        //非纸电同号时按发票种类切换红冲相关字段的显示
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            // Visibility only changes when billproperties is "-1". Normal types hide applicant and
            // infocode and show issue time, blue type and reason; special types show applicant,
            // infocode and issue time and hide the other two. Any other type leaves visibility to
            // checkInvoiceTypeInfoCode.
            if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(newValue) || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(newValue)) {
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.FALSE, "applicant");
                    plugin.getView().setVisible(Boolean.FALSE, "infocode");
                    plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                    plugin.getView().setVisible(Boolean.TRUE, "blueinvoicetype");
                    plugin.getView().setVisible(Boolean.TRUE, "redreason");
                }
            } else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(newValue) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(newValue)) {
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.TRUE, "applicant");
                    plugin.getView().setVisible(Boolean.TRUE, "infocode");
                    plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                    plugin.getView().setVisible(Boolean.FALSE, "blueinvoicetype");
                    plugin.getView().setVisible(Boolean.FALSE, "redreason");
                }
            }
        }
        // An all-e type that is also ele-paper drops jqbh, payee and reviewer. Every other
        // combination drops operator instead, and also reductiontaxtype when billproperties is
        // "1".
        if (InvoiceUtils.isAllEInvoice(String.valueOf(newValue)) && AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            model.setValue("jqbh", null);
            model.setValue("payee", null);
            model.setValue("reviewer", null);
        } else {
            model.setValue("operator", null);
            if (((String) model.getValue("billproperties")).equals("1")) {
                model.setValue("reductiontaxtype", null);
            }
        }
        //校验发票种类是否变更
        checkInvoiceTypeInfoCode(plugin, model, newValue, oldValue);
    }

    /**
     * Clears jqbh and terminalno; editINVOICETYPE calls it right after setting iselepaper to "1".
     */
    public static void clearElePaperOtherData(IDataModel model) {
        // Each field is written only when it holds a non-blank value, so an already empty field
        // causes no setValue call and no change event.
        if (StringUtils.isNotBlank(model.getValue("jqbh"))) {
            model.setValue("jqbh", null);
        }
        if (StringUtils.isNotBlank(model.getValue("terminalno"))) {
            model.setValue("terminalno", null);
        }
    }

    /**
     * Clears the red-flush reference fields when the type crosses between normal and special in
     * either direction, or moves to or from paper volume. It then sets their visibility for bills
     * whose billproperties is "-1". It reads iselepaper from the model, so it must run after
     * editINVOICETYPE has updated that flag.
     */
    private static void checkInvoiceTypeInfoCode(AbstractFormPlugin plugin, IDataModel model, Object newValue, Object oldValue) {
        //非纸电同号+发票种类有专票改为普票/普票改为专票字段清空
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper")) && ((InvoiceUtils.isNormalInvoice(String.valueOf(oldValue))
                && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue)))
                || (InvoiceUtils.isNormalInvoice(String.valueOf(newValue)) && InvoiceUtils.isSpecialInvoice(String.valueOf(oldValue))) ||
                String.valueOf(newValue).equals(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode()) || String.valueOf(oldValue).equals(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode()))) {
            // Blanks are written as empty strings, not null. Example: a non-ele-paper bill changed
            // from a normal type to a special type loses applicant, infocode, blue code and
            // number, issue time, blue type and reason all at once.
            plugin.getView().getModel().setValue("applicant", "");
            plugin.getView().getModel().setValue("infocode", "");
            plugin.getView().getModel().setValue("blueinvoicecode", "");
            plugin.getView().getModel().setValue("blueinvoiceno", "");
            plugin.getView().getModel().setValue("originalissuetime", "");
            plugin.getView().getModel().setValue("blueinvoicetype", "");
            plugin.getView().getModel().setValue("redreason", "");

        }
        // Unlike the block in editINVOICETYPE, this part ignores iselepaper and covers every type:
        // anything other than the two special codes, volume included, gets the normal-invoice
        // layout.
        if ("-1".equals(model.getValue("billproperties"))) {
            if (!String.valueOf(newValue).equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())
                    && !String.valueOf(newValue).equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())) {
                plugin.getView().setVisible(Boolean.FALSE, "applicant");
                plugin.getView().setVisible(Boolean.FALSE, "infocode");
                plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                plugin.getView().setVisible(Boolean.TRUE, "blueinvoicetype");
                plugin.getView().setVisible(Boolean.TRUE, "redreason");
            } else {
                plugin.getView().setVisible(Boolean.TRUE, "applicant");
                plugin.getView().setVisible(Boolean.TRUE, "infocode");
                plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                plugin.getView().setVisible(Boolean.FALSE, "blueinvoicetype");
                plugin.getView().setVisible(Boolean.FALSE, "redreason");
            }
        }
    }

    /**
     * 编辑购方手机号
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        // The type is read before the checks below because only certain types validate the phone
        // at all.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        // Nothing is checked for bills whose systemsource BotpHelper reports as from AR, or for a
        // blank value.
        if (!BotpHelper.isFromAr(systemSource) && StringUtils.isNotBlank(newValue)) {
            // Spaces are stripped only from the local copy used for validation; the model keeps
            // the value as typed. Example: "138 0000 0000" is validated as "13800000000".
            newValue = newValue.toString().replace(" ", "");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid"));
            // A zero org id in the model falls back to the request's org, so the phone-check
            // setting is always read for some org.
            if (0L == orgId) {
                orgId = RequestContext.get().getOrgId();
            }
            // Only types that InvoiceUtils.isEtcInvoice accepts are checked. A bad number gives an
            // error tip only when the org's message setting asks for phone checks, and the value
            // is never cleared.
            if (InvoiceUtils.isEtcInvoice(invType)) {
                if (!InvoiceValidHelper.isMobile(newValue.toString())) {
                    if (MsgAuthSettingCacheHelper.isCheckPhone(orgId)) {
                        OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", "OriginalBillFormEditUtil_1", "imc-sim-service", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 编辑购方邮箱
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        // Unlike the phone handler this one throws, so a bad list aborts the edit; AR-sourced
        // bills and blank values skip it entirely.
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        if (!BotpHelper.isFromAr(systemSource) && StringUtils.isNotBlank(newValue)) {
            String[] mails = newValue.toString().split(";");
            // At most three addresses are allowed; a fourth throws before any address format is
            // looked at.
            if (mails.length > 3) {
                throw new KDBizException(ResManager.loadKDString("\u6700\u591a\u652f\u6301\u586b\u51993\u4e2a\u90ae\u7bb1", "OriginalBillFormEditUtil_2", "imc-sim-service", new Object[0]));
            }
            for (String mail : mails) {
                if (!RegexUtil.isEmail(mail)) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u90ae\u7bb1", "OriginalBillFormEditUtil_3", "imc-sim-service", new Object[0]));
                }
            }
        }
    }

    /**
     * 编辑购方银行和账号
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        // The type decides whether the bank field is required; other types accept a blank without
        // any notice.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        // A blank bank value on either special type only shows a tip; the value is kept and
        // nothing here blocks saving.
        if ((InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invType)) && StringUtils.isBlank(newValue)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("'\u4e13\u7528\u53d1\u7968'\u7c7b\u578b\u65f6\uff0c\u8d2d\u65b9\u5f00\u6237\u884c\u53ca\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a", "OriginalBillFormEditUtil_4", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 编辑购方地址、电话
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        // Same rule as the bank handler, for the address and phone field: blank on a special type
        // gives a tip but is not blocked.
        if ((InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invType)) && StringUtils.isBlank(newValue)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("'\u4e13\u7528\u53d1\u7968'\u7c7b\u578b\u65f6\uff0c\u8d2d\u65b9\u5730\u5740\u3001\u7535\u8bdd\u4e0d\u80fd\u4e3a\u7a7a", "OriginalBillFormEditUtil_5", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 编辑申请方
     *
     * @param plugin   界面插件
     * @param newValue 新值
     */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // A blank applicant re-enables all four reference fields, as does the seller code.
        if (StringUtils.isNotBlank(newValue)) {
            // Any other non-blank applicant enables infocode and locks blue code, number and issue
            // time, so those come from the info table rather than being typed.
            if (!newValue.equals(RedInfoConstant.ApplicantEnum.SALER.getCode())) {
                plugin.getView().setEnable(Boolean.TRUE, "infocode");
                plugin.getView().setEnable(Boolean.FALSE, "blueinvoicecode", "blueinvoiceno", "originalissuetime");
            } else {
                plugin.getView().setEnable(Boolean.TRUE, "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime");
            }
        } else {
            plugin.getView().setEnable(Boolean.TRUE, "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime");
        }
    }

    /**
     * Compares the amounts of a bill being saved with the values cached under its bill number, and
     * throws when they drift. When taxadjust is set, the invoice amount gets a tolerance.
     */
    public static void systemSourceSaveDataCheck(DynamicObject saveObject) {
        // 校验当前金额与缓存中的原值是否一致，不一致则不允许保存
        BigDecimal cacheInvoiceAmount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "invoiceamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotalamount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totalamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotaltax = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totaltax")).setScale(2, RoundingMode.HALF_UP);

        BigDecimal newinvoiceamount = saveObject.getBigDecimal("invoiceamount");
        BigDecimal newtotalamount = saveObject.getBigDecimal("totalamount");
        BigDecimal newtotaltax = saveObject.getBigDecimal("totaltax");
        // taxadjust selects between the tolerant comparison below and the strict three-field
        // comparison in the else branch.
        boolean taxAdjust = saveObject.getBoolean("taxadjust");
        if (taxAdjust) {
            // The tolerance comes from BillMergeHelper for the bill's jqbh and bounds how far the
            // invoice amount may move when tax is adjusted.
            BigDecimal diff = new BillMergeHelper().getItemsMaxTaxDiff(saveObject.getString("jqbh"));
            // 当合计总价税与原值不等 或 合计总金额与原值之差的绝对值比最大的行的总金额与税额之差的绝对值还大 弹窗并不保存
            if (cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheInvoiceAmount.subtract(newinvoiceamount).abs().compareTo(diff) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u603b\u4ef7\u7a0e\u5408\u8ba1\u4e0d\u7b49\u4e8e\u539f\u503c\uff0c\u8bf7\u4fee\u6539\uff01\u539f\u4ef7\u7a0e\u5408\u8ba1%1$s\u5143\uff0c\u539f\u603b\u91d1\u989d%2$s\u5143",
                        "OriginalBillFormEditUtil_7", "imc-sim-service", new Object[0]), cacheTotalamount, cacheInvoiceAmount));
            }
        } else {
            // Without tax adjustment all three totals must equal the cached values after both
            // sides are rounded to two decimals. Example: a new total of 100.004 rounds to 100.00
            // and fails against a cached 100.01.
            if (cacheInvoiceAmount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheTotaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u603b\u4ef7\u7a0e\u5408\u8ba1\u3001\u603b\u7a0e\u989d\u3001\u603b\u91d1\u989d\u4e0d\u7b49\u4e8e\u539f\u503c\uff0c\u8bf7\u4fee\u6539\uff01\u539f\u4ef7\u7a0e\u5408\u8ba1%1$s\u5143\uff0c\u603b\u7a0e\u989d%2$s\u5143\uff0c\u603b\u4e0d\u542b\u7a0e\u91d1\u989d%3$s\u5143",
                        "OriginalBillFormEditUtil_8", "imc-sim-service", new Object[0]), cacheTotalamount, cacheTotaltax, cacheInvoiceAmount));
            }
        }
    }

    /**
     * Drops the four cache entries keyed by bill number, including needCheckTotalAmount, which
     * systemSourceSaveDataCheck does not read. Entries left behind would be compared again by a
     * later save of a bill with the same number.
     */
    public static void removeCacheHelperEditAmount(String billno) {
        CacheHelper.remove(billno + "invoiceamount");
        CacheHelper.remove(billno + "totalamount");
        CacheHelper.remove(billno + "totaltax");
        CacheHelper.remove(billno + "needCheckTotalAmount");
    }

    /**
     * 校验扩展字段最大长度
     *
     * @param extraFields 扩展字段列表
     */
    public static void checkLength(String... extraFields) {
        // index is the number placed in the message; it advances only for non-blank fields.
        int index = 1;
        for (String extraField : extraFields) {
            if (!StringUtils.isBlank(extraField)) {
                // Length is measured in GBK bytes by GBKUtils rather than in Java chars, and
                // anything over 150 throws at the first offending field.
                if (GBKUtils.getGBKLength(extraField) > 150) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "\u6269\u5c55\u5b57\u6bb5%s\u8d85\u957f", "OriginalBillFormEditUtil_9", "imc-sim-service", new Object[0]), index));
                }
                index++;
            }
        }
    }

    /**
     * Loads the whole bill and finds the entry whose pk matches entryid, then pairs it with a
     * neighbour. A row of type "2" takes the next row when that has type "1"; a row of type "1"
     * takes the previous row when that has type "2". The result holds data, goodsSeq and
     * goodsDisSeq, plus errmsg when a type "1" row cannot be paired.
     */
    public static Map<String, Object> getEditDynamic(String pk, String entryid) {
        Map<String, Object> result = new HashMap<>();
        // The bill is loaded with the sim_original_bill type so that its item entries come along
        // in the same object.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        DynamicObjectCollection items = data.getDynamicObjectCollection("sim_original_bill_item");

        DynamicObject goodsSeq = null;
        DynamicObject goodsDisSeq = null;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject dItem = items.get(i);
            // Rows are compared by the string form of their pk; only the first matching row is
            // handled because of the break after the type checks.
            if (!entryid.equals(dItem.getPkValue().toString())) {
                continue;
            }
            if ("2".equals(dItem.getString("rowtype"))) {
                goodsSeq = items.get(i);
                // The bounds check keeps a type "2" row in the last position from reading past the
                // end; such a row simply has no goodsDisSeq.
                if (i + 1 < items.size() && "1".equals(items.get(i + 1).getString("rowtype"))) {
                    goodsDisSeq = items.get(i + 1);
                }
            } else if ("1".equals(dItem.getString("rowtype"))) {
                goodsDisSeq = items.get(i);
                // A type "1" row at index 0 has no predecessor, so errmsg is set and goodsSeq
                // stays null; data is still returned.
                if ((i - 1) > -1) {
                    if ("2".equals(items.get(i - 1).getString("rowtype"))) {
                        goodsSeq = items.get(i - 1);
                    } else {
                        result.put("errmsg", ResManager.loadKDString("\u5546\u54c1\u4fe1\u606f\u4e2d\u6298\u6263\u884c\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5546\u54c1\u884c\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u7684\u5408\u6cd5\u6027", "OriginalBillFormEditUtil_10", "imc-sim-service", new Object[0]));
                    }
                } else {
                    result.put("errmsg", ResManager.loadKDString("\u5546\u54c1\u4fe1\u606f\u4e2d\u6298\u6263\u884c\u4e0d\u80fd\u662f\u7b2c\u4e00\u884c\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u7684\u5408\u6cd5\u6027", "OriginalBillFormEditUtil_11", "imc-sim-service", new Object[0]));
                }
            } else if ("0".equals(dItem.getString("rowtype"))) {
                // A type "0" row is returned as goodsSeq alone, with no partner row looked up.
                goodsSeq = items.get(i);
            }
            break;
        }

        // When no row matches, both row entries are null and no errmsg is set, so callers must
        // test the rows for null as well as checking errmsg.
        result.put("data", data);
        result.put("goodsSeq", goodsSeq);
        result.put("goodsDisSeq", goodsDisSeq);
        return result;

    }

    /**
     * Returns an empty string when infoCode passes, otherwise the first failure message; a failed
     * check never throws here. billNo may hold several comma-separated numbers, all excluded from
     * the duplicate search. A non-blank billCheck suppresses the duplicate message.
     */
    public static String checkInfoCode(String infoCode, String billNo, String billCheck, Long orgId) {
        QFilter qFilter = new QFilter("infocode", "=", infoCode).and("billno", "not in", billNo.split(","));
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "id,infocode,billno", qFilter.toArray());

        // Example: code X already on bill B2 while checking B1 returns a message naming B2, the
        // first one found. The callers in this class pass a null billCheck, so for them this rule
        // always applies.
        if (originalBills.length > 0 && StringUtils.isBlank(billCheck)) {
            return String.format(ResManager.loadKDString("\u7ea2\u5b57\u4fe1\u606f\u8868/\u7ea2\u5b57\u786e\u8ba4\u5355\u7f16\u53f7%1$s\u5df2\u5173\u8054\u5355\u636e%2$s", "OriginalBillFormEditUtil_12", "imc-sim-service", new Object[0]), infoCode, originalBills[0].getString("billno"));
        }
        qFilter = new QFilter("infocode", "=", infoCode);
        // Red info rows are limited to the given org, so the same code stored under another org is
        // not seen here.
        qFilter.and("org", "=", orgId);
        DynamicObject[] redInfoList = BusinessDataServiceHelper.load("sim_red_info", "id,infocode,infostatus,status,billstatus", qFilter.toArray());
        if (redInfoList.length > 0) {
            for (DynamicObject redInfo : redInfoList) {
                // The relation lookup runs only for an exact code match; any linked invoice that
                // passes the status filter in getRelationsByTBillIdWorkBench rejects the code.
                if (infoCode.equals(redInfo.getString("infocode"))) {
                    DynamicObject[] relations = getRelationsByTBillIdWorkBench(redInfo.getPkValue());
                    if (relations.length > 0) {
                        return String.format(ResManager.loadKDString("\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7/\u7ea2\u5b57\u786e\u8ba4\u5355\u7f16\u53f7%s\u5df2\u5173\u8054\u5176\u4ed6\u5355\u636e", "OriginalBillFormEditUtil_13", "imc-sim-service", new Object[0]), infoCode);
                    }
                }
                // Each row is checked in this order: linked invoices, info status plus status "3",
                // billstatus audited or no approval needed, then a 16-character code. The first
                // failing row and check decides the message.
                if (!RedInfoConstant.isAuditSuccess(redInfo.getString("infostatus")) || !"3".equals(redInfo.getString("status"))) {
                    return String.format(ResManager.loadKDString("\u5355\u636e%s\u7ea2\u5b57\u4fe1\u606f\u8868\u72b6\u6001\u4e3a\u975e'\u5ba1\u6838\u901a\u8fc7'\u72b6\u6001\uff0c\u4e0d\u5141\u8bb8\u5f00\u7968",
                            "OriginalBillFormEditUtil_14", "imc-sim-service", new Object[0]), billNo);
                }
                if (!(BillStatusEnum.AUDIT_SUCCESS.getCode().equals(redInfo.getString("billstatus"))
                        || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(redInfo.getString("billstatus")))) {
                    return String.format(ResManager.loadKDString("\u5355\u636e%s\u7ea2\u5b57\u4fe1\u606f\u8868\u5185\u90e8\u5ba1\u6838\u72b6\u6001\u4e3a\u975e'\u5df2\u5ba1\u6838'\u6216'\u65e0\u9700\u5ba1\u6279'\u72b6\u6001\uff0c\u4e0d\u5141\u8bb8\u5f00\u7968",
                            "OriginalBillFormEditUtil_15", "imc-sim-service", new Object[0]), billNo);
                }
                if (StringUtils.isBlank(redInfo.getString("infocode")) || redInfo.getString("infocode").length() != 16) {
                    return String.format(ResManager.loadKDString("\u5355\u636e%s\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7\u4e0d\u5408\u6cd5\uff0816\u4f4d\u6570\u5b57\uff09",
                            "OriginalBillFormEditUtil_16", "imc-sim-service", new Object[0]), billNo);
                }
            }
        }
        // An empty string also results when no red info row exists for the code in this org.
        return "";
    }

    /**
     * 通过红字单据ID，校验是否已经关联蓝票（工作台中）,已经作废的发票 可以重新关联
     *
     * @param redInfoId 红字单据ID
     * @return 已经关联的蓝票信息
     */
    private static DynamicObject[] getRelationsByTBillIdWorkBench(Object redInfoId) {
        // Relations flagged isdelete Y are ignored. The bills linked to the red info are found first;
        // of their relations, those whose ttable is the red info table are dropped, so only links to invoices count.
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", redInfoId).and("isdelete", "!=", "Y").toArray())).map(o -> o.get("sbillid")).toArray();
        // The second query loads every relation of those bills, so links from the same bills to
        // other targets are inspected too.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"),
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray());
        if (relations.length < 1) {
            return new DynamicObject[0];
        }
        //筛选ttable不是红字信息表的关联关系
        List<DynamicObject> blueRelationList = Arrays.stream(relations).filter(o -> !"sim_red_info".equals(o.getString("ttable")))
                .collect(Collectors.toList());
        if (blueRelationList.size() < 1) {
            return new DynamicObject[0];
        }
        // Relations are keyed by the tbillid string and a duplicate keeps the later row; only the
        // keys are used afterwards, as the ids of invoices to load.
        Map<Object, DynamicObject> blueRelationMap = blueRelationList.stream().collect(Collectors.toMap(k -> k.getString("tbillid"), v -> v, (v1, v2) -> v2));
        //根据蓝票id查询出蓝票
        DynamicObject[] invoices = BusinessDataServiceHelper.load(blueRelationMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        //筛选蓝票未作废  被作废的蓝票不计算在内
        List<DynamicObject> invoiceList = Arrays.stream(invoices).filter(o -> !o.getString("invoicestatus").equals("6")).collect(Collectors.toList());
        if (invoiceList.size() < 1) {
            return new DynamicObject[0];
        }
        // checkInfoCode only tests the length of this array, so the invoice rows themselves are
        // not read further in this class.
        return invoiceList.toArray(new DynamicObject[0]);
    }

    /**
     * Validates a newly entered info code, then either copies data from the red info or checks the
     * code against the bill, depending on billsource.
     */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        // 校验信息表编号是否已被关联及其状态
        if (StringUtils.isNotBlank(newValue)) {
            // checkInfoCode runs before the format check, so duplicate and status messages take
            // priority over a bad format; its message is thrown unchanged.
            String result = checkInfoCode(newValue.toString(), billNo.toString(), null,
                    DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }
        // The page cache entry callBackRedInfo waives the format check for a single change. It is
        // removed right after whether or not it was set, so the next edit is checked again.
        if (StringUtils.isNotBlank((String) newValue) && !RegexUtil.isRedInfoCode((String) newValue) && StringUtils.isBlank(plugin.getPageCache().get("callBackRedInfo"))) {
            throw new KDBizException(ResManager.loadKDString("\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7\u4e0d\u5408\u6cd5\uff0816\u4f4d\u6570\u5b57\uff09", "OriginalBillFormEditUtil_17", "imc-sim-service", new Object[0]));
        }
        plugin.getPageCache().remove("callBackRedInfo");
        DynamicObject bill = plugin.getView().getModel().getDataEntity(true);
        // billsource "6" copies red info data through OriginalBillPluginCopyRedInfoControl; every
        // other source only has RedInfoHelper check the code against the current bill entity.
        boolean addNew = "6".equals(plugin.getView().getModel().getValue("billsource"));
        if (!addNew) {
            RedInfoHelper.checkRedInfo((String) newValue, bill);
        } else {
            OriginalBillPluginCopyRedInfoControl.copyRedInfo(plugin, (String) newValue);
        }
    }

    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        // Clearing the code on a bill that OriginalBillPluginCopyRedInfoControl reports as filled
        // from an invoice deletes every item row and the itemType cache entry.
        if (StringUtils.isBlank(newValue) && OriginalBillPluginCopyRedInfoControl.isFromInvoice(plugin)) {
            plugin.getView().getModel().deleteEntryData("sim_original_bill_item");
            plugin.getPageCache().remove("itemType");
        }
        // A bad format gives an error tip only; the value stays in the field.
        if (StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceCode(newValue.toString())) {
            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53d1\u7968\u4ee3\u7801", "OriginalBillFormEditUtil_18", "imc-sim-service", new Object[0]));
        }
    }

    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        // The type and ele-paper flag are read as strings, so a null model value becomes "null"
        // and counts as neither.
        String invoiceType = String.valueOf(plugin.getView().getModel().getValue("invoicetype"));
        String isElePaper = String.valueOf(plugin.getView().getModel().getValue("iselepaper"));
        // For all-e or ele-paper bills a number passes if it matches either the all-e pattern or
        // RegexUtil.isInvoiceNo; other bills accept only isInvoiceNo. A blank value is never
        // flagged.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            String invoiceNoStr = String.valueOf(newValue);
            boolean isInvoiceNoSuccess = RegexUtil.isAllEInvoiceNo(invoiceNoStr) || RegexUtil.isInvoiceNo(invoiceNoStr);
            if (!StringUtils.isBlank(newValue) && !isInvoiceNoSuccess) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53d1\u7968\u53f7\u7801", "OriginalBillFormEditUtil_19", "imc-sim-service", new Object[0]));
            }
        } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceNo(String.valueOf(newValue))) {
            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53d1\u7968\u53f7\u7801", "OriginalBillFormEditUtil_19", "imc-sim-service", new Object[0]));
        }
    }

    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // A null date is skipped. A date later than now gives an error tip but stays in the field;
        // checkOriginalInvoice enforces the same rule by throwing at save time.
        if (null != newValue) {
            Date issuetiem = (Date) newValue;
            if (System.currentTimeMillis() < issuetiem.getTime()) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("'\u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f'\u4e0d\u80fd\u5927\u4e8e\u5f53\u524d\u65f6\u95f4\uff0c\u8bf7\u4fee\u6539", "OriginalBillFormEditUtil_20", "imc-sim-service", new Object[0]));
            }
        }
    }

    /**
     * Save-time check of the red-flush reference fields on a bill; every failure throws
     * KDBizException, and the checks run in the order below.
     */
    public static void checkBillRedInfoDO(DynamicObject originalBill) {
        String originalInvoiceCode = originalBill.getString("blueinvoicecode");
        String originalInvoiceNo = originalBill.getString("blueinvoiceno");
        String infoCode = originalBill.getString("infocode");
        Object originalIssueTime = originalBill.get("originalissuetime");
        String applicant = originalBill.getString("applicant");
        String invType = originalBill.getString("invoicetype");
        //如果applicant为空，并且发票种类是专票 提示选择申请方
        if (StringUtils.isBlank(applicant) && InvoiceUtils.isSpecialInvoice(invType)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7533\u8bf7\u65b9\u3002", "OriginalBillFormEditUtil_21", "imc-sim-service", new Object[0]));
        }
        // Only a seller applicant gets the blue-invoice checks. The last argument is true when
        // infocode is blank, which makes the blue code, number and issue time mandatory there.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            checkOriginalInvoice(originalBill, originalInvoiceCode, originalInvoiceNo, originalIssueTime, StringUtils.isBlank(infoCode));
        }
        // A buyer applicant, deducted or not, must supply an info code.
        if ((RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant) || RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant))
                && StringUtils.isBlank(infoCode)) {
            throw new KDBizException(ResManager.loadKDString("\u8d2d\u65b9\u7533\u8bf7\u4fe1\u606f\u8868\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "OriginalBillFormEditUtil_22", "imc-sim-service", new Object[0]));
        }
        // Any non-blank code, whatever the applicant, goes through checkInfoCode, with the bill's
        // own billno excluded from the duplicate search.
        if (StringUtils.isNotBlank(infoCode)) {
            String result = checkInfoCode(infoCode, originalBill.getString("billno"), null,
                    DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }
        // 只有普票需要校验这些，专票不用校验
        if (InvoiceUtils.isNormalInvoice(invType)) {
            // For normal types either a complete blue code and number or an info code is required.
            // Example: code filled, number blank and no info code throws.
            if ((StringUtils.isBlank(originalInvoiceCode) || StringUtils.isBlank(originalInvoiceNo))
                    && StringUtils.isBlank(infoCode)) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u8865\u5f55\u539f\u84dd\u7968\u4fe1\u606f\uff0c\u6216\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7", "OriginalBillFormEditUtil_23", "imc-sim-service", new Object[0]));
            }
        }
    }

    /**
     * Checks the blue invoice fields. When both code and number are present, it also compares the
     * bill with that invoice in sim_vatinvoice. redIsNull tells whether the info code is blank.
     */
    public static void checkOriginalInvoice(DynamicObject bill, String originalInvoiceCode, String originalInvoiceNo, Object issueTime, boolean redIsNull) {
        String applicant = bill.getString("applicant");
        // The required-field checks apply only to a seller applicant with no info code; format
        // checks need only a seller applicant.
        if (redIsNull && StringUtils.isBlank(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u4e0d\u80fd\u4e3a\u7a7a", "OriginalBillFormEditUtil_24", "imc-sim-service", new Object[0]));
        }
        if (redIsNull && StringUtils.isBlank(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a", "OriginalBillFormEditUtil_25", "imc-sim-service", new Object[0]));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u683c\u5f0f\u9519\u8bef", "OriginalBillFormEditUtil_26", "imc-sim-service", new Object[0]));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u683c\u5f0f\u9519\u8bef", "OriginalBillFormEditUtil_27", "imc-sim-service", new Object[0]));
        }
        if (redIsNull && issueTime == null && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("\u9500\u65b9\u7533\u8bf7\u65f6\u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a", "OriginalBillFormEditUtil_28", "imc-sim-service", new Object[0]));
        }
        // The future-date check applies to any applicant whenever a date is present.
        if (null != issueTime) {
            Date issueDate = (Date) issueTime;
            if (issueDate.after(new Date())) {
                throw new KDBizException(ResManager.loadKDString("\u9500\u65b9\u7533\u8bf7\u65f6\u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u5f53\u524d\u65f6\u95f4", "OriginalBillFormEditUtil_29", "imc-sim-service", new Object[0]));
            }
        }
        // Without both code and number there is nothing to look up, so all comparisons against the
        // blue invoice are skipped.
        if (StringUtils.isBlank(originalInvoiceNo) || StringUtils.isBlank(originalInvoiceCode)) {
            return;
        }
        String confirmInvoiceType = bill.getString("invoicetype");
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "remainredamount,canredtaxamount,buyername,buyertaxno,invoicetype,salername,salertaxno"
                , InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
        // A blue invoice that cannot be found is not an error here; only a found invoice is
        // compared.
        if (invoice == null) {
            return;
        }
        // Buyer name and tax number must equal the invoice's values exactly, with no trimming or
        // case folding.
        if (!bill.getString("buyername").equals(invoice.getString("buyername"))) {
            throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u8d2d\u65b9\u540d\u79f0\u4e0e\u539f\u84dd\u7968\u8d2d\u65b9\u540d\u79f0\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_30", "imc-sim-service", new Object[0]));
        }
        if (!bill.getString("buyertaxno").equals(invoice.getString("buyertaxno"))) {
            throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u8d2d\u65b9\u7a0e\u53f7\u4e0e\u539f\u84dd\u7968\u8d2d\u65b9\u7a0e\u53f7\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_31", "imc-sim-service", new Object[0]));
        }
        String invoiceType = invoice.getString("invoicetype");
        // Type families must match: a special blue invoice needs a special bill type and a normal
        // one a normal bill type. Types in neither family are not compared.
        if (InvoiceUtils.isSpecialInvoice(invoiceType) && (!InvoiceUtils.isSpecialInvoice(confirmInvoiceType))) {
            throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u53d1\u7968\u79cd\u7c7b\u4e0e\u539f\u84dd\u7968\u53d1\u7968\u79cd\u7c7b\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_32", "imc-sim-service", new Object[0]));
        }
        if (InvoiceUtils.isNormalInvoice(invoiceType) && (!InvoiceUtils.isNormalInvoice(confirmInvoiceType))) {
            throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u53d1\u7968\u79cd\u7c7b\u4e0e\u539f\u84dd\u7968\u53d1\u7968\u79cd\u7c7b\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_32", "imc-sim-service", new Object[0]));
        }
        // Absolute values are compared, so an invoiceamount of -120.00 against a remainredamount
        // of 100.00 throws and reports 100.00.
        if (bill.getBigDecimal("invoiceamount").abs().compareTo(invoice.getBigDecimal("remainredamount")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u91d1\u989d\u8d85\u8fc7\u5269\u4f59\u53ef\u7ea2\u51b2\u91d1\u989d\uff0c\u65e0\u6cd5\u4fdd\u5b58\uff0c\u5269\u4f59\u53ef\u7ea2\u51b2\u91d1\u989d\u4e3a%s",
                    "OriginalBillFormEditUtil_33", "imc-sim-service", new Object[0]), invoice.getBigDecimal("remainredamount").setScale(2, RoundingMode.HALF_UP)));
        }
        // Tax is checked the same way, against canredtaxamount.
        if (bill.getBigDecimal("totaltax").abs().compareTo(invoice.getBigDecimal("canredtaxamount")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u7a0e\u989d\u8d85\u8fc7\u5269\u4f59\u53ef\u7ea2\u51b2\u7a0e\u989d\uff0c\u65e0\u6cd5\u4fdd\u5b58\uff0c\u5269\u4f59\u53ef\u7ea2\u51b2\u7a0e\u989d\u4e3a%s",
                    "OriginalBillFormEditUtil_34", "imc-sim-service", new Object[0]), invoice.getBigDecimal("canredtaxamount").setScale(2, RoundingMode.HALF_UP)));
        }
        // The seller on the blue invoice must match the seller info bound to the bill's org, by
        // name and by tax number.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        SaleInfo sale = TaxUtils.getSaleInfoByOrg(orgId);
        if (!invoice.getString("salername").equals(sale.getSaleName())) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u7ed1\u5b9a\u7684\u4f01\u4e1a\u9500\u65b9\u540d\u79f0\u4e0e\u539f\u84dd\u7968\u9500\u65b9\u540d\u79f0\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_35", "imc-sim-service", new Object[0]));
        }
        if (!invoice.getString("salertaxno").equals(sale.getSaleTaxNo())) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u7ed1\u5b9a\u7684\u4f01\u4e1a\u9500\u65b9\u7a0e\u53f7\u4e0e\u539f\u84dd\u7968\u9500\u65b9\u7a0e\u53f7\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58",
                    "OriginalBillFormEditUtil_36", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * Validates, and in auto mode fills, the blue-invoice fields of bills whose type is not
     * special and whose billproperties is not "1". Errors are collected per bill rather than
     * thrown. Bills whose fields were changed are returned in updateList.
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean isAuto, Boolean isSave) {
        ArrayList<String> errMsgList = Lists.newArrayListWithCapacity(bills.length);
        ArrayList<DynamicObject> updateList = Lists.newArrayListWithCapacity(bills.length);
        for (DynamicObject bill : bills) {
            String invoiceType = bill.getString("invoicetype");
            String billno = bill.getString("billno");
            //非专票的红字单据校验待冲蓝票信息, 卷票也需要补充红冲信息
            if (!InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype")) &&
                    !"1".equals(bill.getString("billproperties"))) {
                // In save mode a bill with neither blue code nor number is accepted, and its blue
                // type and issue time are cleared.
                if (StringUtils.isBlank(bill.getString("blueinvoicecode"))
                        && StringUtils.isBlank(bill.getString("blueinvoiceno")) && isSave) {
                    bill.set("blueinvoicetype", "");
                    bill.set("originalissuetime", null);
                } else if (!isSave && (StringUtils.isBlank(bill.getString("blueinvoicecode"))
                        && StringUtils.isBlank(bill.getString("blueinvoiceno")) &&
                        !InvoiceUtils.isAllEInvoice(invoiceType))) {
                    // Outside save mode, both blank is an error unless the type is all-e; all-e
                    // bills with both blank fall through to the checks below.
                    errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u3001\u5f85\u51b2\u84dd\u7968\u53f7\u7801 \u4e0d\u80fd\u4e3a\u7a7a",
                            "OriginalBillFormEditUtil_37", "imc-sim-service", new Object[0]), billno));
                } else {
                    // isAllEle is true for any type that is not all-e, or for an ele-paper bill;
                    // only then is a number without a code rejected. A code without a number is
                    // rejected for every type. Example: an all-e bill that is not ele-paper may
                    // carry just a number.
                    boolean isAllEle = !InvoiceUtils.isAllEInvoice(invoiceType) ||
                            AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
                    if ((isAllEle && StringUtils.isBlank(bill.getString("blueinvoicecode"))
                            && StringUtils.isNotBlank(bill.getString("blueinvoiceno")))
                            || (StringUtils.isNotBlank(bill.getString("blueinvoicecode"))
                            && StringUtils.isBlank(bill.getString("blueinvoiceno")))) {
                        errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u3001\u5f85\u51b2\u84dd\u7968\u53f7\u7801 \u9700\u540c\u65f6\u4e0d\u4e3a\u7a7a\u6216\u540c\u65f6\u4e3a\u7a7a",
                                "OriginalBillFormEditUtil_38", "imc-sim-service", new Object[0]), billno));
                    } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && !RegexUtil.isInvoiceCode(bill.getString("blueinvoicecode"))) {
                        // Code and number formats are checked with RegexUtil only for types that
                        // are not all-e.
                        errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u683c\u5f0f\u4e0d\u6b63\u786e",
                                "OriginalBillFormEditUtil_39", "imc-sim-service", new Object[0]), billno));
                    } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && !RegexUtil.isInvoiceNo(bill.getString("blueinvoiceno"))) {
                        errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u683c\u5f0f\u4e0d\u6b63\u786e",
                                "OriginalBillFormEditUtil_40", "imc-sim-service", new Object[0]), billno));
                    } else {
                        // All-e numbers may match either isInvoiceNo or the all-e number pattern;
                        // a failure skips the rest of this bill.
                        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                            String invoiceNo = bill.getString("blueinvoiceno");
                            boolean isInvoiceNoSuccess = RegexUtil.isInvoiceNo(invoiceNo) || RegexUtil.isAllEInvoiceNo(invoiceNo);
                            if (!isInvoiceNoSuccess) {
                                errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u683c\u5f0f\u4e0d\u6b63\u786e",
                                        "OriginalBillFormEditUtil_40", "imc-sim-service", new Object[0]), billno));
                                continue;
                            }
                        }
                        // The completion step runs when any one of blue type, red reason or issue
                        // time is blank; issue time is read as a string for the blank test.
                        if (StringUtils.isBlank(bill.getString("blueinvoicetype"))
                                || StringUtils.isBlank(bill.getString("redreason"))
                                || StringUtils.isBlank(bill.getString("originalissuetime"))) {
                            //自动补充时按待冲蓝票回填，否则提示补充完整
                            if (!isAuto) {
                                errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u8bf7\u5c06 \u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u3001\u51b2\u7ea2\u539f\u56e0\u3001\u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f \u8865\u5145\u5b8c\u6574",
                                        "OriginalBillFormEditUtil_43", "imc-sim-service", new Object[0]), billno));
                                continue;
                            }
                            // Only the first matching invoice is used.
                            DynamicObject[] blueInvoices = checkBlueInvoceIsExsit(bill);
                            if (blueInvoices.length > 0) {
                                if ("6".equals(blueInvoices[0].getString("invoicestatus")) || "3".equals(blueInvoices[0].getString("invoicestatus"))) {
                                    errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u5df2\u7ea2\u51b2\u6216\u5df2\u4f5c\u5e9f",
                                            "OriginalBillFormEditUtil_41", "imc-sim-service", new Object[0]), billno));
                                }
                                // Blue type and issue time are copied from the invoice. The reason
                                // is set to INVOICE_ERR, replacing any reason already present.
                                bill.set("blueinvoicetype", blueInvoices[0].getString("invoicetype"));
                                bill.set("originalissuetime", blueInvoices[0].getDate("issuetime"));
                                bill.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                                updateList.add(bill);
                            } else {
                                // With no invoice found, the user must have entered blue type and
                                // issue time; only the reason can be defaulted.
                                if (StringUtils.isBlank(bill.getString("blueinvoicetype"))
                                        || StringUtils.isBlank(bill.getString("originalissuetime"))) {
                                    errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b \u6216 \u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f\u8bf7\u8865\u5145\u5b8c\u6574",
                                            "OriginalBillFormEditUtil_42", "imc-sim-service", new Object[0]), billno));
                                    continue;
                                }
                                // A blank reason, or one not among RedReasonEnum's codes, is
                                // replaced with INVOICE_ERR.
                                if (StringUtils.isBlank(bill.getString("redreason"))
                                        || !RedReasonEnum.getAllTypeCode().contains(bill.getString("redreason"))) {
                                    bill.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                                    updateList.add(bill);
                                }
                            }
                        }
                        // Volume bills must point at a volume blue invoice. This check runs after
                        // the fill, so an auto-filled blue type is checked too.
                        if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getString("invoicetype")) &&
                                !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getString("blueinvoicetype"))) {
                            errMsgList.add(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5377\u7968\u7684\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u5377\u7968",
                                    "OriginalBillFormEditUtil_44", "imc-sim-service", new Object[0]), billno));
                        }
                    }
                }
            }
        }
        // Both lists are always set, and they are empty when no bill qualifies or every bill
        // passes.
        CheckResult result = new CheckResult();
        result.setErrMsgList(errMsgList);
        result.setUpdateList(updateList);
        return result;
    }

    /**
     * Finds the blue invoices with the bill's code and number for the fill in
     * checkNormalRedReasonInfo.
     */
    private static DynamicObject[] checkBlueInvoceIsExsit(DynamicObject bill) {
        // Only invoices with issuestatus ok and a blue issue type match.
        QFilter filter = new QFilter("invoicecode", "=", bill.getString("blueinvoicecode"))
                .and("invoiceno", "=", bill.getString("blueinvoiceno")).and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        // A volume bill searches only volume invoices; any other bill excludes every special type.
        if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getString("invoicetype"))) {
            filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
        } else {
            filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true)
                , new QFilter[]{filter});
    }

    /**
     * 红字确认单编号修改事件
     *
     * @param plugin   当前插件
     * @param newValue 新值
     * @param oldValue 旧值
     */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // The early return compares references, so it only catches an unchanged value passed as
        // the same object. A blank new value also leaves every field untouched.
        if (newValue == oldValue) {
            return;
        }
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        IDataModel model = plugin.getView().getModel();
        // 获取当前单据组织
        Object value = model.getValue("orgid");
        // The org comes from a base-data object, a raw Long, or else the request context.
        Long orgId;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getLong("id");
        } else if (value instanceof Long) {
            orgId = (Long) value;
        } else {
            orgId = RequestContext.get().getOrgId();
        }

        // 查询红字确认单
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgId);
        // The number filter is combined with ImcBaseDataHelper's org filter, so a confirm bill of
        // another org is reported as not found.
        QFilter numberFilter = new QFilter("number", "=", newValue);
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter[]{numberFilter, baseDataFilter});
        // Every rejection path clears issue time, blue number and blue type through emptyValue and
        // shows an error. The entered number and redreason stay as they are.
        if (redConfirmBills.length == 0) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u5f53\u524d\u7ea2\u5b57\u786e\u8ba4\u5355", "OriginalBillFormEditUtil_45"
                    , "imc-sim-service", new Object[0]));
            return;
        }
        // 检验:上传状态 已录入
        String uploadStatus = redConfirmBills[0].getString("uploadstatus");
        // 红字确认单开票状态
        String issueStatus = redConfirmBills[0].getString("issuestatus");
        // 发票种类
        String invoiceType = redConfirmBills[0].getString("invoicetype");
        // 来源
        String source = redConfirmBills[0].getString("source");
        // 当前单据发票种类
        Object viewInvoiceType = model.getValue("invoicetype");
        // Checks run in order and stop at the first failure: uploadstatus "1", issuestatus "2",
        // the same invoice type as the bill, then a source other than "5".
        if (!"1".equals(uploadStatus)) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ea2\u5b57\u786e\u8ba4\u5355\u975e\u5df2\u5f55\u5165",
                    "OriginalBillFormEditUtil_46", "imc-sim-service", new Object[0]));
            return;
        }
        if (!"2".equals(issueStatus)) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ea2\u5b57\u786e\u8ba4\u5355\u975e\u672a\u5f00\u7968\u72b6\u6001",
                    "OriginalBillFormEditUtil_47", "imc-sim-service", new Object[0]));
            return;
        }
        // Both types are compared as strings, so a null on either side becomes "null".
        if (!String.valueOf(invoiceType).equals(String.valueOf(viewInvoiceType))) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ea2\u5b57\u786e\u8ba4\u5355\u53d1\u7968\u7c7b\u578b\u548c\u5f53\u524d\u5355\u636e\u53d1\u7968\u7c7b\u578b\u4e0d\u4e00\u81f4",
                    "OriginalBillFormEditUtil_48", "imc-sim-service", new Object[0]));
            return;
        }
        if ("5".equals(source)) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ea2\u5b57\u786e\u8ba4\u5355\u5df2\u7ecf\u88ab\u5360\u7528",
                    "OriginalBillFormEditUtil_49", "imc-sim-service", new Object[0]));
            return;
        }
        // Only the first loaded confirm bill is copied. The blue invoice code is not set here, and
        // RedConfirmHelper maps the reason into the bill's reason codes.
        model.setValue("originalissuetime", redConfirmBills[0].get("originalissuetime"));
        model.setValue("blueinvoiceno", redConfirmBills[0].get("originalinvoiceno"));
        model.setValue("blueinvoicetype", redConfirmBills[0].get("originalinvoicetype"));
        model.setValue("redreason", RedConfirmHelper.matchBillRedReason(redConfirmBills[0].getString("redreason")));
    }


    /**
     * Clears the three fields that editRedConfirmBill fills; redreason is left as it is.
     */
    private static void emptyValue(IDataModel model) {
        model.setValue("originalissuetime", null);
        model.setValue("blueinvoiceno", null);
        model.setValue("blueinvoicetype", null);
    }

    /**
     * 校验全电或纸电同号红字单据的待冲蓝票代码、号码格式
     *
     * @param bill 原始单据
     */
    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        // Only all-e or ele-paper bills with billproperties "-1" are checked; all others return at
        // once.
        boolean isEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
        if (!isEle) {
            return;
        }
        if (!"-1".equals(bill.getString("billproperties"))) {
            return;
        }
        String originalInvoiceNo = bill.getString("blueinvoiceno");
        String originalInvoiceCode = bill.getString("blueinvoicecode");

        // With a blank code nothing is checked, not even the number. Once a code is present, both
        // code and number must match the RegexUtil patterns.
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u683c\u5f0f\u9519\u8bef", "OriginalBillFormEditUtil_26", "imc-sim-service", new Object[0]));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u683c\u5f0f\u9519\u8bef", "OriginalBillFormEditUtil_27", "imc-sim-service", new Object[0]));
        }

    }

}
