/*
 * Decides whether a heterogeneous bill may get a gift receipt code. For each bill, the validator
 * runs checkBill and then the gift receipt service's group goods check, and the first
 * KDBizException thrown becomes that bill's only error. The remaining bills are still checked.
 * checkBill rejects a bill that already has a code, a bill whose invoiced payments do not sum to
 * the header total, and a bill whose invoiceable rows are not fully unpushed or do not sum to that
 * total.
 */
package kd.imc.sim.formplugin.billcenter.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.sim.billcenter.SimGiftReceiptService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 异构账单小票码生成插件
 */
public class SimIsomerismBillGiftReceiptCreateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the header, row and payment fields so the validated entities carry them.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("giftbillno");
        e.getFieldKeys().add("system_code");
        e.getFieldKeys().add("org_code");

        e.getFieldKeys().add("giftstatus");
        e.getFieldKeys().add("total_amount");
        e.getFieldKeys().add("remain_amount");

        e.getFieldKeys().add("sim_isomerism_item_data.product_code");
        e.getFieldKeys().add("sim_isomerism_item_data.product_name");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushamount");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushtax");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushnum");
        e.getFieldKeys().add("sim_isomerism_item_data.invoicable_switch");
        e.getFieldKeys().add("sim_isomerism_item_data.line_property");
        e.getFieldKeys().add("sim_isomerism_item_data.product_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_price");
        e.getFieldKeys().add("sim_isomerism_item_data.avg_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_quantity");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_rate");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_code");

        e.getFieldKeys().add("sim_isomerism_pay_data.pay_amount");
        e.getFieldKeys().add("sim_isomerism_pay_data.is_invoiced");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // checkBill runs first, so the service check is skipped for a bill that
                    // already failed it. Exceptions other than KDBizException are not caught here.
                    try {
                        checkBill(bill);
                        new SimGiftReceiptService().checkGroupGoodsItems(bill);
                    } catch (KDBizException exception) {
                        this.addErrorMessage(dataEntity, exception.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 根据支付明细和商品明细判断账单是否满足生成小票码条件
     *
     * @param bill 异构账单实体
     */
    public void checkBill(DynamicObject bill) {
        //1-判断是否已经生成小票码
        String giftReceiptNo = bill.getString("giftbillno");
        // A bill that already has a receipt code is rejected at once, and the existing code is
        // shown in the message.
        if (StringUtils.isNotBlank(giftReceiptNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("该账单已经生产了小票码：%s，若要重新生成，请失效掉原先小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_11", "imc-sim-formplugin"), giftReceiptNo));
        }
        //2-判断账单的支付明细与账单总金额校验
        DynamicObjectCollection payItems = bill.getDynamicObjectCollection("sim_isomerism_pay_data");
        // A null or empty payment collection is rejected before any summing.
        if (CollectionUtils.isEmpty(payItems)) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s支付明细为空，不能生成小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_0", "imc-sim-formplugin", bill.getString("billno")));
        }
        // Only payment rows with is_invoiced "1" count. Example: a header total of 200 with
        // payments of 120 (is_invoiced "1") and 80 (is_invoiced "0") sums to 120 and fails.
        BigDecimal totalPayAmount = BigDecimal.ZERO;
        for (DynamicObject payItem : payItems) {
            if ("1".equals(payItem.getString("is_invoiced"))) {
                totalPayAmount = totalPayAmount.add(payItem.getBigDecimal("pay_amount"));
            }
        }
        // compareTo ignores scale, so 200.00 and 200 count as equal.
        if (totalPayAmount.compareTo(bill.getBigDecimal("total_amount")) != 0) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s支付明细汇总金额与账单总金额不等，不能生成小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_1", "imc-sim-formplugin", bill.getString("billno")));
        }
        //3-判断账单的商品明细校验
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_isomerism_item_data");
        // A null or empty row collection is rejected the same way as the payments.
        if (CollectionUtils.isEmpty(billItems)) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s商品明细为空，不能生成小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_2", "imc-sim-formplugin", bill.getString("billno")));
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        // An index loop lets the error name the row. The line number is the 1-based position among
        // all rows, including skipped ones, so a failure on the second row reports 2 even when the
        // first row is not invoiceable.
        for (int i = 0; i < billItems.size(); i++) {
            DynamicObject billItem = billItems.get(i);
            // Rows whose invoicable_switch is not "1" are neither checked nor added to the total.
            if ("1".equals(billItem.getString("invoicable_switch"))) {
                int line = i + 1;
                BigDecimal unPushAmount = billItem.getBigDecimal("unpushamount");
                totalAmount = totalAmount.add(unPushAmount);
                BigDecimal unPushTax = billItem.getBigDecimal("unpushtax");
                BigDecimal unPushNum = billItem.getBigDecimal("unpushnum");
                // The unpushed amount must equal both product_amount and avg_amount. The unpushed
                // tax must equal tax_amount, and the unpushed quantity must equal
                // product_quantity. The first mismatch stops the check.
                if (unPushAmount.compareTo(billItem.getBigDecimal("product_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行可下推金额不等于商品金额，不能生成小票码。",
                            "SimIsomerismBillGiftReceiptCreateOp_8", "imc-sim-formplugin"), bill.getString("billno"), line));
                }
                if (unPushAmount.compareTo(billItem.getBigDecimal("avg_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行可下推金额不等于可开票金额，不能生成小票码。",
                            "SimIsomerismBillGiftReceiptCreateOp_3", "imc-sim-formplugin"), bill.getString("billno"), line));
                }
                if (unPushTax.compareTo(billItem.getBigDecimal("tax_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行可下推税额不等于可开票税额，不能生成小票码。",
                            "SimIsomerismBillGiftReceiptCreateOp_4", "imc-sim-formplugin"), bill.getString("billno"), line));
                }
                if (unPushNum.compareTo(billItem.getBigDecimal("product_quantity")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行可下推数量不等于可开票数量，不能生成小票码。",
                            "SimIsomerismBillGiftReceiptCreateOp_5", "imc-sim-formplugin"), bill.getString("billno"), line));
                }
            }
        }
        //4-判断商品明细可下推金额之和与账单总金额校验
        if (totalAmount.compareTo(bill.getBigDecimal("total_amount")) != 0) {
            // Reached when the unpushed amounts of invoiceable rows do not add up to the header
            // total. For example, rows of 100 and 100 against a total of 250 land here, and the
            // message points to issuing through the workbench.
            throw new KDBizException(ResManager.loadKDString("单据编号%s账单单头总金额、商品明细金额之和、可开票支付金额、账单可下推金额之和，四种金额不一致，请点击工作台开票。",
                    "SimIsomerismBillGiftReceiptCreateOp_6", "imc-sim-formplugin", bill.getString("billno")));
        }
    }
}
