/*
 * Converts a bill detail's quantity and unit price by a material's unit conversion rate, changing
 * the detail in place. setUnitConversion scans the goods info items for the first material-sourced
 * item whose material name or number and base unit name match the detail and which has a rate. It
 * then hands that rate to setInvoiceUintPrice, which multiplies the quantity and converts the
 * price. If the converted amount drifts from the original amount by more than DIFF_01 and the
 * config switch is on, the price is recomputed from the original amount.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 计量单位转换帮助类
 *
 */
public class UnitConversionHelp {

    private static final Log LOGGER = LogFactory.getLog(UnitConversionHelp.class);

    /**
     * 更新数量 单价 订单数量
     */
    public void setUnitConversion(DynamicObject goodByMaterial, BillDetailVo billDetail,boolean isAllEle) {

        //获取商品行信息
        DynamicObjectCollection items = goodByMaterial.getDynamicObjectCollection("bdm_goods_info_item");
        // Only the first matching material item converts the billDetail.
        for (DynamicObject item : items) {

            //过滤一下 如果不是物料类型直接跳过
            if(!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))){
                continue;
            }

            //获取单位
            String billUnit = billDetail.getOriUnit();
            //获取商品名称
            String oriGoodsName = billDetail.getOriGoodsName();
            //获取编码
            String oriGoodsCode = billDetail.getOriGoodsCode();

            //商品没有开票单位 不做处理
            if (StringUtils.isBlank(billUnit)){
                continue;
            }
            //没有基本单位 不做处理
            if (null == item.getDynamicObject("baseunit")){
                continue;
            }

            //查看一下名称是否匹配 不匹配就跳过当前循环
            DynamicObject material = item.getDynamicObject("material_no");
            //名称和编码都不匹配 或者单位不匹配 跳过
            if (null == material
                    || (!material.getString("name").equals(oriGoodsName) && !material.getString("number").equals(oriGoodsCode))
                    || !billUnit.equals(item.getString("baseunit.name"))){
                // A match needs a material, either an equal name or an equal number (one is
                // enough), and a bill unit exactly equal to the base unit name; all comparisons
                // are case-sensitive String.equals.
                continue;
            }

            //如果单位转化率为空 原样返回
            if (item.get("modelnum_rate") == null){
                continue;
            }

            // Items that fail any check above are skipped without ending the loop, so a later item
            // can still match.
            BigDecimal conversionRate = item.getBigDecimal("modelnum_rate");
            setInvoiceUintPrice(conversionRate, billDetail,isAllEle);
            // Stop at the first full match, so later matching items never apply a second
            // conversion.
            break;
        }

    }

    /**
     * 根据单位换算率换算数量和单价
     */
    private void setInvoiceUintPrice(BigDecimal conversionRate, BillDetailVo billDetail,boolean isAllEle) {
        //如果数量 或者 转换率 或者价格 为空  不希望走下面的逻辑
        if (StringUtils.isBlank(billDetail.getQuantity()) || StringUtils.isBlank(conversionRate) || StringUtils.isBlank(billDetail.getPrice())){
            // On any early return the bill detail keeps its original quantity and price.
            return;
        }
        //获取数量
        BigDecimal num = new BigDecimal(billDetail.getQuantity());
        //获取单价
        BigDecimal unitPrice = new BigDecimal(billDetail.getPrice());

        //数量等于0 不走下面的逻辑
        if (BigDecimalUtil.compareZero(num)){
            return;
        }

        // For example, quantity 10 with rate 12 gives 120, which getNumValue then processes with
        // the translated label as context.
        BigDecimal newNum = UnitPriceHelper.getNumValue(num.multiply(conversionRate),ResManager.loadKDString("经过单位换算率换算后的数量","UnitConversionHelp_0", "imc-sim-service",new Object[0]));

        // The forward conversion always passes true, while the back-calculation below passes the
        // caller's isAllEle.
        BigDecimal newUnitPrice = PriceHelper.calcPriceOrNum(unitPrice,conversionRate,true);
        //换算后的金额与原金额相差超过0.01且开关打开时 根据金额反算单价
        BigDecimal newAmount = newUnitPrice.multiply(newNum);
        // The original amount is compared with new price times new quantity, which may differ
        // after rounding.
        BigDecimal amountDiff = BigDecimalUtil.abs(newAmount.subtract(billDetail.getAmount()));
        String conversionConfig = ImcConfigUtil.getValue("calculation_unit_conversion_rate", "calculation_unit_conversion_rate");

        boolean conversionConfigSwitch = getConversionConfig(conversionConfig);

        if (amountDiff.compareTo(InvoiceConstant.DIFF_01) > 0 && conversionConfigSwitch){
            LOGGER.info("执行反算----");
            // Recompute the price as original amount over new quantity, so price times quantity
            // stays close to the unchanged amount.
            newUnitPrice = PriceHelper.calcPriceOrNum(billDetail.getAmount(),newNum,isAllEle);
        }

        String newNumStr = newNum.toPlainString();
        billDetail.setQuantity(newNumStr);
        billDetail.setPrice(newUnitPrice.toPlainString());
        // 数量有可能变了，单价也变了，金额肯定是原值

        billDetail.setRemainQuantity(newNumStr);
        // Remaining quantity is reset to the converted quantity, and the rate is recorded on the
        // detail.
        billDetail.setModelnumrate(conversionRate.toPlainString());
    }

    private boolean getConversionConfig(String conversionConfig) {
        // A blank setting counts as enabled; otherwise only "true", in any letter case, enables
        // back-calculation.
        return StringUtils.isBlank(conversionConfig) || Boolean.parseBoolean(conversionConfig);
    }


}
