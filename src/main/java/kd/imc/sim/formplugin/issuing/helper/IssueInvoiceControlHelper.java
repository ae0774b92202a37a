package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

/**
 * 提交开票：原始单生成待开发票（需申请信息表的红字专票生成红字信息表），保存单据与发票的关联关系，按需投递开票队列
 */
public class IssueInvoiceControlHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);
    private static final String INVOICE = "sim_vatinvoice";
    private static final String RED_INFO = "sim_red_info";

    /**
     * @param mq 为 1 时生成的发票投递开票队列
     * @return failedInfo：失败单据的 ID 到原因
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String jqbh, String terminalNo, String account, int mq,
                                                   boolean isMergeBill, boolean isMergeBillDetail) {
        Map<String, String> failedInfo = new HashMap<>();
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> redInfos = new ArrayList<>();
        List<DynamicObject> submitted = new ArrayList<>();
        List<BillRelationDTO> relations = new ArrayList<>();
        for (DynamicObject bill : bills) {
            try {
                if (StringUtils.isNotBlank(jqbh)) {
                    bill.set("jqbh", jqbh);
                    bill.set("terminalno", terminalNo);
                }
                if (StringUtils.isNotBlank(account)) {
                    bill.set("account", account);
                }
                if (BillHelper.isRedInfo(bill)) {
                    redInfos.add(createRedInfo(bill, relations));
                } else {
                    invoices.add(createInvoice(bill, relations));
                }
                bill.set("comprehensivestatus", "02");
                submitted.add(bill);
            } catch (KDBizException e) {
                LOGGER.error("生成待开发票失败：" + bill.getString("billno"), e);
                failedInfo.put(bill.getPkValue().toString(), e.getMessage());
            }
        }
        ImcSaveServiceHelper.save(invoices);
        ImcSaveServiceHelper.save(redInfos);
        saveInvRelation(relations);
        ImcSaveServiceHelper.save(submitted);
        if (mq == 1) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("failedInfo", failedInfo);
        return result;
    }

    private static DynamicObject createInvoice(DynamicObject bill, List<BillRelationDTO> relations) {
        BigDecimal limit = EquipmentHelper.getDevLimitAmountByInvoiceType(bill.getString("invoicetype"), bill.getString("jqbh"));
        if (limit.signum() > 0 && bill.getBigDecimal("invoiceamount").abs().compareTo(limit) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据不含税金额超过开票设备单张限额%s，请拆分后开票",
                    "IssueInvoiceControlHelper_0", "imc-sim-service"), limit));
        }
        DynamicObject invoice = createTarget(bill, INVOICE, relations);
        invoice.set("issuetype", bill.getBigDecimal("invoiceamount").signum() < 0 ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode());
        invoice.set("taxedtype", bill.get("taxationstyle"));
        invoice.set("batchbelong", bill.get("billno"));
        invoice.set("remark", bill.get("invoiceremark"));
        invoice.set("originalinvoicetype", bill.get("blueinvoicetype"));
        InvoiceUtils.setSpecialItemToInvoiceByBill(bill, invoice);
        AbstractBillSplitServiceImpl.buildMainInvoiceData(invoice);
        return invoice;
    }

    private static DynamicObject createRedInfo(DynamicObject bill, List<BillRelationDTO> relations) {
        DynamicObject redInfo = createTarget(bill, RED_INFO, relations);
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        redInfo.set("status", "1");
        // 来源：原始单据
        redInfo.set("infosource", "1");
        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        redInfo.set("applytaxno", RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getString("applicant"))
                ? bill.get("salertaxno") : bill.get("buyertaxno"));
        redInfo.set("applyreason", bill.get("invoiceremark"));
        redInfo.set("orderno", UUID.next());
        redInfo.set("infodate", new Date());
        redInfo.set("createtime", new Date());
        return redInfo;
    }

    /** 表头按字段名复制，明细逐行复制并记录单据到目标的关联关系 */
    private static DynamicObject createTarget(DynamicObject bill, String entity, List<BillRelationDTO> relations) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, target);
        target.set("id", DBServiceHelper.genGlobalLongId());
        target.set("originalinvoicecode", bill.get("blueinvoicecode"));
        target.set("originalinvoiceno", bill.get("blueinvoiceno"));
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        target.set("inventorymark", billItems.size() > 8 ? "1" : "0");
        DynamicObjectCollection items = target.getDynamicObjectCollection("items");
        for (int i = 0; i < billItems.size(); i++) {
            DynamicObject billItem = billItems.get(i);
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(billItem, item, false);
            item.set("id", DBServiceHelper.genGlobalLongId());
            // 单据 2 商品行、1 折扣行；发票 0 商品行、1 折扣行、2 带折扣的商品行
            boolean discounted = i + 1 < billItems.size() && "1".equals(billItems.get(i + 1).getString("rowtype"));
            item.set("rowtype", "1".equals(billItem.getString("rowtype")) ? "1" : discounted ? "2" : "0");
            item.set("taxpremark", billItem.get("policylogo"));
            item.set("zzstsgl", billItem.get("policycontants"));
            item.set("simplegoodsname", billItem.get("goodssimplename"));
            relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), billItem.getLong("id"),
                    target.getLong("id"), target.getString("billno"), item.getLong("id"), item.getBigDecimal("amount"),
                    item.getBigDecimal("tax"), item.getBigDecimal("num"), item.getBigDecimal("unitprice"), entity));
        }
        return target;
    }

    /** 保存单据与发票的关联关系 */
    public static void saveInvRelation(List<BillRelationDTO> relations) {
        saveInvRelation(relations, "sim_bill_inv_relation");
    }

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
}
