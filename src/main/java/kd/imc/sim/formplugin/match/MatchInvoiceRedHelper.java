/*
 * Turns the not-yet-pushed sub-rows of a negative match bill into red documents that offset the
 * blue invoices they point to. Sub-rows are grouped by original invoice code and number, and the
 * blue invoices are loaded in batches of up to 100 keys, filtered by the match bill's seller tax
 * number. Each group produces one red confirmation bill, one red information sheet or one red
 * invoice, depending on the match bill's invoice type. Red information sheets and red invoices are
 * saved as they are built. Red confirmation bills are saved together at the end, and only their
 * successful rows are marked pushed and kept in the relation records that are written last.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractSplitQuantityService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses saveRelations and calcUnitPriceAndNum from MatchBillRedHelper, since neither is defined
 * here.
 */
public class MatchInvoiceRedHelper extends MatchBillRedHelper{

    /**
     * Each group of sub-rows that share an original invoice gets its amounts and taxes negated
     * onto one new red document. Red invoices are added to redInvoiceLit. Red confirmation bills
     * are added to redConfirms. Failures of the confirmation save go into operationResult, or are
     * thrown when operationResult is null.
     */
    public void matchInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms, List<DynamicObject> redInvoiceLit,
                                OperationResult operationResult) {

        //找出来关联发票
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, List<DynamicObject>> invoiceMap = new HashMap<>(matchItems.size());
        Map<Long, DynamicObject> subItem2ItemMap = new HashMap<>(matchItems.size());
        // Builds two lookups: invoice key to the sub-rows that cite it, and sub-row id to its
        // parent entry row. The builders later read the parent's id for the relation record.
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for(DynamicObject subItem : subItems) {
                //已推送不在处理
                if ("1".equals(subItem.getString("pushstatus"))) {
                    continue;
                }
                // The key joins code and number with the separator "●◆■". getOriInvoiceMap splits
                // on that separator, and the blue-invoice map and the push marking build their
                // keys the same way, so all of these must agree.
                List<DynamicObject> invoiceSubItems = invoiceMap.computeIfAbsent(subItem.getString("oriinvoicecode") + "●◆■" + subItem.getString("oriinvoiceno"), k->new ArrayList<>());
                invoiceSubItems.add(subItem);
                subItem2ItemMap.putIfAbsent(subItem.getLong("id"), matchItem);
            }
        }

        // With nothing left to push, the method returns before saving relations or calling
        // changePushStatus.
        if(invoiceMap.size() == 0) {
            return;
        }
        //查询原发票,按invoicecode和invoiceno去查,key为invoicecode + invoiceno
        Map<String, DynamicObject> oriInvoiceMap = getOriInvoiceMap(matchBill, invoiceMap);

        // The type is read once from the match bill, so every group in one call takes the same
        // branch. A call therefore creates only confirmations, only information sheets or only red
        // invoices.
        String invoiceType = matchBill.getString("invoicetype");

        List<DynamicObject> redConfirmList = new ArrayList<>(16);
        Set<Map.Entry<String, List<DynamicObject>>> entries = invoiceMap.entrySet();
        for(Map.Entry<String, List<DynamicObject>> entry : entries) {
            DynamicObject blueInvoice = oriInvoiceMap.get(entry.getKey());
            // A sub-row whose blue invoice was not found keeps its push status unchanged, so it is
            // picked up again on a later call.
            if (blueInvoice == null) {
                continue;
            }
            // Confirmation bills are only collected here and saved in one batch after the loop.
            // For that reason they skip the push marking below.
            if(InvoiceUtils.isAllEInvoice(invoiceType)) {
                redConfirmList.add(createRedConfirm(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList));
                // 红字确认单保存成功后才标记已推送
                continue;
            } else {
                if(InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    // createRedInfo saves its sheet itself and returns nothing, so only the
                    // relation records and the push flags come back to this method.
                    createRedInfo(matchBill,blueInvoice,entry.getValue(),subItem2ItemMap, relationList);
                } else {
                    redInvoiceLit.add(createRedInvoice(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList));
                }
            }
            // Marks the sub-rows pushed only after the red information sheet or red invoice was
            // built and saved without throwing.
            List<DynamicObject> subItems = entry.getValue();
            for(DynamicObject subItem : subItems) {
                subItem.set("pushstatus", "1");
            }
        }

        if (CollectionUtils.isNotEmpty(redConfirmList)) {
            OperationResult redConfirmSaveOpResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", redConfirmList.toArray(new DynamicObject[0]), null);
            // A null success list is treated as empty. Then every relation whose target id is not
            // a saved confirmation is dropped, so relations are written only for bills that really
            // exist.
            List<Object> successPkIds = (redConfirmSaveOpResult.getSuccessPkIds() == null ? new ArrayList<>(1) : redConfirmSaveOpResult.getSuccessPkIds());
            // 过滤
            relationList.removeIf(relation -> !successPkIds.contains(relation.gettBillId()));

            List<IOperateInfo> allErrorOrValidateInfo = redConfirmSaveOpResult.getAllErrorOrValidateInfo();
            Map<Object, String> errMap = new HashMap<>(1);
            if (CollectionUtils.isNotEmpty(allErrorOrValidateInfo)) {
                // Keyed by primary key. When one bill has several messages, only the first is
                // kept.
                errMap = allErrorOrValidateInfo.stream().collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage, (v1, v2) -> v1));
            }
            for (DynamicObject redConfirm : redConfirmList) {
                if (!successPkIds.contains(redConfirm.getLong("id"))) {
                    // With a result object, each failed confirmation adds one error row against
                    // the match bill and processing goes on. Without one, the first failure throws
                    // the whole save message, so no relations are saved and changePushStatus is
                    // not called.
                    if (operationResult != null) {

                        operationResult.addErrorInfo(
                                new ValidationErrorInfo("", matchBill.getPkValue(), 0, 0,
                                        ErrorType.FAIL.getCode(), "", errMap.get(redConfirm.getLong("id")),
                                        ErrorLevel.Error));
                    } else {
                        throw new KDBizException(OperationConstant.getErrorMsg(redConfirmSaveOpResult));
                    }
                }
            }

            // 标记已推送
            List<DynamicObject> successList = redConfirmList.stream().filter(redConfirm -> successPkIds.contains(redConfirm.getLong("id"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(successList)) {
                for (DynamicObject redConfirm : successList) {
                    // originalinvoicecode and originalinvoiceno were copied from the blue invoice.
                    // That invoice was found under this same key, so the lookup returns the
                    // group's sub-rows.
                    List<DynamicObject> subItems = invoiceMap.get(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno"));
                    for (DynamicObject subItem : subItems) {
                        subItem.set("pushstatus", "1");
                    }
                }
            }

            // Every built confirmation is added, including ones whose save failed, so the caller
            // sees the failed ones too.
            redConfirms.addAll(redConfirmList);
        }

        // Relations are saved before changePushStatus reads the push flags that the steps above
        // set on the sub-rows.
        saveRelations(relationList, "0");
        //修改原单推送状态
        NegativeBillMatchHelper.changePushStatus(matchBill);
    }

    /**
     * Loads the blue invoices named by the group keys, with all fields of sim_vatinvoice, and
     * returns them keyed the same way as invoiceMap.
     */
    private Map<String, DynamicObject> getOriInvoiceMap(DynamicObject matchBill, Map<String, List<DynamicObject>> invoiceMap) {
        String selectField = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
        QFilter taxNoFilter = new QFilter("salertaxno", "=", matchBill.getString("salertaxno"));
        Set<String> invoiceCodeNoSet = invoiceMap.keySet();
        List<Set<String>> invoiceCodeNoSetList = new ArrayList<>(16);
        // Splits large key sets into chunks of 100. For 250 keys, group = (250 + 99) / 100 = 3.
        // Each pass skips i * 100 keys, giving chunks of 100, 100 and 50.
        if(invoiceCodeNoSet.size() > 100) {
            int group = (invoiceCodeNoSet.size() + 100 - 1) / 100;
            invoiceCodeNoSetList = Stream.iterate(0, i -> i+1)
                    .limit(group)
                    .map(i -> invoiceCodeNoSet.stream().skip(i * 100).limit(100).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
        } else {
            invoiceCodeNoSetList.add(invoiceCodeNoSet);
        }

        Map<String, DynamicObject> oriInvoiceMap = new HashMap<>(invoiceCodeNoSet.size());
        for(Set<String> invoiceCodeNoList : invoiceCodeNoSetList) {
            // Each chunk starts from this code "-1" and number "-1" condition. One condition per
            // key is then OR-ed onto it.
            QFilter qFilter = new QFilter("invoicecode", "=", "-1")
                    .and("invoiceno", "=", "-1");
            for(String invoiceCodeNo : invoiceCodeNoList) {
                String[] invoiceCodeNoArr = invoiceCodeNo.split("●◆■");
                // The return value of or is not used, so the key's code-and-number condition has
                // to be added to qFilter itself.
                qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNoArr[0], invoiceCodeNoArr[1]));
            }
            // The two filters in the array are combined, so only invoices of the match bill's
            // seller tax number are loaded.
            DynamicObject[] blueInvoices = BusinessDataServiceHelper.load(
                    "sim_vatinvoice",
                    selectField,
                    new QFilter[]{taxNoFilter, qFilter});
            // If two loaded invoices share a code and number, the first one loaded is kept.
            oriInvoiceMap.putAll(Arrays.stream(blueInvoices).collect(
                    Collectors.toMap(k->k.getString("invoicecode") + "●◆■" + k.getString("invoiceno"),
                            v->v,
                            (v1, v2)->v1)));
        }

        return oriInvoiceMap;
    }

    /**
     * Builds an unsaved red confirmation bill from the blue invoice's data and one negated line
     * per sub-row. For each line it also adds a relation from the match bill row to that line.
     */
    private DynamicObject createRedConfirm(DynamicObject matchBill,
                                       DynamicObject blueInvoice,
                                       List<DynamicObject> oriItems,
                                       Map<Long, DynamicObject> subItem2ItemMap,
                                       List<BillRelationDTO> relationList) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Starts from a full copy of the blue invoice. Issue time is then cleared, and every field
        // listed under the bill_extra_field config key is taken from the match bill instead.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm, false, true, true);
        redConfirm.set("issuetime", null);
        Map<String, String> extraField = ImcConfigUtil.getValue("bill_extra_field");
        if (!extraField.isEmpty()){
            for (Map.Entry<String, String> entry : extraField.entrySet()) {
                String field = entry.getKey();
                redConfirm.set(field,matchBill.get(field));
            }
        }
        // The id is set before saving because relation targets and the success check in
        // matchInvoiceRed both compare against it.
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("issuestatus", "2");
        redConfirm.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));

        redConfirm.set("drawer", matchBill.get("drawer"));
        redConfirm.set("reviewer", matchBill.get("reviewer"));
        redConfirm.set("payee", matchBill.get("payee"));
        redConfirm.set("systemsource", matchBill.get("systemsource"));
        // The confirmation takes the match bill's number, and the relation records carry this same
        // number.
        redConfirm.set("billno", matchBill.get("billno"));
        redConfirm.set("createtime", new Date());
        redConfirm.set("remark", matchBill.getString("remark"));
        String invoiceType = matchBill.getString("invoicetype");
        // For non fully electronic match bills the paper flag is set and the type is mapped to the
        // fully electronic counterpart, but invoicetype is overwritten further down with the match
        // bill's type.
        if(!InvoiceUtils.isAllEInvoice(invoiceType)) {
            redConfirm.set("paperflag", "Y");
            if(InvoiceUtils.isNormalInvoice(invoiceType)) {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
        }
        redConfirm.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redConfirm.set("originalEtaxInvoiceNo", blueInvoice.get("alletaxinvoiceno"));
        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("useorg", matchBill.get("org"));
        redConfirm.set("createorg", matchBill.get("org"));
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("applicant", "2");
        String redReason = matchBill.getString("redreason");
        // A blank red reason throws here, inside the grouping loop. Because confirmations are
        // saved only after the loop, no confirmation from this call has been saved yet.
        if (StringUtils.isBlank(redReason)) {
            throw new KDBizException(ResManager.loadKDString("红冲原因不能为空。", "MatchInvoiceRedHelper_0", "imc-sim-service", new Object[0]));
        }
        // The match bill stores the reason as a bill code. The confirmation stores the matching
        // code that RedConfirmBillRedReasonEnum returns for it.
        redConfirm.set("redreason", RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason));
        redConfirm.set("source", "10");
        // Status is looked up for this table with the same code "10" that is written to source.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));
        redConfirm.set("invoicetype", matchBill.get("invoicetype"));

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        // Drops the lines copied from the blue invoice, so only lines for the matched sub-rows
        // remain.
        confirmItems.clear();
        for(int i = 0; i < oriItems.size(); i++) {
            DynamicObject oriItem = oriItems.get(i);
            DynamicObject confirmItem = confirmItems.addNew();
            // oriitemid points at the blue invoice's line id, which gives the line whose goods
            // data is copied onto the red line.
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);

            // Lines are renumbered from 1 in sub-row order. originseq keeps the blue line's
            // sequence.
            confirmItem.set("seq", i+1);
            confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
            confirmItem.set("id", DBServiceHelper.genGlobalLongId());
            confirmItem.set("rowtype", "0");
            confirmItem.set("originseq", oriItem.get("oriitemseq"));

            // Sub-row values are positive and the red line stores them negated. For example,
            // amount 100 and tax 13 give amount -100, tax -13 and taxamount -113.
            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            confirmItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            confirmItem.set("tax", tax);
            confirmItem.set("taxamount", amount.add(tax));
            confirmItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));

            //校验是否是销售折扣
            if(RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(matchBill.getString("redreason"))) {
                confirmItem.set("num", BigDecimal.ZERO);
                confirmItem.set("unitprice", BigDecimal.ZERO);
                confirmItem.set("taxunitprice", BigDecimal.ZERO);
            } else {
                calcUnitPriceAndNum(oriItem, confirmItem);
            }

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            //关系
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redConfirm.getLong("id"),
                    redConfirm.getString("billno"),
                    confirmItem.getLong("id"),
                    amount,
                    tax,
                    confirmItem.getBigDecimal("num"),
                    confirmItem.getBigDecimal("unitprice"),
                    "sim_red_confirm_bill"
            );
            // The sub-row id is kept as well, so each relation can be traced to the exact sub-row.
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }

        // Header totals are the sums of the negated lines. Two lines of -100/-13 and -50/-6.5 give
        // -150, -19.5 and -169.5.
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        redConfirm.set("invoiceno", "");
        redConfirm.set("issuestatus", "2");
        return redConfirm;
    }

    /**
     * Builds a red information sheet for a special-invoice match bill from the blue invoice and
     * the sub-rows, saves it, and adds one relation per line.
     */
    private void createRedInfo(DynamicObject matchBill,
                               DynamicObject blueInvoice,
                               List<DynamicObject> oriItems,
                               Map<Long, DynamicObject> subItem2ItemMap,
                               List<BillRelationDTO> relationList) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInfo, false, true, true);
        redInfo.set("id", DBServiceHelper.genGlobalLongId());
        // The match bill's org field is reduced to its long id before it is stored.
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        //发票代码
        redInfo.set("invoicecode", null);
        // The sheet's own code and number stay empty. The blue invoice is referenced through the
        // original fields below.
        redInfo.set("invoiceno", null);
        redInfo.set("systemsource", matchBill.getString("systemsource"));
        redInfo.set("hsbz", "0");
        redInfo.set("infosource", "10");
        redInfo.set("jqbh", blueInvoice.get("jqbh"));
        redInfo.set("infodate", new Date());
        // The serial number is generated from the blue invoice's machine number, or from the org's
        // default device when that number is blank.
        redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(
                getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")))));
        redInfo.set("orderno", UUID.next());
        redInfo.set("createtime", new Date());
        redInfo.set("status", "1");
        // A missing deduction on the blue invoice becomes 0 here, while the deduction field below
        // keeps the raw value, null included.
        redInfo.set("originaldeduction", ObjectUtils.defaultIfNull(blueInvoice.getBigDecimal("deduction"), 0));
        redInfo.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInfo.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInfo.set("originalissuetime", blueInvoice.get("issuetime"));
        // The apply reason is the match bill remark, cut by cutGBKString with a limit of 100.
        redInfo.set("applyreason", GBKUtils.cutGBKString(matchBill.getString("remark"), 100));
        redInfo.set("deduction", blueInvoice.getBigDecimal("deduction"));
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // Must run after the copy, because the applying tax number is the seller tax number taken
        // from the blue invoice. taxorg is then looked up from it.
        redInfo.set("applytaxno", redInfo.getString("salertaxno"));
        // A blank list mark copied from the blue invoice defaults to "0".
        if (StringUtils.isBlank(redInfo.getString("inventorymark"))) {
            redInfo.set("inventorymark", "0");
        }
        redInfo.set("taxorg", RedInfoHelper.getTaxOrgId(redInfo.getString("applytaxno")));
        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        DynamicObjectCollection redInfoItems = redInfo.getDynamicObjectCollection("items");
        redInfoItems.clear();
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for(DynamicObject oriItem : oriItems) {
            DynamicObject redInfoItem = redInfoItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInfoItem, false, true, true);
            redInfoItem.set("id", DBServiceHelper.genGlobalLongId());
            redInfoItem.set("rowtype","0");

            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInfoItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInfoItem.set("tax", tax);
            redInfoItem.set("taxamount",  amount.add(tax));
            // Unlike confirmations, information sheets always derive quantity and unit price, with
            // no sales-discount case.
            calcUnitPriceAndNum(oriItem, redInfoItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            //关系
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redInfo.getLong("id"),
                    redInfo.getString("billno"),
                    redInfoItem.getLong("id"),
                    amount,
                    tax,
                    redInfoItem.getBigDecimal("num"),
                    redInfoItem.getBigDecimal("unitprice"),
                    "sim_red_info"
            );
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }

        redInfo.set("invoiceamount", invoiceAmount);
        redInfo.set("totaltax", totalTax);
        redInfo.set("totalamount", invoiceAmount.add(totalTax));
        // Clears submit and audit data, which a copy of the blue invoice could carry over.
        redInfo.set("submitter", null);
        redInfo.set("submitdate", null);
        redInfo.set("auditor", null);
        redInfo.set("auditdate", null);

        // The sheet is saved here, before matchInvoiceRed marks its sub-rows pushed. A later
        // failure cannot undo this save.
        ImcSaveServiceHelper.save(redInfo);
    }

    /**
     * Builds a red invoice for an ordinary non-fully-electronic match bill from the blue invoice,
     * saves it and returns it. One relation is added per line.
     */
    private DynamicObject createRedInvoice(DynamicObject matchBill,
                                    DynamicObject blueInvoice,
                                    List<DynamicObject> oriItems,
                                    Map<Long, DynamicObject> subItem2ItemMap,
                                    List<BillRelationDTO> relationList) {

        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");

        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInvoice, false,true, true);

        // Runs after the copy and before the overrides below, so the fields set afterwards win
        // over anything it fills in.
        AbstractSplitQuantityService.buildMainInvoiceData(redInvoice);

        redInvoice.set("id", DBServiceHelper.genGlobalLongId());
        redInvoice.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInvoice.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInvoice.set("originalissuetime", blueInvoice.get("issuetime"));
        redInvoice.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redInvoice.set("orgid", matchBill.get("org"));
        redInvoice.set("buyeraddr", matchBill.get("buyeraddr"));
        redInvoice.set("buyerbank", matchBill.get("buyerbank"));
        redInvoice.set("buyeremail", matchBill.get("buyeremail"));
        redInvoice.set("buyerphone", matchBill.get("buyerphone"));
        redInvoice.set("saleraddr", matchBill.get("saleraddr"));
        redInvoice.set("salerbank", matchBill.get("salerbank"));
        redInvoice.set("drawer", matchBill.get("drawer"));
        redInvoice.set("reviewer", matchBill.get("reviewer"));
        redInvoice.set("payee", matchBill.get("payee"));
        redInvoice.set("systemsource", matchBill.get("systemsource"));
        redInvoice.set("remark", matchBill.get("remark"));
        redInvoice.set("invoicetype", matchBill.get("invoicetype"));
        redInvoice.set("redreason", matchBill.get("redreason"));
        // The bill number is built from a fresh batch number with the fixed prefix "200_" and
        // suffix "_0001". batchbelong links the invoice back to the match bill's number.
        redInvoice.set("billno", "200_" + UUID.getBatchNumber() + "_0001");
        redInvoice.set("batchbelong", matchBill.getString("billno"));
        // Issue results, files, print and download state and void data copied from the blue
        // invoice are reset, so the red invoice starts as not issued.
        redInvoice.set("invoicestatus", "");
        redInvoice.set("fileurl", "");
        redInvoice.set("pdffileurl", "");
        redInvoice.set("xmlfileurl", "");
        redInvoice.set("snapshoturl", "");
        redInvoice.set("ofdstatus", "");
        redInvoice.set("checkcode", "");
        redInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        redInvoice.set("invoicecopy", "");
        redInvoice.set("baseinvoicetype", 0);
        redInvoice.set("result", "");
        redInvoice.set("datahash", "");
        redInvoice.set("invalider", "");
        redInvoice.set("invaliddate", null);
        // A red invoice cannot itself be reversed, so its remaining red amounts are zero.
        redInvoice.set("remainredamount", BigDecimal.ZERO);
        redInvoice.set("canredtaxamount", BigDecimal.ZERO);
        redInvoice.set("downloadflag", "0");
        redInvoice.set("printflag", "0");
        redInvoice.set("skm", "");
        redInvoice.set("wxid", "");
        redInvoice.set("cardbagstatus", "-1");
        redInvoice.set("reissuestatus", "0");
        redInvoice.set("reorderno", "");
        redInvoice.set("abolishtype", "");
        redInvoice.set("abolishreason", "");
        redInvoice.set("uploadismcstatus", "0");
        // Takes whatever orderno the record holds at this point, whether copied from the blue
        // invoice or set by buildMainInvoiceData.
        redInvoice.set("thirdserialno", redInvoice.getString("orderno"));
        redInvoice.set("occupystatus", "0");
        redInvoice.set("modifier", RequestContext.get().getUserId());
        redInvoice.set("modifytime", new Date());
        redInvoice.set("hsbz", "0");

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection redInvoiceItems = redInvoice.getDynamicObjectCollection("items");
        redInvoiceItems.clear();
        // Same line building as the confirmation, but without renumbering and without the
        // sales-discount branch.
        for(DynamicObject oriItem : oriItems) {
            DynamicObject redInvoiceItem = redInvoiceItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInvoiceItem, false, true, true);
            redInvoiceItem.set("id", DBServiceHelper.genGlobalLongId());
            redInvoiceItem.set("rowtype","0");

            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInvoiceItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInvoiceItem.set("tax", tax);
            redInvoiceItem.set("taxamount",  amount.add(tax));
            //原发票行id
            redInvoiceItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
            redInvoiceItem.set("itemremainredamount", BigDecimal.ZERO);
            redInvoiceItem.set("itemremainredtax", BigDecimal.ZERO);
            calcUnitPriceAndNum(oriItem, redInvoiceItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            //关系
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redInvoice.getLong("id"),
                    redInvoice.getString("billno"),
                    redInvoiceItem.getLong("id"),
                    amount,
                    tax,
                    redInvoiceItem.getBigDecimal("num"),
                    redInvoiceItem.getBigDecimal("unitprice"),
                    "sim_vatinvoice"
            );
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }

        //设置红字发票清单标志
        if(redInvoiceItems.size() <= 8 && "1".equals(redInvoice.getString("inventorymark"))) {
            redInvoice.set("inventorymark", "0");
            String jqbh = getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
            if(StringUtils.isNotBlank(jqbh)){
                DynamicObject equipment = EquipmentUtil
                        .getEquipmentDynamicObjectByDevNo(jqbh, blueInvoice.getString("salertaxno"));
                if( equipment != null && "4".equals(equipment.getString("equipmenttype"))) {
                    redInvoice.set("inventorymark", "1");
                }
            }
        }
        redInvoice.set("invoiceamount", invoiceAmount);
        redInvoice.set("totaltax", totalTax);
        redInvoice.set("totalamount", invoiceAmount.add(totalTax));
        // Code, number and issue time stay empty until the red invoice is actually issued.
        redInvoice.set("invoicecode", "");
        redInvoice.set("invoiceno", "");
        redInvoice.set("issuetime", null);
        redInvoice.set("contraststatus", "10");
        redInvoice.set("buyertype", "4");
        redInvoice.set("mergelable", "");
        // Saved before it is returned, so redInvoiceLit receives invoices that are already stored.
        ImcSaveServiceHelper.save(redInvoice);

        return redInvoice;
    }

    /**
     * Indexes the blue invoice's lines by id. On a duplicate id, the first line is kept.
     */
    private Map<Long, DynamicObject> getItemIdMap(DynamicObject blueInvoice) {
        DynamicObjectCollection invoiceItems = blueInvoice.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> itemIdMap = new HashMap<>(invoiceItems.size());
        for(DynamicObject invoiceItem : invoiceItems) {
            itemIdMap.putIfAbsent(invoiceItem.getLong("id"), invoiceItem);
        }
        return itemIdMap;
    }

    /**
     * Returns the blue invoice's machine number if it is not blank. Otherwise it returns the
     * equipment number of the org's default device, or "" when the org has none.
     */
    private String getJqbh(DynamicObject blueInvoice, Long orgId){
        String jqbh = blueInvoice.getString("jqbh");
        if (StringUtils.isNotBlank(jqbh)) {
            return jqbh;
        }
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
        if (defaultDev != null) {
            return defaultDev.getString("equipmentno");
        }
        return "";
    }
}
