/*
 * Submits selected original bills for invoice issuing and reports the per-bill outcome in a result
 * dialog, and builds a pending invoice from a red-info record. issuePush loads the bills in
 * configurable pages through loadBillPage and validates each one. It stamps the valid bills with
 * the device, terminal and account values from returnData and passes them to
 * IssueInvoiceControlHelper.issueInvoice. It then matches the returned failures back to bills to
 * fill the dialog rows. checkBillDev and checkOnlyType are separate batch guards: the first checks
 * device numbers, the second rejects mixing all-electronic or electronic-paper bills with other
 * VAT bills.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 提交开票-关联原始单跳转
 */
public class OriginalBillPluginIssueControl {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginIssueControl.class);
    /**
     * Form key of the dialog that issuePush opens at its end to list the per-bill results.
     */
    private static final String SIM_ISSUE_RESULT = "sim_issue_result";

    /**
     * 跳转前组装待开票数据
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo) {
        return genWaitInvoice(redInfo, false);
    }

    /**
     * With isNew false, a stored sim_vatinvoice with the same infocode and an invoicestatus other
     * than "6" is returned untouched. A fresh pending invoice is built only when isNew is true or
     * no such record exists.
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo, boolean isNew) {
        // 已生成待开票数据的话，就直接使用，而不是每次覆盖
        DynamicObject waitInvoice = null;
        if (!isNew) {
            waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("infocode", "=", redInfo.getString("infocode")).and("invoicestatus", "!=", "6").toArray());
        }
        if (waitInvoice == null) {
            waitInvoice = RedInfoHelper.redInfoToInvoice(redInfo);
            AbstractBillSplitServiceImpl.buildMainInvoiceData(waitInvoice);
            // The buyer type code is "11" when the red info's infosource is "6", compared ignoring
            // case, and "4" otherwise.
            waitInvoice.set("buyertype", redInfo.getString("infosource").equalsIgnoreCase("6") ? "11" : "4");
            waitInvoice.set("billdate", new Date());
            // 清空待开票上的发票代码、号码
            waitInvoice.set("invoicecode", "");
            waitInvoice.set("invoiceno", "");
            waitInvoice.set("orderno", redInfo.getString("orderno"));
            waitInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        return waitInvoice;
    }

    /**
     * A missing returnData entry reads as null for the three strings and as false for the three
     * flags. Precondition: at least one bill must load from pks, because the title later reads
     * bills[0].
     */
    public static void issuePush(AbstractFormPlugin plugin, Object[] pks, Map<String, Object> returnData) {
        StringBuilder msg = new StringBuilder();
        DynamicObject[] bills = loadBillPage(pks);
        int sum = bills.length;
        int success = 0;
        int error = 0;

        // String.valueOf(null) yields "null", which parseBoolean turns into false, so an absent
        // key disables the flag rather than throwing.
        boolean is2MQ = Boolean.parseBoolean(String.valueOf(returnData.get("is2MQ")));
        // 金税设备编号
        String deviceNo = (String) returnData.get("deviceNo");
        // 终端编号
        String terminalNo = (String) returnData.get("terminalNo");
        // 开具人
        String account = (String) returnData.get("account");
        // 是否合并原始单开票
        boolean isMergeBill = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBill")));
        boolean isMergeBillDetail = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBillDetail")));

        // 合并开票前校验单据信息是否完整
        if (isMergeBill) {
            // The completeness check for merged issuing runs over every loaded bill before
            // validation, so it also covers bills that would later fail validation.
            BotpHelper.checkBillsComplete(bills);
        }

        List<Map<String, Object>> handleList = new ArrayList<>(bills.length);
        List<DynamicObject> verificationBills = Lists.newArrayList();
        //缓存验证结果
        BillCheckProcessDto process = new BillCheckProcessDto(true);
        for (DynamicObject bill : bills) {
            Map<String, Object> handleMap = Maps.newHashMap();
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, process);
            if (!apiResult.getSuccess()) {
                handleMap.put("billno", bill.getString("billno"));
                handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service"));
                handleMap.put("message", apiResult.getMessage());
                msg.append(String.format("%s:%s。<br>", bill.getString("billno"), apiResult.getMessage()));
                error++;
                // Bills failing validation go straight into the result list and never reach issueInvoice.
                handleList.add(handleMap);
            } else {
                verificationBills.add(bill);
            }
        }
        // issueInvoice is called only when at least one bill passed validation; otherwise the
        // dialog shows only the validation failures.
        if (verificationBills.size() > 0) {
            DynamicObject[] billArr = new DynamicObject[verificationBills.size()];
            // The channel is decided once, from the seller tax number of the first valid bill, and
            // that result applies to every bill in the batch.
            boolean isLqptChannel = EnterpriseHelper.isLqptChannel(verificationBills.get(0).getString("salertaxno"));
            for (int i = 0; i < verificationBills.size(); i++) {
                billArr[i] = verificationBills.get(i);
                billArr[i].set("jqbh", deviceNo);
                billArr[i].set("terminalno", terminalNo);
                billArr[i].set("account", account);
                // A drawer is looked up from the account only when an account was supplied and the
                // seller is not on that channel; otherwise the bill's drawer field is left as
                // loaded.
                if (Handle.isNotEmpty(account) && !isLqptChannel) {
                    billArr[i].set("drawer", AllEleAuthHelper.getDrawerByAccount(billArr[i].getString("salertaxno"), account));
                }
            }
            try {
                // is2MQ is passed to the helper as the integer 1 or 0.
                Map<String, Object> issueResult = IssueInvoiceControlHelper.issueInvoice(billArr, deviceNo, terminalNo, account, is2MQ ? 1 : 0, isMergeBill, isMergeBillDetail);
                //Key为单据ID或单据编号，Value为异常错误信息
                Map failedInfo = (Map) issueResult.get("failedInfo");
                // 成功张数
                success = billArr.length - failedInfo.size();
                error += failedInfo.size();
                for (DynamicObject verificationBill : verificationBills) {
                    // failedInfo may be keyed by primary key or by bill number, so the primary key
                    // is tried first and the bill number is the fallback.
                    Object message = failedInfo.get(verificationBill.getPkValue().toString());
                    // 按单据编号取异常信息
                    if (null == message) {
                        message = failedInfo.get(verificationBill.getString("billno"));
                    }

                    String billNo = verificationBill.getString("billno");
                    Map<String, Object> handleMap = Maps.newHashMap();
                    handleMap.put("billno", billNo);
                    // A failure keyed by primary key gets the localized "submission failed" text
                    // with the bill number prepended. A failure keyed by bill number is appended
                    // to msg as it stands, with no bill number or line break added.
                    if (failedInfo.containsKey(verificationBill.getPkValue().toString())) {
                        msg.append(String.format(ResManager.loadKDString("%1$s:单据提交失败。%2$s", "OriginalBillPluginIssueControl_1", "imc-sim-service"), billNo, message));
                        handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service"));
                        handleMap.put("message", message);
                    } else if (failedInfo.containsKey(verificationBill.getString("billno"))){
                        // 按单据编号记录的异常描述
                        msg.append(message);
                        handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service"));
                        handleMap.put("message", message);
                    } else {
                        // The success text says the bill went to the red-info list only for
                        // red-info bills that are not electronic paper; every other bill is
                        // reported as sent to the pending-invoice list.
                        if (BillHelper.isRedInfo(verificationBill) && !AllEleAuthHelper.isElePaper(verificationBill.getString("iselepaper"))) {
                            handleMap.put("message", ResManager.loadKDString("已提交至红字表列表", "OriginalBillPluginIssueControl_2", "imc-sim-service"));
                        } else {
                            handleMap.put("message", ResManager.loadKDString("已提交至待开发票列表", "OriginalBillPluginIssueControl_3", "imc-sim-service"));
                        }
                        handleMap.put("status", ResManager.loadKDString("成功", "OriginalBillPluginIssueControl_4", "imc-sim-service"));
                    }
                    handleList.add(handleMap);
                }
            } catch (MsgException e) {
                LOGGER.error("提交失败：", e);
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "OriginalBillPluginIssueControl_5", "imc-sim-service");
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "OriginalBillPluginIssueControl_6", "imc-sim-service");
                }
                plugin.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                return;
            } catch (Exception e) {
                // Any other failure is logged and rethrown as a business exception that carries
                // the original message.
                LOGGER.error("提交失败：", e);
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败,%s", "OriginalBillPluginIssueControl_7", "imc-sim-service"), e.getMessage()));
            }
        }

        String labelTitleStr;
        // The title wording depends only on the first loaded bill. The counts are sum, success and
        // error, in that order, filling the %1$s to %3$s placeholders.
        if (BillHelper.isRedInfo(bills[0])) {
            labelTitleStr = String.format(ResManager.loadKDString("本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。请前往红字信息表列表操作红冲。", "OriginalBillPluginIssueControl_15", "imc-sim-service"),
                    sum, success, error);
        } else {
            String first = ResManager.loadKDString("本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。", "OriginalBillPluginIssueControl_14", "imc-sim-service");
            if (success > 0) {
                labelTitleStr = String.format(
                        first.concat(ResManager.loadKDString("请前往已开发票查询开具成功的发票，待开发票列表查看开具中的发票。", "OriginalBillPluginIssueControl_8",
                                "imc-sim-service")),
                        sum, success, error);
            } else {
                labelTitleStr = String.format(first, sum, success, error);
            }
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("title", labelTitleStr);
        customParams.put("msg", msg.toString());
        // hasMore is true when more than five bills were submitted in total, whether or not they
        // passed validation.
        customParams.put("hasMore", sum > 5);
        customParams.put("listdata", handleList);
        ViewUtil.openDialog(plugin, customParams, SIM_ISSUE_RESULT, "quick_issue");
    }

    /**
     * 提交开票-分页查询
     */
    private static DynamicObject[] loadBillPage(Object[] billIds) {
        // 原始单全部字段
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        // 按原始单序号降序
        String orderby = "originbillseq desc";

        // The page size comes from the sim_orginal_bill_query configuration. A value of 1 or less
        // loads all ids in a single query.
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();
        if (size > 1) {
            long start = System.currentTimeMillis();
            List<Object> pageIds = new ArrayList<>(size);
            List<DynamicObject> dataList = new ArrayList<>(size);
            for (int i = 0; i < billIds.length; i++) {
                // A page is flushed when the index reaches a multiple of size and the page already
                // holds ids. For example, 7 ids with size 3 flush ids 0–2 at i=3 and ids 3–5 at
                // i=6, and the remaining id 6 is loaded after the loop.
                if (i % size == 0 && !pageIds.isEmpty()) {
                    // Each page is sorted descending on its own, so the combined list is ordered
                    // only within each page, not across pages.
                    DynamicObject[] dataArray = BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", pageIds).toArray(), orderby);
                    if (dataArray != null) {
                        for (DynamicObject bill : dataArray) {
                            dataList.add(bill);
                        }
                    }
                    pageIds.clear();
                }
                pageIds.add(billIds[i]);
            }
            // Loads the last partial or full page that the loop never flushed.
            if (!pageIds.isEmpty()) {
                DynamicObject[] dataArray = BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", pageIds).toArray(), orderby);
                if (dataArray != null) {
                    for (DynamicObject bill : dataArray) {
                        dataList.add(bill);
                    }
                }
            }
            // Logs the id count, page size and elapsed milliseconds for the paged load.
            LOGGER.info("查询开票申请单数量:" + billIds.length + ",分页:" + size + ",耗时:" + (System.currentTimeMillis() - start));
            return dataList.toArray(new DynamicObject[0]);
        } else {
            return BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", billIds).toArray(), orderby);
        }
    }

    /**
     * 验证是否相同的金税设备单据
     */
    public static boolean checkBillDev(DynamicObject[] bills) {
        // Bills whose invoice type is all-electronic, and electronic-paper bills, are skipped, so
        // only the remaining bills contribute device numbers.
        Set<String> devSet = Sets.newHashSetWithExpectedSize(bills.length);
        for (DynamicObject bill : bills) {
            // 数电票及电子化纸票无需校验设备
            if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                devSet.add(bill.getString("jqbh"));
            }
        }
        // True when the contributing bills share one device number, or when no bill contributes. A
        // null jqbh counts as a distinct value in the set.
        return devSet.size() <= 1;
    }

    /**
     * Throws a business exception when the batch mixes both categories; an empty array or a single
     * category passes silently.
     */
    public static void checkOnlyType(DynamicObject[] bills) {
        Set<String> invoiceTypeSet = Sets.newHashSet();
        for (DynamicObject bill : bills) {
            // 数电票及电子化纸票归为数电类，其余为增值税发票
            if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                invoiceTypeSet.add("APPRECIATION_INVOICE");
            } else {
                invoiceTypeSet.add("ALL_E_INVOICE");
            }

        }
        if (invoiceTypeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("数电票不能与增值税发票同时操作", "OriginalBillPluginIssueControl_9", "imc-sim-service"));
        }
    }
}
