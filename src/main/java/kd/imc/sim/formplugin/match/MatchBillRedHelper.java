/*
 * Carries out the red-offset step for a match bill by branching on its matchtarget field. Values 1
 * and 2 link existing red confirmation bills, 3 creates new red confirmation bills from the
 * selected blue invoices, and any other value goes to MatchInvoiceRedHelper. Each branch builds
 * BillRelationDTO rows, marks the match bill as pushed down through setMatchBillAllMatch, and
 * writes sim_match_inv_relation records tagged with the match type through saveRelations.
 * matchBillRed saves the changed match bill only after its branch returns. calcUnitPriceAndNum
 * separately derives a red line's quantity and prices from the blue line.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 配单红字处理
 */
public class MatchBillRedHelper {

    /**
     * 配单红字
     *
     * @param matchBill 配单单据
     * @param redInvoiceLit 红票
     * @param currentAccount 当前人
     * @param operationResult 操作结果
     */
    public Set<DynamicObject> matchBillRed(DynamicObject matchBill, List<DynamicObject> redInvoiceLit,
                                           String currentAccount, OperationResult operationResult) {
        // Only branch 3 and the default helper add to this set, so branches 1 and 2 return it
        // empty; 20 is just the initial capacity.
        Set<DynamicObject> redConfirms = new HashSet<>(20);
        // A null or unknown matchtarget falls through to the default invoice-matching helper.
        String matchTarget = matchBill.getString("matchtarget");
        // 如果是手动关联红确 直接更新配单红确关联单数据就可以 手动关联 就不处理了 已经关联了的 不再处理
        if ("1".equals(matchTarget)) {
            matchRedConfirmRed(matchBill);
        } else if ("2".equals(matchTarget)) {
            manuallyRedconfirmRed(matchBill);
        } else if ("3".equals(matchTarget)) {
            manuallyInvoiceRed(matchBill, redConfirms, currentAccount);
        } else {
            new MatchInvoiceRedHelper().matchInvoiceRed(matchBill, redConfirms, redInvoiceLit, operationResult);
        }
        //保存配单数据
        ImcSaveServiceHelper.save(matchBill);
        return redConfirms;
    }


    /**
     * 手动关联红字确认单，自动红冲
     * 操作：
     * 更新配单关联单数据，更新配单主表字段，更新红字确认单来源
     *
     * @param matchBill 匹配单
     */
    private void matchRedConfirmRed(DynamicObject matchBill) {
        //插入配单红字确认单关联单，更新配单主表，更新红字确认单源头单据
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        // Each match line carries its selected red confirmation lines in confirmsubentryentity.
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<String> redConfirmIdAndItemId = new HashSet<>(matchItems.size());
        Set<Object> redConfirmId = new HashSet<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            long matchItemId = matchItem.getLong("id");
            //该行蓝票的红字确认单
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                long confirmId = confirmItem.getLong("redconfirmpk");
                long confirmItemId = confirmItem.getLong("redconfirmitempk");
                // The key joins match line id, confirm bill id and confirm line id with a fixed
                // separator, so a confirm line repeated under one match line yields one relation,
                // while the same confirm line under two match lines yields two.
                if (redConfirmIdAndItemId.contains(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId)) {
                    continue;
                }
                //匹配单id，匹配单号，申请单明细id，红字确认单id，红字确认单发票代码，红字确认单明细id，红字金额，红字税额，红字数量，红字单价
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"), matchBill.getString("billno"), matchItemId, confirmId,
                        confirmItem.getString("confirminfocode"), confirmItemId, confirmItem.getBigDecimal("confirmoriitemamount"),
                        confirmItem.getBigDecimal("confirmoriitemtax"), confirmItem.getBigDecimal("confirmoriitemnum"),
                        confirmItem.getBigDecimal("confirmoriitemunitprice"), "sim_red_confirm_bill");
                // Keeps the sub-entry row id so the relation points to the exact selected row, not
                // only the confirm line.
                relation.setsSubDetailId(confirmItem.getLong("id"));
                relationList.add(relation);
                redConfirmIdAndItemId.add(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId);
                // Counts distinct confirm bills for pushdowninvoicenum: two lines of bill 100 and
                // one of bill 200 give three relations but a count of 2.
                redConfirmId.add(confirmId);
            }
        }
        setMatchBillAllMatch(matchBill, redConfirmId.size());
        //更新红字确认单来源
        setRedConfirmSource(matchBill, redConfirmId);
        //删除该配单原有的关联单数据
        DeleteServiceHelper.delete("sim_match_inv_relation", new QFilter("sbillid", "=", matchBill.getLong("id")).toArray());
        saveRelations(relationList, "1");
    }

    /**
     * Rewrites each linked red confirmation bill to point back to this match bill; returns without
     * writing when the id set is empty or no bills load.
     */
    private void setRedConfirmSource(DynamicObject matchBill, Set<Object> redConfirmId) {
        if (CollectionUtils.isEmpty(redConfirmId)) {
            return;
        }
        //获取红字确认单并设置来源
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", String.join(",", "id", "source", "systemsource", "billno"), new QFilter("id", "in", redConfirmId).toArray());
        if (redConfirms == null || redConfirms.length == 0) {
            return;
        }
        for (DynamicObject redConfirm : redConfirms) {
            redConfirm.set("source", "10");
            // systemsource is copied only when the match bill has one, otherwise the confirm bill
            // keeps its own.
            if (StringUtils.isNotBlank(matchBill.getString("systemsource"))) {
                redConfirm.set("systemsource", matchBill.getString("systemsource"));
            }
            //红字确认单的单据编号设为配单的单据编号
            redConfirm.set("billno", matchBill.get("billno"));
        }
        // Persists all loaded bills in one update call after the loop.
        ImcSaveServiceHelper.update(redConfirms);
    }

    /**
     * 手动关联红票，人工冲红
     * 操作：
     * 生成红确，插入配单关联单，更新配单主表
     *
     * @param matchBill      匹配单
     * @param redConfirms    生成的红字确认单
     * @param currentAccount 当前人
     */
    private void manuallyInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms, String currentAccount) {
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        // A stored match-bill reason is mapped to the confirm-bill code; a blank reason defaults
        // to invoice error.
        String redReason = matchBill.getString("redreason");
        //获取人工冲红红字原因
        if (StringUtils.isNotBlank(redReason)) {
            redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        } else {
            redReason = RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode();
        }
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Keyed by blue invoice code plus number across all match lines, so an invoice selected
        // twice, even under different lines, gets only one red confirmation bill.
        Set<String> invoiceCodeNo = new HashSet<>(items.size());
        for (DynamicObject item : items) {
            DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriItem : oriItems) {
                //蓝字发票代码号码
                String invoicCode = oriItem.getString("oriinvoicecode");
                String invoiceNo = oriItem.getString("oriinvoiceno");
                // A repeat selection is only marked pushed; no second bill or relation is made.
                if (invoiceCodeNo.contains(invoicCode + "●◆■" + invoiceNo)) {
                    //界面肉眼可见的勾选了两条 所以这里设置状态为成功
                    oriItem.set("pushstatus", "1");
                    continue;
                }
                // Rows already pushed earlier still count toward pushdowninvoicenum but add no new
                // bill or relation, so the count can exceed relationList's size.
                if ("1".equals(oriItem.getString("pushstatus"))) {
                    invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);
                    continue;
                }
                //下推状态 置为成功
                oriItem.set("pushstatus", "1");
                //获取发票
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoicCode, invoiceNo).toArray());
                // A fresh random id is passed per bill, and the match bill's billno becomes the
                // confirm bill's number.
                DynamicObject redConfirmObj = RedConfirmBillHelper.formatRedConfirm(matchBill.getString("billno"), UUID.randomUUID(), redReason, blueInvoice, currentAccount);
                redConfirmObj.set("source", "10");
                if (StringUtils.isNotBlank(matchBill.getString("systemsource"))) {
                    redConfirmObj.set("systemsource", matchBill.getString("systemsource"));
                }
                //执行保存操作
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirmObj}, null);
                if (operationResult.isSuccess()) {
                    invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);
                    //匹配单id，匹配单号，申请单明细id，红字确认单id，红字确认单号，红字确认单明细id，金额，税额，数量，单价，源头类型
                    BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"), matchBill.getString("billno"), item.getLong("id"),
                            redConfirmObj.getLong("id"), redConfirmObj.getString("billno"), 0L,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_confirm_bill");
                    relationList.add(relation);
                    redConfirms.add(redConfirmObj);
                } else {
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
            }
        }
        // Uses the number of distinct blue invoices, including ones pushed before this run.
        setMatchBillAllMatch(matchBill, invoiceCodeNo.size());
        //插入配单关联
        saveRelations(relationList, "3");
    }

    /**
     * 手动关联红字确认单，人工冲红
     * 操作：
     * 更新配单关联单数据，更新配单主表字段，更新红字确认单来源
     *
     * @param matchBill 匹配单
     */
    private void manuallyRedconfirmRed(DynamicObject matchBill) {
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Dedup is by confirm bill id alone, so a bill listed under several match lines is linked
        // once, to the first match line met.
        Set<Object> redConfirmIdSet = new HashSet<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                if (redConfirmIdSet.contains(confirmItem.get("redconfirmpk"))) {
                    continue;
                }
                //匹配单id，匹配单号，申请单明细id，红字确认单id，红字确认单发票代码，红字确认单明细id，红字金额，红字税额，红字数量，红字单价
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"), matchBill.getString("billno"),
                        matchItem.getLong("id"), confirmItem.getLong("redconfirmpk"), confirmItem.getString("confirminfocode"), 0L,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_confirm_bill");
                relationList.add(relation);
                redConfirmIdSet.add(confirmItem.get("redconfirmpk"));
            }
        }
        setMatchBillAllMatch(matchBill, redConfirmIdSet.size());
        //更新红字确认单来源
        setRedConfirmSource(matchBill, redConfirmIdSet);
        //删除该配单原有的关联单数据
        DeleteServiceHelper.delete("sim_match_inv_relation", new QFilter("sbillid", "=", matchBill.getLong("id")).toArray());
        saveRelations(relationList, "2");
    }

    /**
     * 生成配单与红字关联数据并保存
     *
     * @param relationList 配单与红字信息集合
     * @param matchTarget  配单类型
     */
    public void saveRelations(List<BillRelationDTO> relationList, String matchTarget) {
        // An empty list writes nothing; since branches 1 and 2 delete first, an empty selection
        // leaves the bill with no relations.
        if (CollectionUtils.isEmpty(relationList)) {
            return;
        }
        List<DynamicObject> relations = new ArrayList<>(relationList.size());
        for (BillRelationDTO relation : relationList) {
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject(
                    "sim_match_inv_relation");
            // DTO fields are copied by property, and matchtarget is set afterwards so the branch's
            // value is the one stored.
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            //配单类型
            relationObj.set("matchtarget", matchTarget);
            relations.add(relationObj);
        }
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * 处理配单订单字段
     * 订单状态 2-处理成功
     * 下游生成发票数量 入参
     * 下游生成发票金额 等于申请发票金额
     * 下游生成发票税额 等于申请开票税额
     *
     * @param matchBill           配单
     * @param pushInvoiceNum 下推发票数量
     */
    private void setMatchBillAllMatch(DynamicObject matchBill, int pushInvoiceNum) {
        // Status 2 means success; amount and tax are copied from the applied values, not summed
        // from the relations.
        matchBill.set("pushdownstatus", "2");
        matchBill.set("pushdowninvoicenum", pushInvoiceNum);
        matchBill.set("pushdownamount", matchBill.get("applyamount"));
        matchBill.set("pushdowntax", matchBill.get("applytax"));
    }

    /**
     * 计算数量规则
     *
     * @param oriItem                     蓝票明细
     * @param redInvoiceOrRedConfirmItem 红字发票或者红字确认单明细
     */
    protected void calcUnitPriceAndNum(DynamicObject oriItem, DynamicObject redInvoiceOrRedConfirmItem) {
        //设置单价和含税单价为原发票明细的对应商品单价
        redInvoiceOrRedConfirmItem.set("unitprice", oriItem.get("oriitemunitprice"));
        redInvoiceOrRedConfirmItem.set("taxunitprice", oriItem.get("oriitemtaxunitprice"));
        // 明细数量计算 默认等于原发票明细数量取负 且原发票明细数量存在时候才处理,否则不处理
        BigDecimal num = oriItem.getBigDecimal("oriitemnum").negate();
        redInvoiceOrRedConfirmItem.set("num", num);
        // With a zero quantity the copied prices are kept and no recalculation is attempted.
        if (MathUtils.isNullOrZero(num)) {
            return;
        }
        //不含税单价计算规则：如果数量*不含税单价 != 不含税金额，则根据 不含税金额/数量 得到新的单价
        BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
        BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
        // If quantity times unit price differs from amount beyond the DIFF_01 tolerance, quantity
        // is derived from amount and unit price: for example -3 × 10 = -30 against an amount of
        // -31.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
            //如果计算出数量不正确则自行计算数量
            num = UnitPriceHelper.calcNum(amount, unitPrice);
            redInvoiceOrRedConfirmItem.set("num", num);
        }
        //规则同上
        BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
        BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
        // The tax side uses the possibly recalculated quantity and fixes the tax-inclusive unit
        // price instead of the quantity.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
            //单价=金额 /数量
            redInvoiceOrRedConfirmItem.set("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, true));
        }
    }
}
