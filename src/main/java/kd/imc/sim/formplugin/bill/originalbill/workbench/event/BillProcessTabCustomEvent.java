/*
 * Handles the custom events raised by the bill-processing tab of the invoicing workbench and
 * replies to its front-end control. customEvent dispatches on the event name: some handlers open
 * lookup lists or dialogs (buyer titles, red info tables, blue invoices, red confirmation bills,
 * administrative divisions, split dialogs), others validate red info codes, switch invoice
 * content, change split rules or re-split bills. State is shared through the page cache, such as
 * merged bills stored under their ids, "currentOrg", "mergeRelations", "billNoMap",
 * "selectedInfoCodes" and "workbenchIssueContent", which other steps write and these handlers
 * read. Results go to updateCustomControl, and failures to updateCustomControlError, tagged with
 * an event key so the control can match the reply. Many flows have two phases: the request is
 * parked in the cache, and a later list-close or dialog-confirm call such as selectRedInfo or a
 * split* method finishes it.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * Keeps no instance fields, so each handler works only from its arguments and the page cache.
 * putPageCache, getPageCacheVal, updateCustomControl, splitCacheBill and handleExcepiton are
 * called unqualified and are not defined here, so they come from AbstractBillWorkbenchCustomEvent.
 */
public class BillProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillProcessTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        String event = e.getEventName();
        String args = e.getEventArgs();
        switch (event) {
            case "process/openbuyerlist":
                openBuyerList(formPlugin, args);
                break;
            case "process/processnextstep":
                // BillProcessTabUtil builds the next-step data first. That map then passes the
                // remark check and the red-special check before the preview is bound, and any
                // empty map stops the flow at once.
                chechBillDetailSpecialCodeRemark(formPlugin, BillProcessTabUtil.processnextstep(formPlugin, JSONObject.parseObject(args)), args);
                break;
            case "process/openredinfolist":
                openRedInfoPage(formPlugin, args);
                break;
            case "process/openblueinfolist":
                openBlueInfoPage(formPlugin, args);
                break;
            case "process/changeSplitRule":
                changeSplitRule(formPlugin, args, "process/changeSplitRule");
                break;
            case "process/prestep":
                // Going back a step drops cached workbench data, hand-entered red info
                // selections and the edit flag, so they do not carry over into the next pass.
                clearWorkbenchCache(args);
                clearInfoCodeChoose(formPlugin);
                formPlugin.getPageCache().remove("treatmentHadEdit");
                // An empty map still sends a reply under the prestep key, so the control gets an
                // answer even though no data changes.
                updateCustomControl(formPlugin, new HashMap<>(4), "process/prestep");
                break;
            case "process/queryinfocode":
                queryInfoCodeExist(formPlugin,args);
                break;
            case "process/invoicecontent":
                changeInvoiceContent(formPlugin, args);
                break;
            case "process/openFixedQuantity":
                // Opens with no parameters. The confirm is handled by splitByFixedQuantity, which
                // replies under this same dialog key rather than a process/ event key.
                ViewUtil.openDialog(formPlugin, null, "sim_bill_fixed_quantity", "sim_bill_fixed_quantity");
                break;
            case "process/queryMergeDeviation":
                // Here args is passed on unparsed, because queryMergeDeviation reads it directly
                // as a page-cache key.
                queryMergeDeviation(formPlugin, args, "process/queryMergeDeviation");
                break;
            case "process/queryredconfirmbill":
                openRedConfirmBillList(formPlugin,args);
                break;
            case "process/queryPlace":
                openQueryPlaceList(formPlugin,args);
                break;
            default:
                break;
        }
    }

    private void openQueryPlaceList(AbstractFormPlugin formPlugin, String args) {
        // Opens the administrative-division list. Its close callback uses the "process/queryPlace"
        // key, so the selection comes back through that key.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin,"process/queryPlace"));
        // The request args are parked under the page id plus "queryPlace" before the list opens,
        // so the close callback for this view can read them back. Prefixing with the page id keeps
        // the entry apart from other views' caches.
        formPlugin.getPageCache().put(formPlugin.getView().getPageId()+"queryPlace",args);
        formPlugin.getView().showForm(showParameter);
    }

    void openBuyerList(AbstractFormPlugin formPlugin, String params) {
        // Params are cached under the event key before the list opens, so the close callback of
        // the same key can read them. Long.parseLong throws if "currentOrg" is missing or blank.
        putPageCache(formPlugin, "process/openbuyerlist", params);
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(Long.parseLong(getPageCacheVal(formPlugin, "currentOrg")));
        ViewUtil.openListPage(formPlugin, filter, "bdm_invice_title_strate", "process/openbuyerlist");
    }

    private void openRedConfirmBillList(AbstractFormPlugin formPlugin, String args) {
        //暂存下缓存
        putPageCache(formPlugin, "workbenchOpenRedConfirmBillList", args);
        JSONObject invoice = JSONObject.parseObject(args).getJSONObject("invoice");
        //筛选条件：确认状态 对方名称 税号 金额 税额 组织 发票类型
        String buyerName = invoice.getString("buyername");
        String specialType = invoice.getString("specialtype");
        String sellerTaxNo = invoice.getString("salertaxno");
        // Only confirmation bills in status 01 or 04 are offered.
        QFilter filter = new QFilter("confirmstatus", "in", new String[]{"01", "04"});
        if (StringUtils.isNotBlank(buyerName)) {
            // For special type E12 the roles are reversed, so the invoice's buyer name is matched
            // against the confirmation bill's seller name. A blank buyer name adds no name
            // condition at all.
            if ("E12".equals(specialType)) {
                filter = filter.and("salername", "=", buyerName);
            } else {
                filter = filter.and("buyername", "=", buyerName);
            }
        }

        //根据合计金额和合计税额匹配
        Object totalAmount = invoice.get("totalamount");
        // A string amount such as "100.00" is turned into a BigDecimal before comparison, while
        // numbers are used as they are.
        QFilter totalAmountFilter = new QFilter("totalamount", "=", getNumberValue(totalAmount));
        Object totalTax = invoice.get("totaltax");
        QFilter totalTaxFilter = new QFilter("totaltax", "=", getNumberValue(totalTax));

        //组织 发票类型
        Object orgId = invoice.get("orgid");
        String invoiceType = (String) invoice.get("invoicetype");
        String isElePaper = invoice.getString("iselepaper");
        QFilter invoiceTypeFilter;
        // Chooses the allowed original invoice types. For electronic-paper invoices, normal types
        // map to 026/007 and others to 028/004. Otherwise normal or all-electronic normal types
        // map to 026/007/10xdp and everything else to 028/004/08xdp.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {//电子普票只会和026 007  对应
                invoiceTypeFilter = new QFilter("originalinvoicetype", "in", new String[]{"026", "007"});
            } else {// 其他发票和专票
                invoiceTypeFilter = new QFilter("originalinvoicetype", "in", new String[]{"028", "004"});
            }
        } else if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {//传统普票和数电普票
            invoiceTypeFilter = new QFilter("originalinvoicetype", "in", new String[]{"026", "007", "10xdp"});
        } else { //传统专票和数电专票
            invoiceTypeFilter = new QFilter("originalinvoicetype", "in", new String[]{"028", "004", "08xdp"});
        }
        //E12 按购方税号匹配，其余按销方税号匹配
        QFilter taxNoFilter;
        if ("E12".equals(specialType)) {
            // For E12 the seller tax number from the invoice is compared with the confirmation
            // bill's buyer tax number, which mirrors the name swap above.
            taxNoFilter = new QFilter("buyertaxno", "=", sellerTaxNo);
        } else {
            taxNoFilter = new QFilter("salertaxno", "=", sellerTaxNo);
        }
        //组织数据过滤
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgId);
        QFilter normalFilter = RedConfirmHelper.getNormalUsefulFilter();
        QFilter usedFilter = RedConfirmHelper.getBillUsedFilter();

        QFilter allFilter = filter.and(totalAmountFilter).and(totalTaxFilter)
                .and(invoiceTypeFilter)
                .and(baseDataFilter).and(normalFilter).and(taxNoFilter).and(usedFilter);
        // The two boolean flags and the null selection are passed to ViewUtil.openListPage
        // unchanged, and the reply comes back under "queryRedConfirmBill".
        ViewUtil.openListPage(formPlugin, allFilter, "sim_red_confirm_bill", "queryRedConfirmBill", true, false, null);
    }


    private Object getNumberValue(Object value) {
        // Any string, including a blank one, goes through new BigDecimal and throws
        // NumberFormatException if it is not numeric. Numbers and null are returned unchanged.
        if (value instanceof String){
            return new BigDecimal((String)value);
        }
        return value;
    }

    /**
     * 清除缓存内手工录入的红信息表 避免上次缓存对此次录入产生影响
     *
     * @param formPlugin 表单视图
     */
    private void clearInfoCodeChoose(AbstractFormPlugin formPlugin) {
        // "selectedInfoCodes" is a JSON object mapping each red info code to a Boolean. true marks
        // a code entered by hand in the workbench, false marks a code chosen from the list. Only
        // true entries are removed, so list choices and null values stay. A blank cache returns
        // without writing anything.
        String selectedInfoCodes = getPageCacheVal(formPlugin, "selectedInfoCodes");
        if(StringUtils.isBlank(selectedInfoCodes)){
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(selectedInfoCodes);
        Iterator<Map.Entry<String, Object>> iterator = cacheJson.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            // The cast throws ClassCastException if a value in the cache is not a Boolean.
            Boolean isWorkbenchFillIn = (Boolean) entry.getValue();
            if(isWorkbenchFillIn != null && isWorkbenchFillIn){
                iterator.remove();
            }
        }
        putPageCache(formPlugin, "selectedInfoCodes", cacheJson.toJSONString());
    }

    /**
     * 切换发票内容
     *
     * @param formPlugin 表单视图
     * @param args       关键参数 发票内容
     */
    public static void changeInvoiceContent(AbstractFormPlugin formPlugin, String args) {
        // 获取属性框中发票内容值
        JSONObject params = JSONObject.parseObject(args);
        String invoiceContent = params.getString("invoiceContent");
        String mergeBillId = params.getString("mergeBillId");
        JSONObject invoiceListMap = params.getJSONObject("billInvoiceList");
        JSONObject mergeBillJson = JSONObject.parseObject(getPageCacheVal(formPlugin, mergeBillId));
        // mergekey on the cached merge bill picks the behaviour. A missing mergekey makes the
        // switch on a null String throw NullPointerException.
        String mergeKey = mergeBillJson.getString("mergekey");
        JSONObject invoice = invoiceListMap.getJSONArray(mergeBillId).getJSONObject(0);
        switch (mergeKey) {
            case "1":
                // Case "1": the invoice is replaced by the variant cached under mergeBillId +
                // "invoiceContent" + content, so id 123 with content "2" reads key
                // "123invoiceContent2". clear then putAll changes the object inside
                // invoiceListMap, and that is how the reply carries the change.
                invoice.clear();
                invoice.putAll(JSONObject.parseObject(getPageCacheVal(formPlugin, mergeBillId + "invoiceContent" + invoiceContent)));
                invoice.put("invoiceContent", invoiceContent);
                break;
            case "-1":
                // Case "-1" with content "1": the items are emptied and an error names the bill,
                // because such bills can only be invoiced as negative bills. Any other content
                // loads the cached variant in the same way as case "1".
                if ("1".equals(invoiceContent)) {
                    invoice.put("items", new JSONArray());
                    invoice.put("invoiceContent", invoiceContent);
                    formPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("单据%s对应的红字信息表在发票云不存在，仅支持按负数单据开票。", "BillProcessTabCustomEvent_0", "imc-sim-service", new Object[0]), mergeBillJson.getString("billno")));

                } else {
                    invoice.clear();
                    invoice.putAll(JSONObject.parseObject(getPageCacheVal(formPlugin, mergeBillId + "invoiceContent" + invoiceContent)));
                    invoice.put("invoiceContent", invoiceContent);
                }
                break;
            case "0":
                // Case "0" only records the chosen content. It has no break, but it falls into the
                // empty default, so no other code runs.
                invoice.put("invoiceContent", invoiceContent);
            default:
                break;
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList", invoiceListMap);
        returnMap.put("invoiceRelationMap", new JSONObject());
        updateCustomControl(formPlugin, returnMap, "process/invoicecontent");
    }

    public static void billProcessNext(AbstractFormPlugin formPlugin, Map<String, Object> processnextstep) {
        // 没有数据就不处理
        if (!processnextstep.isEmpty()) {
            //解析上方统计面板数据预览数据
            openPreviewStatistics(formPlugin);
            ViewUtil.bindDataToHtml(formPlugin, processnextstep, "workbench");
        }
    }

    /**
     * Same as the four-argument form with checkRemark set to true, which is the path taken from
     * customEvent.
     */
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin formPlugin, Map<String, Object> map, String args){
        chechBillDetailSpecialCodeRemark(formPlugin, map, args, true);
    }

    /** checkRemark 为 false 时（备注确认选了“不补充”）不再校验特定商品备注 */
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin formPlugin, Map<String, Object> map, String args, boolean checkRemark){
        // Runs three stages in order, and each can stop the flow: the special-goods remark check,
        // the red-special-invoice check, then billProcessNext. "treatmentInvoiceList" maps each
        // bill to a JSONArray of invoice objects.
        if(CollectionUtils.isEmpty(map)){
            return;
        }
        // 对零税率的数据做填充
        JSONObject billInvoiceList = (JSONObject) map.get("treatmentInvoiceList");
        ZeroTaxRateShowHelper.dealItem(billInvoiceList);
        LOGGER.info("ZeroTaxRateShowHelper.dataArr" + JSONObject.toJSONString(billInvoiceList));
        // 校验特定商品备注内容
        ErrorMsgDTO errorMsgDTO = checkRemark ? BillHelper.checkSpecialGoodCodeRemark(formPlugin,billInvoiceList,"workbench") : null;
        LOGGER.info("chechBillDetailSpecialCodeRemark.dataArr" + JSONObject.toJSONString(billInvoiceList));
        if (errorMsgDTO != null) {
            // 提示：XXXX/XXXX商品编码需要录入备注后上传;是否补充?
            putPageCache(formPlugin, "select_bill_next_param", args);
            String msg = String.format(ResManager.loadKDString("%1$s,是否补充?", "BillProcessTabCustomEvent_1", "imc-sim-service", new Object[0]), errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm("bill_process_check_remark", msg, formPlugin, ResManager.loadKDString("补充", "BillProcessTabCustomEvent_2", "imc-sim-service", new Object[0]), ResManager.loadKDString("不补充", "BillProcessTabCustomEvent_3", "imc-sim-service", new Object[0]));
            return;
        }
        //校验红字专票对应的红字信息表是否存在
        if(!checkIsRedSpecial(formPlugin, map)){
            return;
        }
        billProcessNext(formPlugin, map);
    }

    /**
     * Every failure, including the KDBizExceptions thrown here for validation, is caught at the
     * end. It is logged, shown through handleExcepiton and answered with an error reply under
     * "process/queryinfocode".
     */
    public void queryInfoCodeExist(AbstractFormPlugin formPlugin,String params){
        try{
            if(StringUtils.isBlank(params)){
                throw new KDBizException(ResManager.loadKDString("传入参数为空", "BillProcessTabCustomEvent_4", "imc-sim-service", new Object[0]));
            }
            //  暂存下缓存数据infoCodeJson==workbenchIssueContent属性框填充数据
            putPageCache(formPlugin, "workbenchIssueContent", params);
            JSONObject req = JSONObject.parseObject(params);
            String infoCode = req.getString("infoCode");
            String mergeBillId = req.getString("mergeBillId");
            Map<String, Object> returnMap = new HashMap<>(16);
            //先判断是否为空,为空直接恢复成原始属性框指令
            if(StringUtils.isBlank(infoCode)){
                JSONObject billIdInvoiceMap = req.getJSONObject("billIdInvoiceMap");
                JSONObject invoice = billIdInvoiceMap.getJSONArray(mergeBillId).getJSONObject(0);
                //-删除原蓝发票明细
                invoice.put("originalinvoiceno", "");
                invoice.put("originalinvoicecode","");
                invoice.put("originalissuetime", "");
                //-恢复发票内容默认值
                invoice.put("invoiceContent","1");
                //-恢复原型默认状态
                returnMap.put("invoiceList",billIdInvoiceMap);
                returnMap.put("invoiceRelationMap",new JSONObject());
                updateCustomControl(formPlugin, returnMap, "process/invoicecontent");
                return;
            }
            // 直接校验红字信息表的是否存在,存在就直接填充,不存在报错
            String mergeBillStr = getPageCacheVal(formPlugin, mergeBillId);
            Map<String, Object> billMap = (Map<String, Object>) SerializationUtils.fromJsonString(mergeBillStr, Map.class);
            String billno = (String) billMap.get("billno");
            //校验下红字信息表编号规则是否正确
            String checkResult = checkInfocodeIsRight(infoCode);
            if(StringUtils.isNotBlank(checkResult)){
                throw new KDBizException(checkResult);
            }
            String result = OriginalBillFormEditUtil.checkInfoCode(infoCode, billno, req.getString("infocodefrombill"), DynamicObjectUtil.getDynamicObjectLongValue(billMap.get("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
            //红字信息表是否已被其他单据选择
            String selectedInfoCodes = getPageCacheVal(formPlugin,"selectedInfoCodes");
            // Any code already present in "selectedInfoCodes" is rejected, whether it was entered
            // by hand or chosen from the list.
            if(StringUtils.isNotBlank(selectedInfoCodes) && JSONObject.parseObject(selectedInfoCodes).containsKey(infoCode)){
                throw new KDBizException(ResManager.loadKDString("该红字信息表已关联其他单据", "BillProcessTabCustomEvent_5", "imc-sim-service", new Object[0]));
            }
            //处理手工录入的红字信息表
            returnMap = BillProcessTabUtil.dealWithInfoCodeByHand(formPlugin,infoCode);
            // A successful hand-entered code replies under the red-info-list key, which is the
            // same key a list selection uses.
            AbstractBillWorkbenchCustomEvent.updateCustomControl(formPlugin,returnMap,"process/openredinfolist");
        }catch (Exception e){
            LOGGER.error("queryInfoCodeExist:" + e.getMessage(),e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(formPlugin,e);
            updateCustomControlError(formPlugin,null,"process/queryinfocode");
        }
    }
    private String checkInfocodeIsRight(String infocode) {
        // Returns "" when the code is valid. The code must be 16 characters long, and the last
        // digit of the sum of the first 15 digits must equal the 16th character. Example: the
        // first 15 characters "123456789012345" add up to 60, so "1234567890123450" passes. A
        // non-digit among the first 15 characters makes Integer.parseInt throw
        // NumberFormatException, which queryInfoCodeExist catches.
        String result = "" ;
        if(infocode.length() != 16){
            return ResManager.loadKDString("红字信息表格式不正确，长度应该为16位数字。", "BillProcessTabCustomEvent_6", "imc-sim-service", new Object[0]);
        }
        char[] chars = infocode.toCharArray();
        int sum = 0 ;
        for(int i = 0 ; i < chars.length-1 ; i++){
            sum += Integer.parseInt(String.valueOf(chars[i]));
        }
        String sumStr = String.valueOf(sum);
        if(!sumStr.substring(sumStr.length()-1).equals(String.valueOf(chars[chars.length-1]))){
            result = ResManager.loadKDString("红字信息表格式错误，前15位数字之和的个位数不等于第16位数。", "BillProcessTabCustomEvent_7", "imc-sim-service", new Object[0]);
        }
        return result;
    }

    public boolean checkIsRedSpecial(AbstractFormPlugin formPlugin, Map<String, Object> map) {
        // Walks every invoice of every bill before reporting, so the missing red info tables of
        // all bills are gathered into one prompt. An invoice with no items is the exception: it
        // throws at once and names its batchbelong.
        JSONObject billInvoiceList = (JSONObject) map.get("treatmentInvoiceList");
        Map<String, String> infocodes = Maps.newHashMapWithExpectedSize(billInvoiceList.size());
        //对所有数据都要校验其infocode填写情况,所以,第一条校验不过不能直接返回. 要等到全部校验结束后在一起收集错误信息
        //外面循环单据 里面循环发票
        for (Map.Entry<String, Object> billInvoiceEntry : billInvoiceList.entrySet()) {
            JSONArray invoiceArray = (JSONArray)billInvoiceEntry.getValue();
            for (Object invoice : invoiceArray) {
                JSONObject invoiceJson = (JSONObject) invoice;
                JSONArray invoiceItems = invoiceJson.getJSONArray("items");
                if(CollectionUtils.isEmpty(invoiceItems)){
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s对应发票明细为空，请修改后提交", "BillProcessTabCustomEvent_8", "imc-sim-service", new Object[0]), invoiceJson.getString("batchbelong")));
                }
                // Only invoices that isRedSpecial accepts get a red remark appended and their code
                // recorded. Other invoices are left as they are.
                if (!isRedSpecial(invoiceJson)){
                    continue;
                }
                String infocode = invoiceJson.getString("infocode");
                //备注追加原蓝票代码和号码
                addRedRemark(invoiceJson, invoiceJson, infocode);
                //要求校验都得进行，所以校验错误只是最后赋值，而不是直接返回结果。
                if (StringUtils.isBlank(infocode)){
                    continue;
                }
                // Codes are keyed by batchbelong, so when several invoices of one bill carry
                // codes, only the last one is checked.
                infocodes.put(invoiceJson.getString("batchbelong"), infocode);
            }
        }

        ArrayList<String> billnoList = Lists.newArrayListWithCapacity(infocodes.size());
        // No recorded codes means there is nothing to check, so the flow continues, and
        // "currentOrg" is not read.
        if(CollectionUtils.isEmpty(infocodes)){
            return true;
        }
        long currentOrgid = Long.parseLong(getPageCacheVal(formPlugin, "currentOrg"));
        for (Map.Entry<String, String> entry : infocodes.entrySet()){
            // A code counts as present only if sim_red_info holds it with status "3" in the
            // current org. Otherwise the bill number is added to the list for the prompt.
            if (!checkInfocodeExist(entry.getValue(), currentOrgid)) {
                //先收集单据编号,最后统一提示
                billnoList.add(entry.getKey());
            }
        }
        if(CollectionUtils.isEmpty(billnoList)){
            return true;
        }
        // The whole next-step map is cached as JSON under the same key as the confirm, so the
        // confirm's handler can go on invoicing without building it again. Returning false stops
        // billProcessNext for now.
        putPageCache(formPlugin, "isWorkBenchExsit", JSONObject.toJSONString(map));
        String msg = String.format(ResManager.loadKDString("单据编号：%s", "BillProcessTabCustomEvent_25", "imc-sim-service", new Object[0]), String.join(",", billnoList));
        ViewUtil.openConfirm("isWorkBenchExsit", ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？", "BillProcessTabCustomEvent_10", "imc-sim-service", new Object[0]),
                formPlugin, ResManager.loadKDString("取消", "BillProcessTabCustomEvent_26", "imc-sim-service", new Object[0]), ResManager.loadKDString("继续开票", "BillProcessTabCustomEvent_27", "imc-sim-service", new Object[0]), msg);
        return false;
    }

    private void addRedRemark(JSONObject invoice, JSONObject invoiceJson, String infocode) {
        // Both parameters refer to the same object at the only call site. A non-String applyreason
        // makes the cast throw.
        String applyreason = invoiceJson.get("applyreason") == null ? "" : (String) invoiceJson.get("applyreason");
        // Skips invoices whose reason already holds the blue-invoice marker, so running the step
        // again does not append the remark twice.
        if(!applyreason.contains("对应正数发票代码")) {
            String oriInvoiceCode = invoice.getString("originalinvoicecode");
            String oriInvoiceNo = invoice.getString("originalinvoiceno");
            // This means: if either the original code or the original number is blank. Both are
            // then replaced from the first sim_red_info row that matches the serial number and the
            // code with infosource other than "6". If no row matches, the old values stay.
            if (!StringUtils.isNotBlank(oriInvoiceCode) || !StringUtils.isNotBlank(oriInvoiceNo)) {
                //原发票代码或号码为空时，从红字信息表取
                if (StringUtils.isNotBlank(infocode)) {
                    String infoSerialNo = invoice.getString("infoserialno");
                    QFilter filter = new QFilter("infoserialno", "=", infoSerialNo).and("infosource", "!=", "6").and("infocode", "=", infocode);
                    DynamicObject[] infoArray = BusinessDataServiceHelper.load("sim_red_info", "invoicecode,invoiceno,originalinvoicecode,originalinvoiceno", filter.toArray());
                    if (infoArray.length > 0) {
                        oriInvoiceCode = infoArray[0].getString("originalinvoicecode");
                        oriInvoiceNo = infoArray[0].getString("originalinvoiceno");
                    }
                }
            }
            if (StringUtils.isNotBlank(oriInvoiceCode) && StringUtils.isNotBlank(oriInvoiceNo)) {
                // The template text is appended to applyreason and also stored alone in
                // "addPreviewApplyReason". Nothing is written unless both the original code and
                // number are non-blank.
                String redRemark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(oriInvoiceCode, oriInvoiceNo);
                invoiceJson.put("applyreason", applyreason + redRemark);
                invoiceJson.put("addPreviewApplyReason", redRemark);
            }
        }
    }

    private static boolean checkInfocodeExist(String infoCode, long orgId) {
        // Only red info tables with status "3" in the given org count as existing.
        QFilter filter = new QFilter("infocode", "=", infoCode).and("status", "=", "3").and("org", "=", orgId);
        return QueryServiceHelper.exists("sim_red_info", filter.toArray());
    }

    private Boolean isRedSpecial(JSONObject invoice) {
        // True only for a negative total amount on a special invoice type that is not
        // electronic-paper. A total of -100 on such an invoice gives true, while 0 gives false. A
        // missing totalamount makes compareTo throw NullPointerException.
        Boolean result = Boolean.FALSE;
        if (invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0
                && InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) {
            result = Boolean.TRUE;
        }
        return result;
    }

    public void changeSplitRule(AbstractFormPlugin formPlugin, String args, String eventKey) {
        // Each rejection shows a tip and sends an error reply under eventKey, then returns. The
        // control therefore always gets an answer, and any exception is answered the same way from
        // the catch block. The bill is rebuilt from its cached map with the new rule set.
        try {
            JSONObject json = JSONObject.parseObject(args);
            String billStr = getPageCacheVal(formPlugin, json.getString("id"));
            LOGGER.info(String.format("changeSplitRule: %s", billStr));
            //校验拆分规则
            String ruleCode = json.getString("ruleCode");
            if (StringUtils.isBlank(ruleCode)) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择拆分规则", "BillProcessTabCustomEvent_13", "imc-sim-service", new Object[0]));
                updateCustomControlError(formPlugin, null, eventKey);
                return;
            }
            //校验基础属性
            Map<String, Object> billMap = (Map<String, Object>) SerializationUtils.fromJsonString(billStr, Map.class);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.map2DynamicObject(billMap, bill);
            bill.set("splitrule", json.getString("ruleCode"));
            // Every check in this block is skipped for the no-split rule. Any other rule is
            // refused for a negative invoice amount. For all-electronic or electronic-paper bills
            // it is also refused for special types that cannot split, for E14 unless the rule is
            // split-by-detail, and for the deduction taxation style.
            if (!"imc_no_split".equals(ruleCode)) {
                if (bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("红票不能拆分", "BillProcessTabCustomEvent_14", "imc-sim-service", new Object[0]));
                    updateCustomControlError(formPlugin, null, eventKey);
                    return;
                }
                if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                    if (InvoiceSpecialType.allEleSpecialType(bill.getString("specialtype"))) {
                        if (!InvoiceSpecialType.allEleSpecialSplit(bill.getString("specialtype"))) {
                            formPlugin.getView().showTipNotification(ResManager.loadKDString("数电票特殊行业只支持不拆分", "BillProcessTabCustomEvent_15", "imc-sim-service", new Object[0]));
                            updateCustomControlError(formPlugin, null, eventKey);
                            return;
                        }
                        if ("E14".equals(bill.getString("specialtype"))&&!"imc_split_by_detail".equals(ruleCode)) {
                            formPlugin.getView().showTipNotification(ResManager.loadKDString("开具机动车增值税发票不支持拆分。", "BillProcessTabCustomEvent_28", "imc-sim-service", new Object[0]));
                            updateCustomControlError(formPlugin, null, eventKey);
                            return;
                        }
                    }
                    //数电票差额开票只能不拆分
                    if (TaxedTypeEnum.alleTaxedTypeDeduction(bill.getString("taxationstyle"))) {
                        formPlugin.getView().showTipNotification(ResManager.loadKDString("数电票差额开票只支持不拆分", "BillProcessTabCustomEvent_16", "imc-sim-service", new Object[0]));
                        updateCustomControlError(formPlugin, null, eventKey);
                        return;
                    }
                }
                // 如果是差额的，那么只能差额拆分
                if (bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO)!=0
                		&& !"imc_deduction_split".equals(ruleCode)){
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("差额单据只支持不拆分或差额拆分", "BillProcessTabCustomEvent_17", "imc-sim-service", new Object[0]));
                    updateCustomControlError(formPlugin, null, eventKey);
                    return;
                }
            }
            // The reverse rule also holds: choosing the deduction split needs a non-zero
            // deduction, and null counts as zero.
            if ("imc_deduction_split".equals(ruleCode) && MathUtils.isNullOrZero(bill.getBigDecimal("deduction"))) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("非差额征税不能使用差额拆分", "BillProcessTabCustomEvent_18", "imc-sim-service", new Object[0]));
                updateCustomControlError(formPlugin, null, eventKey);
                return;
            }

            // 全电切换拆分规则，将缓存的单据编号映射放入请求参数
            if ("process/positive/changeSplitRule".equals(eventKey)) {
                // For the all-electronic positive key, the cached bill-number map replaces any
                // "billNoMap" in the request. This happens before the quantity dialog opens, so
                // the dialog also receives it.
                json.put("billNoMap", AllEBillWorkbenchCacheHelper.getCacheBillNoMap(formPlugin));
            }
            // 按发票数量拆分，弹窗录入实际拆分数量
            if ("imc_split_by_invoice_quantity".equals(ruleCode)) {
                ViewUtil.openDialog(formPlugin, json, "sim_bill_split_quantity", "sim_bill_split_quantity");
                return;
            }
            List<BillRelationDTO> billRelationList = JSONObject.parseArray(getPageCacheVal(formPlugin, "mergeRelations"), BillRelationDTO.class);

            //按金额拆分需要校验一下当前选择的是否正确
            if ("imc_split_by_amount".equals(ruleCode)) {
                // The amount rule opens one of the amount dialogs in splitByAmount, and
                // splitByCustomAmount finishes the work.
                splitByAmount(formPlugin, json, billStr, billRelationList);
                return;
            }
            //按明细拆分只回传规则编码
            if ("imc_split_by_detail".equals(ruleCode)) {
                // The detail rule does no splitting here. It only sends the rule code back.
                Map<String, Object> map = new HashMap<>(2);
                map.put("ruleCode", json.getString("ruleCode"));
                updateCustomControl(formPlugin, map, eventKey);
                return;
            }
            //后台分票
            MergeResponseDTO mergeResponse = new MergeResponseDTO();
            mergeResponse.setBillNoMap((Map<String, String>) SerializationUtils.fromJsonString(json.getString("billNoMap"), Map.class));
            mergeResponse.setBills(Collections.singletonList(bill));
            mergeResponse.setRelations(billRelationList);
            Map<String, Object> map;
            if ("process/positive/changeSplitRule".equals(eventKey)) {
                map = AbstractAllEBillWorkbenchCustomEvent.splitCacheAllEBill(formPlugin, mergeResponse);
            } else {
                map = splitCacheBill(formPlugin,mergeResponse,json.getString("jqbh"),null);
            }
            // The rule code is added to the result so the control can show which rule is active.
            map.put("ruleCode", json.getString("ruleCode"));
            formPlugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("本单据已切换成%s，请在右侧查看单据对应发票", "BillProcessTabCustomEvent_19", "imc-sim-service", new Object[0]), json.getString("ruleName")));
            updateCustomControl(formPlugin, map, eventKey);
        } catch (Exception e) {
            LOGGER.error("切换拆分规则失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(formPlugin, e);
            updateCustomControlError(formPlugin, null, eventKey);
        }
    }

    /**
     * 按金额进行拆分
     * @param formPlugin    表单插件
     * @param json          前端传入参数
     * @param billStr       缓存数据
     * @param billRelations 合并关系
     */
    private void splitByAmount(AbstractFormPlugin formPlugin, JSONObject json, String billStr, List<BillRelationDTO> billRelations) {
        // Device limits are checked only for invoices that are neither all-electronic nor
        // electronic-paper. A limit of zero after rounding to 2 places shows an error and stops
        // before any dialog opens.
        JSONObject billJson = JSON.parseObject(billStr);
        String invoiceType = billJson.getString("invoicetype");
        String isElePaper = billJson.getString("iselepaper");
        //非数电票校验设备限额
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            BigDecimal equipmentLimitAmount = EquipmentHelper.getDevLimitAmountByInvoiceType(billJson.getString("invoicetype"), json.getString("jqbh")).setScale(2, RoundingMode.HALF_UP);
            if (MathUtils.isZero(equipmentLimitAmount)) {
                formPlugin.getView().showErrorNotification(ResManager.loadKDString("开票设备未同步限额，请前往 '基础资料-企业管理-设备信息' 配置设备限额", "BillProcessTabCustomEvent_20", "imc-sim-service", new Object[0]));
                return;
            }
        }
        // The dialog gets the cached bill, the original request and the merge relations, so its
        // confirm handler can split without reading the page cache again.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("cacheBill", billStr);
        customParams.put("requestJson", json.toJSONString());
        customParams.put("billRelations", billRelations);

        long orgID = getCacheBillOrgId(billJson);
        // 加载拆分开关启用情况
        DynamicObject hsSplitConfigDO = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(orgID);
        // 未开启含税拆分走以前逻辑
        if (hsSplitConfigDO == null || !hsSplitConfigDO.getBoolean("hssplitamountenable")) {
            ViewUtil.openDialog(formPlugin, customParams, "sim_bill_split_by_amount", "sim_process_custom_split_amount");
            return;
        }
        // 取含税拆分限额
        BigDecimal hsLimit = HSAmountSplitHelper.getUserSetHSAmountLimitByInvoiceType(hsSplitConfigDO, invoiceType);
        if (MathUtils.isZero(hsLimit)) {
            customParams.put("tips", String.format(ResManager.loadKDString("%s 未设置含税金额拆分限额", "BillProcessTabCustomEvent_21", "imc-sim-service", new Object[0]), InvoiceType.getInvoiceDescription(invoiceType)));
            ViewUtil.openDialog(formPlugin, customParams, "sim_bill_split_by_amount", "sim_process_custom_split_amount");
            return;
        }
        // 正数发票含税金额
        BigDecimal originBillTotalAmount = billJson.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        // The total is rounded to 2 places before it is compared with the limit. With a limit of
        // 10000, a total of 10000.004 becomes 10000.00 and gets the manual dialog, while 12000
        // gets the auto-split dialog. Both dialogs use the same callback key.
        if (originBillTotalAmount.compareTo(hsLimit) <= 0) {
            // 含税金额不超限额，给手动录入框
            ViewUtil.openDialog(formPlugin, customParams, "sim_bill_split_by_amount", "sim_process_custom_split_amount");
        } else {
            // 含税金额超限额，自动拆分
            ViewUtil.openDialog(formPlugin, customParams, "sim_split_amount_auto", "sim_process_custom_split_amount");
        }
    }

    /**
     * 缓存单据公司ID
     * @param billJson    单据JSON对象
     * @return 组织ID
     */
    public static long getCacheBillOrgId(JSONObject billJson) {
        // Handles the three forms orgid takes in cached bill JSON: a Long, an Integer widened to
        // long, or a nested object whose "id" is read. {"orgid":{"id":7}} gives 7. A missing orgid
        // reaches the last branch and throws NullPointerException.
        long orgID;
        if (billJson.get("orgid") instanceof Long) {
            orgID = billJson.getLong("orgid");
        } else if (billJson.get("orgid") instanceof Integer) {
            orgID = billJson.getInteger("orgid").intValue();
        } else {
            orgID = billJson.getJSONObject("orgid").getLong("id");
        }
        return orgID;
    }
    /**
     * 打开红字信息表
     *
     * @param formPlugin 表单视图
     */
    private void openRedInfoPage(AbstractFormPlugin formPlugin, String args) {
        // Any exception, including the validation errors thrown here, is logged and shown through
        // handleExcepiton, and no list opens. No error reply is sent to the control on this path.
        try {
            //暂存下缓存
            putPageCache(formPlugin, "workbenchIssueContent", args);
            JSONObject arsJson = JSONObject.parseObject(args);
            if (!arsJson.getBoolean("disabled")) {
                String applicant = arsJson.getString("applicant");
                String buyerTaxNo = arsJson.getString("buyertaxno");
                if (StringUtils.isBlank(applicant)) {
                    throw new KDBizException(ResManager.loadKDString("请选择申请方类型", "BillProcessTabCustomEvent_22", "imc-sim-service", new Object[0]));
                }
                if (StringUtils.isBlank(buyerTaxNo)) {
                    throw new KDBizException(ResManager.loadKDString("购方纳税人识别号不能为空", "BillProcessTabCustomEvent_23", "imc-sim-service", new Object[0]));
                }
                long currentOrgid = Long.parseLong(getPageCacheVal(formPlugin, "currentOrg"));
                // Only tables with status "3" in the current org for this buyer tax number are
                // listed, and tables with infosource "5" are left out.
                QFilter redFilter = new QFilter("status", "=", "3")
                        .and("infosource", "!=", "5")
                        .and("org", "=", currentOrgid)
                        .and("buyertaxno", "=", buyerTaxNo);
                // A seller applicant matches only the seller code. Any other applicant value
                // matches both buyer codes, deducted and not deducted.
                if(applicant.equals(RedInfoConstant.ApplicantEnum.SALER.getCode())){
                    redFilter.and("applicant", "=", applicant);
                } else {
                    redFilter.and("applicant", "in", new String[]{RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode(), RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode()});
                }
                //红字信息表过滤已经被选择过的
                String selectedInfoCodes = getPageCacheVal(formPlugin,"selectedInfoCodes");
                if(StringUtils.isNotBlank(selectedInfoCodes)){
                    // Every code in "selectedInfoCodes" is hidden from the list, whatever its
                    // flag, so one table cannot be linked to two bills.
                    redFilter.and("infocode","not in",JSONObject.parseObject(selectedInfoCodes).keySet());
                }
                //提供默认勾选
                String infocode = arsJson.getString("infoCode");
                String [] selectedIds = null;
                // A comma-separated value such as "A,B" preselects the ids of both tables in the
                // current org. Codes not found in the org are dropped, and a blank value
                // preselects nothing.
                if (StringUtils.isNotBlank(infocode)){
                    String[] infos = infocode.split(",");
                    QFilter filter = new QFilter("infocode","in", infos).and("org","=",currentOrgid);
                    DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info", "id", filter.toArray());
                    selectedIds = new String[redInfos.length];
                    for (int i = 0 ; i < redInfos.length ; i++){
                        selectedIds[i] = redInfos[i].getPkValue().toString();
                    }
                }
                ViewUtil.openListPage(formPlugin, redFilter, "sim_red_info", "sim_red_info",true,true,selectedIds);
            }
        } catch (Exception e) {
            LOGGER.error("选择红字信息表失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(formPlugin, e);
        }
    }

    /**
     * 选择蓝字发票号码
     *
     * @param formPlugin 表单视图
     */
    private void openBlueInfoPage(AbstractFormPlugin formPlugin, String args) {
        JSONObject arsJson = JSONObject.parseObject(args);
        // The disabled check comes first here and is not inside a try, so a missing flag throws
        // straight to the caller. The args are cached only for enabled requests.
        if (!arsJson.getBoolean("disabled")) {
            //暂存下缓存
            putPageCache(formPlugin, "workbenchIssueContent", args);
            String buyertaxno = arsJson.getString("buyertaxno");
            String invoicetype = arsJson.getString("invoicetype");
            String buyerProperty = arsJson.getString("buyerproperty");
            long currentOrgId = Long.parseLong(getPageCacheVal(formPlugin, "currentOrg"));
            QFilter blueFilter = new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray).and("orgid", "=", currentOrgId);
            // Buyer property "1" lists normal-type invoices of the org without filtering by buyer
            // tax number.
            if ("1".equals(buyerProperty)) {
                blueFilter.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
                ViewUtil.openListPage(formPlugin, blueFilter, "sim_choose_vatinvoice", "blueinvoicecode", "选择蓝票");
                return;
            }
            // Otherwise a buyer tax number is required. The invoice type family follows the
            // preview's type, special or normal, and only blue invoices are listed, leaving out
            // buyer types 8, 9 and 10. With no tax number an error is shown and no list opens.
            if (StringUtils.isNotBlank(buyertaxno)) {
                Set<String> invoiceTypes;
                if (InvoiceUtils.isSpecialInvoice(invoicetype)) {
                    invoiceTypes = InvoiceUtils.getSpecialInvoiceType();
                } else {
                    invoiceTypes = InvoiceUtils.getNormalInvoiceType();
                }
                blueFilter.and("invoicetype", "in", invoiceTypes);
                blueFilter.and("buyertaxno", "=", buyertaxno);
                //过滤收购发票,农产品收购发票,代扣代缴税收缴款凭证
                blueFilter.and("buyertype", "not in", ImmutableSet.of("8", "9", "10"));
                // 只取蓝字发票
                blueFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
                ViewUtil.openListPage(formPlugin, blueFilter, "sim_choose_vatinvoice", "blueinvoicecode", "选择蓝票");
                return;
            }
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("请先选择购方信息", "BillProcessTabCustomEvent_24", "imc-sim-service", new Object[0]));
        }
    }

    /** 红字信息表列表选择后：所选信息表的编号按手工录入（process/queryinfocode）处理，记为列表选择（上一步时保留） */
    public void selectRedInfo(AbstractFormPlugin formPlugin, ListSelectedRowCollection rows) {
        // Only the first selected row is used. Its code is added to the cached
        // "workbenchIssueContent" request, which then goes through the same checks as a
        // hand-entered code.
        if (rows.isEmpty()) {
            return;
        }
        String infoCode = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_red_info").getString("infocode");
        queryInfoCodeExist(formPlugin, JSONObject.parseObject(getPageCacheVal(formPlugin, "workbenchIssueContent")).fluentPut("infoCode", infoCode).toJSONString());
        JSONObject selected = JSONObject.parseObject(getPageCacheVal(formPlugin, "selectedInfoCodes"));
        // If the code is in "selectedInfoCodes" after that call, its flag is set to false, which
        // marks it as a list choice. clearInfoCodeChoose keeps such entries when the user steps
        // back.
        if (selected != null && selected.containsKey(infoCode)) {
            putPageCache(formPlugin, "selectedInfoCodes", selected.fluentPut(infoCode, Boolean.FALSE).toJSONString());
        }
    }

    /** 固定数量弹窗确定：缓存的各合并单按录入的数量（quantity）定额拆分，回传到弹窗标识 */
    public void splitByFixedQuantity(AbstractFormPlugin formPlugin, Map<String, Object> data) {
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        // "quantity" must be a Number, otherwise the cast throws. The fixed-number flag makes each
        // cached merge bill split by this quantity as a fixed amount rather than a count.
        splitRequest.setNum(((Number) data.get("quantity")).intValue());
        splitRequest.setFixedNumber(Boolean.TRUE);
        Set<String> mergeBillIds = new LinkedHashSet<>();
        // The target bill ids come from "mergeRelations". A LinkedHashSet keeps each id once, in
        // first-seen order, even when several relations point to the same merged bill.
        JSONObject.parseArray(getPageCacheVal(formPlugin, "mergeRelations"), BillRelationDTO.class).forEach(relation -> mergeBillIds.add(String.valueOf(relation.gettBillId())));
        resplitCacheBill(formPlugin, mergeBillIds, "imc_split_by_invoice_quantity", splitRequest, "sim_bill_fixed_quantity");
    }

    /** 按发票张数拆分弹窗确定：切换拆分规则请求（id）的合并单按录入的张数（quantity）拆分 */
    public void splitByInvoiceQuantity(AbstractFormPlugin formPlugin, Map<String, Object> data) {
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        // Only the merge bill named by "id" is re-split, and the reply goes under the
        // change-split-rule key so the control treats it as a rule switch.
        splitRequest.setNum(((Number) data.get("quantity")).intValue());
        resplitCacheBill(formPlugin, Collections.singletonList(String.valueOf(data.get("id"))), "imc_split_by_invoice_quantity", splitRequest, "process/changeSplitRule");
    }

    /** 按金额拆分弹窗确定：打开时的单据（cacheBill）按录入的单张金额（amount）拆分 */
    public void splitByCustomAmount(AbstractFormPlugin formPlugin, Map<String, Object> data) {
        JSONObject billJson = JSONObject.parseObject(String.valueOf(data.get("cacheBill")));
        LimitAmountsDTO limitAmounts = new LimitAmountsDTO();
        // The entered amount is the limit for the cached bill's own invoice type only. A value of
        // 5000 becomes BigDecimal 5000 through its string form.
        limitAmounts.getLimits().put(billJson.getString("invoicetype"), new BigDecimal(String.valueOf(data.get("amount"))));
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        splitRequest.setLimitAmounts(limitAmounts);
        resplitCacheBill(formPlugin, Collections.singletonList(billJson.getString("id")), "imc_split_by_amount", splitRequest, "process/changeSplitRule");
    }

    /**
     * 缓存的合并单按拆分规则与拆分请求（张数、定额、限额）重新拆分并缓存，发票（同切换拆分规则，带 ruleCode）回传到 eventKey
     */
    public static void resplitCacheBill(AbstractFormPlugin formPlugin, Collection<String> mergeBillIds, String ruleCode,
                                        SplitRequestDTO splitRequest, String eventKey) {
        // Each merge bill is rebuilt from its cached map with the new rule. The bill-number map
        // comes from the "billNoMap" cache entry and no merge relations are set, unlike the
        // immediate split in changeSplitRule. The device number is taken from the first bill, so
        // an empty id collection throws IndexOutOfBoundsException. That exception is caught and
        // answered with an error reply under eventKey.
        try {
            List<DynamicObject> bills = new ArrayList<>(mergeBillIds.size());
            for (String mergeBillId : mergeBillIds) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                DynamicObjectUtil.map2DynamicObject((Map<String, Object>) SerializationUtils.fromJsonString(getPageCacheVal(formPlugin, mergeBillId), Map.class), bill);
                bill.set("splitrule", ruleCode);
                bills.add(bill);
            }
            MergeResponseDTO mergeResponse = new MergeResponseDTO();
            mergeResponse.setBillNoMap((Map<String, String>) SerializationUtils.fromJsonString(getPageCacheVal(formPlugin, "billNoMap"), Map.class));
            mergeResponse.setBills(bills);
            Map<String, Object> map = splitCacheBill(formPlugin, mergeResponse, bills.get(0).getString("jqbh"), splitRequest);
            map.put("ruleCode", ruleCode);
            updateCustomControl(formPlugin, map, eventKey);
        } catch (Exception e) {
            LOGGER.error("重新拆分失败", e);
            handleExcepiton(formPlugin, e);
            updateCustomControlError(formPlugin, null, eventKey);
        }
    }

    /**
     * 查询合并偏差
     *
     * @param formPlugin 表单视图
     * @param mergeBillId 需要查询偏差的合并单据id
     * @param eventKey 子事件标识
     */
    public void queryMergeDeviation(AbstractFormPlugin formPlugin, String mergeBillId, String eventKey) {
        // The merge bill is rebuilt from its cached map and passed to the inherited
        // queryMergeDeviation(DynamicObject) overload. Its result goes back unchanged under
        // eventKey.
        String mergeBillStr = getPageCacheVal(formPlugin, mergeBillId);
        Map<String, Object> billMap = (Map<String, Object>) SerializationUtils.fromJsonString(mergeBillStr, Map.class);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, bill);
        updateCustomControl(formPlugin, queryMergeDeviation(bill), eventKey);
    }

}
