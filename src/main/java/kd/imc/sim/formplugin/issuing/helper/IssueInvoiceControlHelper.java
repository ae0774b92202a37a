/*
 * Turns submitted original bills into pending invoices and red information forms, then records how
 * each bill line maps to what was produced. issueInvoice first stamps device and account values on
 * each bill. It routes red-info bills to createRedInfo and the rest through merging and then
 * splitting, with each split bounded by getLimitAmounts. It saves invoices, forms, relations
 * (through saveInvRelation) and bills in that order, and may then queue the invoices.
 * setOriginalBillByInvRelation uses the same relation DTOs to deduct what has been issued from a
 * bill's remaining amounts.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 提交开票：原始单生成待开发票（需申请信息表的红字专票生成红字信息表），保存单据与发票（信息表）的关联关系，按需投递开票队列
 */
public class IssueInvoiceControlHelper {

    /**
     * Records split failures together with the merged bill number and the exception.
     */
    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);
    /**
     * Entity name of the red information form, also stored as the target entity on each relation
     * that createRedInfo builds.
     */
    private static final String RED_INFO = "sim_red_info";

    /**
     * 红字信息表单据逐张生成信息表；其余单据按需合并后按拆分规则与开票设备限额拆成待开发票
     *
     * @param mq 为 1 时生成的发票投递开票队列
     * @return failedInfo：失败单据的 ID 到原因
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String jqbh, String terminalNo, String account, int mq,
                                                   boolean isMergeBill, boolean isMergeBillDetail) {
        List<DynamicObject> redInfos = new ArrayList<>();
        List<DynamicObject> invoiceBills = new ArrayList<>();
        List<BillRelationDTO> relations = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Terminal number is written only together with a non-blank device number. A blank
            // jqbh leaves both fields as loaded.
            if (StringUtils.isNotBlank(jqbh)) {
                bill.set("jqbh", jqbh);
                bill.set("terminalno", terminalNo);
            }
            if (StringUtils.isNotBlank(account)) {
                bill.set("account", account);
            }
            // Red-info bills skip merge and split entirely. Their relations go straight into the
            // shared list, which the merged and split relations are appended to later.
            if (BillHelper.isRedInfo(bill)) {
                redInfos.add(createRedInfo(bill, relations));
            } else {
                invoiceBills.add(bill);
            }
        }
        // The merge runs even when invoiceBills is empty. Its relations map each source bill to
        // the merged bill it went into, which the failure handling below depends on.
        MergeResponseDTO merged = new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().mergeBill(isMergeBill)
                .mergeBillDetail(isMergeBillDetail).setJqbh(jqbh).bills(invoiceBills.toArray(new DynamicObject[0])).build());
        Map<String, String> failedInfo = new HashMap<>();
        List<DynamicObject> invoices = new ArrayList<>();
        List<BillRelationDTO> splitRelations = new ArrayList<>();
        for (DynamicObject mergeBill : merged.getBills()) {
            SplitRequestDTO request = new SplitRequestDTO();
            request.setBill(mergeBill);
            request.setBillNoMap(merged.getBillNoMap());
            // Limits are looked up per merged bill because each can carry its own invoice type and
            // device.
            request.setLimitAmounts(getLimitAmounts(mergeBill));
            try {
                SplitResponseDTO response = BillSplitHelper.splitBill(request);
                invoices.addAll(response.getInvoices());
                splitRelations.addAll(response.getRelations());
            } catch (KDBizException e) {
                LOGGER.error("生成待开发票失败：" + mergeBill.getString("billno"), e);
                merged.getRelations().stream().filter(r -> r.gettBillId() == mergeBill.getLong("id"))
                        .forEach(r -> failedInfo.put(String.valueOf(r.getsBillId()), e.getMessage()));
            }
        }
        // Red-direction invoices carry the blue invoice reference in the blue* fields. These are
        // copied into the original* fields, and blue invoices simply copy whatever the bill holds
        // there.
        for (DynamicObject invoice : invoices) {
            invoice.set("originalinvoicecode", invoice.get("blueinvoicecode"));
            invoice.set("originalinvoiceno", invoice.get("blueinvoiceno"));
            invoice.set("originalinvoicetype", invoice.get("blueinvoicetype"));
        }
        // mergeRelation combines the bill-to-merged and merged-to-invoice links into the relation
        // list, after any red-info relations already collected.
        relations.addAll(BillInvoiceRelationHelper.mergeRelation(merged.getRelations(), splitRelations));
        List<DynamicObject> submitted = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Only bills whose ID is in failedInfo are left out. Red-info bills never enter that
            // map, so they are always marked "02" and saved.
            if (!failedInfo.containsKey(bill.getPkValue().toString())) {
                bill.set("comprehensivestatus", "02");
                submitted.add(bill);
            }
        }
        // Invoices and forms are saved before the relations that reference their IDs, and the
        // bills are saved last with their new status.
        ImcSaveServiceHelper.save(invoices);
        ImcSaveServiceHelper.save(redInfos);
        saveInvRelation(relations);
        ImcSaveServiceHelper.save(submitted);
        // Only split invoices are queued. Red information forms built above are saved but never
        // sent to the queue.
        if (mq == 1) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
        // The result holds just "failedInfo", keyed by source bill ID as a string. An empty map
        // means every bill went through.
        Map<String, Object> result = new HashMap<>(2);
        result.put("failedInfo", failedInfo);
        return result;
    }

    /** 数电与纸电同号不限额，其余取开票设备的限额 */
    public static LimitAmountsDTO getLimitAmounts(DynamicObject bill) {
        // Fully electronic types and electronic-paper bills get the unbounded DTO, so no device
        // lookup happens for them.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return new LimitAmountsDTO(true);
        }
        DynamicObject device = EquipmentUtil.getEquipmentDynamicObjectByDevNo(bill.getString("jqbh"), bill.getString("salertaxno"));
        // A device missing for the bill's jqbh and seller tax number yields a default
        // LimitAmountsDTO rather than an error.
        return device == null ? new LimitAmountsDTO() : new LimitAmountsDTO(device);
    }

    /** 表头按字段名复制，明细逐行复制并记录单据到信息表的关联关系 */
    private static DynamicObject createRedInfo(DynamicObject bill, List<BillRelationDTO> relations) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, redInfo);
        // A fresh global ID replaces the one copied from the bill. It must be set before the loop,
        // because each relation records redInfo.getLong("id").
        redInfo.set("id", DBServiceHelper.genGlobalLongId());
        redInfo.set("originalinvoicecode", bill.get("blueinvoicecode"));
        redInfo.set("originalinvoiceno", bill.get("blueinvoiceno"));
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        redInfo.set("status", "1");
        // 来源：原始单据
        redInfo.set("infosource", "1");
        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        // The applicant code picks whose tax number is stored: the seller code gives salertaxno,
        // and any other value gives buyertaxno.
        redInfo.set("applytaxno", RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getString("applicant"))
                ? bill.get("salertaxno") : bill.get("buyertaxno"));
        redInfo.set("applyreason", bill.get("invoiceremark"));
        // Serial number generation depends on the bill's device number, which issueInvoice may
        // have just overwritten.
        redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(bill.getString("jqbh")));
        redInfo.set("orderno", UUID.next());
        redInfo.set("infodate", new Date());
        redInfo.set("createtime", new Date());
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // More than eight detail lines sets the inventory mark. For example, nine lines give "1"
        // and eight give "0".
        redInfo.set("inventorymark", billItems.size() > 8 ? "1" : "0");
        for (DynamicObject billItem : billItems) {
            DynamicObject item = redInfo.getDynamicObjectCollection("items").addNew();
            // Each line copy also gets a new global ID. One relation is recorded per line so the
            // form line can be traced back to its source bill line.
            DynamicObjectUtil.copyDynamicObject(billItem, item, false);
            item.set("id", DBServiceHelper.genGlobalLongId());
            // 负数单据没有折扣行
            item.set("rowtype", "0");
            relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), billItem.getLong("id"),
                    redInfo.getLong("id"), redInfo.getString("billno"), item.getLong("id"), item.getBigDecimal("amount"),
                    item.getBigDecimal("tax"), item.getBigDecimal("num"), item.getBigDecimal("unitprice"), RED_INFO));
        }
        return redInfo;
    }

    /** 保存单据与发票的关联关系 */
    public static void saveInvRelation(List<BillRelationDTO> relations) {
        saveInvRelation(relations, "sim_bill_inv_relation");
    }

    /**
     * Each DTO is copied field by field onto a new row, with a new global ID and isdelete "N". All
     * rows are saved in one call, and an empty list saves nothing.
     */
    public static void saveInvRelation(List<BillRelationDTO> relations, String entity) {
        List<DynamicObject> rows = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            DynamicObjectUtil.bean2DynamicObject(relation, row);
            row.set("id", DBServiceHelper.genGlobalLongId());
            row.set("isdelete", "N");
            rows.add(row);
        }
        ImcSaveServiceHelper.save(rows);
    }

    /**
     * 原始单按到发票的关联关系扣减明细可开金额（含税）、税额、数量，表头剩余金额、税额取明细合计，并保存原始单
     */
    public static void setOriginalBillByInvRelation(List<DynamicObject> bills, List<BillRelationDTO> relations) {
        for (DynamicObject bill : bills) {
            BigDecimal surplusTax = BigDecimal.ZERO;
            BigDecimal surplusAmount = BigDecimal.ZERO;
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (BillRelationDTO relation : relations) {
                    if (relation.getsDetailId() == item.getLong("id")) {
                        // remainvalidamount is tax-inclusive, so amount plus tax is subtracted.
                        // For example, remaining 113 with relation amount 50 and tax 6.5 leaves
                        // 56.5, and remaining tax 13 becomes 6.5.
                        item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").subtract(relation.getAmount()).subtract(relation.getTax()));
                        item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").subtract(relation.getTax()));
                        item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").subtract(relation.getNum()));
                    }
                }
                // Rows with no matching relation still count toward the header totals at their
                // current values.
                surplusTax = surplusTax.add(item.getBigDecimal("remainvalidtax"));
                // The header amount is tax-exclusive, built as the sum of (remainvalidamount −
                // remainvalidtax). With the row above that adds 56.5 − 6.5 = 50.
                surplusAmount = surplusAmount.add(item.getBigDecimal("remainvalidamount")).subtract(item.getBigDecimal("remainvalidtax"));
            }
            bill.set("surplusamount", surplusAmount);
            bill.set("surplustax", surplusTax);
        }
        // All bills are saved together, including any that had no matching relation.
        ImcSaveServiceHelper.save(bills);
    }
}
