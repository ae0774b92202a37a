/*
 * Holds the shared steps for matching a negative invoice request against lines of earlier blue
 * invoices. setParam must run first: it stores the request, its rule config and a fresh per-run
 * cache, and reads paging and mode switches from system config. check, getBlueInvoiceType,
 * getInvoceDate and getOrderBy then turn the request and config into the validation, candidate
 * types, date window and sort order for a query. queryInvoice pages through invoice lines in that
 * order. createQueryInvoiceDTO turns each row into a candidate with its remaining amount, quantity
 * and price, and createMatchInvoiceDTO turns a chosen amount or quantity on that candidate into a
 * match line.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 类名：规则配置算法
 * <p>
 **/
public abstract class AbstractMinusBillMatchHelper {

    /**
     * Rows per page in queryInvoice. setParam can override it, and a configured value below 1
     * falls back to 10000 in old-match mode or 100 otherwise.
     */
    protected int pageSize = 100;
    /**
     * Only read from config in old-match mode; a configured value below 1 resets it to 20.
     */
    protected int nameSize = 20;
    /**
     * Starts true, but once a config param string is present it becomes true only when "detailLog"
     * is "1".
     */
    protected boolean detailLog = true;
    /**
     * Only set from config when old-match mode is on, so it stays false otherwise.
     */
    protected boolean isMatchSpbm = false;
    /**
     * Also decides the pageSize fallback and whether matchspbm and nameSize are read at all.
     */
    protected boolean isOldMatch = false;
    // 规则配置
    protected MinusBillMatchConfig config;
    // 负数发票
    protected MinusBillDTO minusBillDTO;
    // 原票集合
    protected Map<String, Boolean> originalInvoiceMap;


    /**
     * 设置启动参数
     *
     */
    protected void setParam(MinusBillDTO minusBillDTO) {
        // Every later step reads these fields, so this call must come before check and the query
        // and build helpers.
        this.minusBillDTO = minusBillDTO;
        // The start-zero cache is rebuilt on each call, so each run checks every original invoice
        // again once.
        this.originalInvoiceMap = new HashMap<>(10);
        // May be null here; check rejects a null config with code 4010.
        this.config = minusBillDTO.getConfig();

        // When the param is empty, all tuning fields keep their current values.
        String param = ImcConfigUtil.getValue("sim_minusbill", "param");
        if (!StringUtils.isEmpty(param)) {
            // A parse or conversion failure is swallowed, so fields assigned before the failing
            // step keep their new values and later ones keep their old ones.
            try {
                JSONObject object = JSONObject.parseObject(param);
                this.pageSize = BigDecimalUtil.transDecimal(object.getString("pageSize")).intValue();
                this.detailLog = "1".equals(object.getString("detailLog"));
                this.isOldMatch = "1".equals(object.getString("oldMatch"));
                if (this.isOldMatch) {
                    this.isMatchSpbm = "1".equals(object.getString("matchspbm"));
                    this.nameSize = BigDecimalUtil.transDecimal(object.getString("nameSize")).intValue();
                    if (this.nameSize < 1) {
                        this.nameSize = 20;
                    }
                }
                // Example: pageSize "0" gives 100, or 10000 when oldMatch is "1".
                if (this.pageSize < 1) {
                    this.pageSize = isOldMatch ? 10000 : 100;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * 校验负数发票信息
     *
     * @param minusBillDTO
     */
    protected void check(MinusBillDTO minusBillDTO) {
        // Checks run in this order, so when several are violated the first one decides the error
        // code.
        if (StringUtils.isEmpty(minusBillDTO.getSalerTaxNo())) {
            throw new MsgException("4001", ResManager.loadKDString("销方税号不能为空", "MinusBillMatchHelper_2", "imc-sim-service", new Object[0]));
        }
        // Either a buyer tax number or a buyer name is enough to pass.
        if (StringUtils.isEmpty(minusBillDTO.getBuyerTaxNo()) && StringUtils.isEmpty(minusBillDTO.getBuyerName())) {
            throw new MsgException("4003", ResManager.loadKDString("购方税号与购方名称不能全为空", "MinusBillMatchHelper_4", "imc-sim-service", new Object[0]));
        }
        if (minusBillDTO.getItems() == null || minusBillDTO.getItems().isEmpty()) {
            throw new MsgException("4004", ResManager.loadKDString("明细行不能为空", "MinusBillMatchHelper_5", "imc-sim-service", new Object[0]));
        }
        // Reads this.config rather than the argument's config, which is another reason setParam
        // must run first.
        if (this.config == null) {
            throw new MsgException("4010", ResManager.loadKDString("规则配置为空", "MinusBillMatchHelper_0", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 根据负数发票类型获取可匹配的蓝票类型
     */
    protected String[] getBlueInvoiceType(MinusBillDTO minusBillDTO, MinusBillMatchConfig config) {
        // A paper invoice matches only blue invoices of its own type, while an electrical one also
        // accepts the paper type of the same kind.
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()};
        }
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // With getMatchSkp on, the ALL_E type widens to the electrical and paper types of the
            // same kind; with it off, only its own type matches.
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(),
                        InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                        InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
            } else {
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode()};
            }
        }
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(),
                        InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                        InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
            } else {
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode()};
            }
        }

        // Any type not listed above matches only blue invoices of the same type.
        return new String[]{minusBillDTO.getInvoiceType()};
    }


    /**
     * 获取开票日期范围
     *
     * @param invoiceDate 基准时间
     * @return 时间范围
     */
    protected Pair<Date, Date> getInvoceDate(Date invoiceDate) {
        Date endDate;
        Date startDate;
        // Using abs means a negative configured offset behaves like the positive one.
        int start = Math.abs(this.config.getStart());
        int end = Math.abs(this.config.getEnd());

        // Month mode counts whole months back from the first day of the invoice's month. Example:
        // start 3 and end 1 give a right value two months before that first day and a left value
        // equal to it.
        if ("month".equals(this.config.getTimeType())) {//月
            Date firstDate = DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate));
            startDate = DateUtils.addMonth(firstDate, 1 - start);
            endDate = DateUtils.addMonth(firstDate, 1 - end);
            // The left value comes from end and the right from start, so which one is earlier
            // depends on the configured sizes.
            return Pair.of(endDate, startDate);
        } else {//日
            // Day mode: start 30 gives the invoice day minus 29 days, truncated; end 1 gives the
            // invoice day itself, truncated.
            startDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - start));
            endDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - end));
            return Pair.of(endDate, startDate);
        }
    }

    /**
     * 获取蓝票排序
     *
     * @return
     */
    protected String getOrderBy() {
        String blueOrder = this.config.getBlueOrder();
        // An unknown value gives an empty string, and queryInvoice then sorts by items.id alone.
        switch (blueOrder) {
            // 按开票时间  远-近
            case "timefar":
                return "issuetime ";
            // 按开票时间  近-远
            case "timenear":
                return "issuetime desc ";
            // 按明细金额 小-大
            case "amountsmall":
                return "items.amount";
            // 按明细金额 大-小
            case "amountbig":
                return "items.amount desc";
            default:
                return "";
        }
    }

    /**
     * 获取单价的浮动区间 左小右大
     *
     * @return Pair<单价下限, 单价上限>
     */
    protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(BigDecimal unitPrice) {
        // Returns null when no float value is set or the type is "none", so callers must treat
        // null as no price band.
        if (this.config.getUnitPriceAffect() == null) {
            return null;
        }
        if ("none".equals(this.config.getUnitPriceAffectType())) {
            return null;
        }
        // 按百分比浮动
        if ("percent".equals(this.config.getUnitPriceAffectType())) {
            // 100
            BigDecimal hundred = new BigDecimal("100");
            // 上浮比例 (100 + 浮动值) / 100
            BigDecimal maxRate = this.config.getUnitPriceAffect().abs().add(hundred).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            // 下浮比例 (100 - 浮动值) / 100
            BigDecimal minRate = hundred.subtract(this.config.getUnitPriceAffect().abs()).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            // Example: unit price 10 and float 5 give factors 0.95 and 1.05, so the band is (9.5,
            // 10.5); the division keeps 100 decimals before multiplying.
            return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
        }
        // Any other type, including a null type, uses an absolute offset: price 10 and float 5
        // give (5, 15).
        return Pair.of(unitPrice.subtract(this.config.getUnitPriceAffect().abs()), unitPrice.add(this.config.getUnitPriceAffect().abs()));
    }

    /**
     * 查询蓝票数据
     *
     * @param orm
     * @param page 当前页码
     * @return
     */
    protected DataSet queryInvoice(ORM orm, int page, String order, final QFilter filter) {
        // page 为1表示第一页
        int from = (page - 1) * this.pageSize;
        // items.id is always the last sort key, so rows with equal primary keys keep a fixed order
        // and paging by offset neither repeats nor skips lines. Example: page 3 with pageSize 100
        // starts at row 200.
        String orderBy = StringUtils.isEmpty(order) ? "items.id" : order + "," + "items.id";
        String queryCloumn = String.join(",", "id",
                "orderno",
                "invoicecode",
                "invoiceno",
                "issuetime",
                "invoiceamount",
                "invoicetype") +
                ",items.id as itemid," +
                "items.seq as itemseq," +
                "items.goodscode as goodscode," +
                "items.goodsname as goodsname," +
                "items.rowtype as rowtype," +
                "items.unitprice as unitprice," +
                "items.taxunitprice as taxunitprice," +
                "items.redprice as redprice," +
                "items.itemremainrednum as itemremainrednum," +
                "items.num as num," +
                "items.itemremainredamount as itemremainredamount," +
                "items.amount as amount," +
                "items.remaindiscountamount as remaindiscountamount," +
                "items.itemremainredtax as itemremainredtax," +
                "items.taxrate as taxrate," +
        		"items.specification as specification," +
        		"items.spbm as spbm," +
        		"items.unit as unit";
        // Each row of the result is one invoice line joined with its header fields, under the
        // aliases selected above.
        return orm.queryDataSet("MinusBill.sim_vatinvoice", "sim_vatinvoice", queryCloumn, filter.toArray(), orderBy, from, this.pageSize);
    }

    /**
     * Turns one queried row into a candidate line. salesDiscount makes the line match by amount
     * only, with quantity and prices zeroed.
     */
    protected QueryInvoiceDTO createQueryInvoiceDTO(DynamicObject invoiceRow, boolean salesDiscount) {
        String invoiceCode = invoiceRow.getString("invoicecode");
        String invoiceNo = invoiceRow.getString("invoiceno");
        // The code and number joined by a fixed separator form the cache key, so the start-zero
        // lookup runs once per invoice in a run.
        Boolean startZero = originalInvoiceMap.get(invoiceCode + "●◆■" + invoiceNo);
        if (startZero == null) {
            startZero = RedConfirmBillHelper.checkOriginalInvoiceStartZero(invoiceCode, invoiceNo);
            originalInvoiceMap.put(invoiceCode + "●◆■" + invoiceNo, startZero);
        }
        QueryInvoiceDTO invoiceDto = new QueryInvoiceDTO();
        invoiceDto.setInvoiceid(invoiceRow.getLong("id"));
        invoiceDto.setOrderno(invoiceRow.getString("orderno"));
        invoiceDto.setInvoicecode(invoiceCode);
        invoiceDto.setInvoiceno(invoiceNo);
        invoiceDto.setIssueTime(invoiceRow.getDate("issuetime"));
        invoiceDto.setInvoiceAmount(invoiceRow.getBigDecimal("invoiceamount"));
        invoiceDto.setItemid(invoiceRow.getLong("itemid"));
        // When the original invoice numbers its lines from zero, the sequence is shifted by one,
        // so seq 0 becomes 1.
        invoiceDto.setItemseq(startZero ? invoiceRow.getLong("itemseq") + 1L : invoiceRow.getLong("itemseq"));
        invoiceDto.setGoodscode(invoiceRow.getString("goodscode"));
        invoiceDto.setGoodsname(invoiceRow.getString("goodsname"));
        invoiceDto.setTaxrate(invoiceRow.getString("taxrate"));
        // 规格型号
        invoiceDto.setSpecification(invoiceRow.getString("specification"));
        // 单位
        invoiceDto.setUnit(invoiceRow.getString("unit"));
        // 商品税编码
        invoiceDto.setSpbm(invoiceRow.getString("spbm"));
        invoiceDto.setItemCanRedAmount(invoiceRow.getBigDecimal("itemremainredamount"));
        invoiceDto.setItemCanRedTax(invoiceRow.getBigDecimal("itemremainredtax"));

        // 可红冲数量为空或0、单价非0且可红冲金额等于原金额时，可红冲数量取原数量
        if (MathUtils.isNullOrZero(invoiceRow.getBigDecimal("itemremainrednum")) &&
                !MathUtils.isNullOrZero(invoiceRow.getBigDecimal("unitprice")) &&
                invoiceRow.getBigDecimal("itemremainredamount").compareTo(invoiceRow.getBigDecimal("amount")) == 0
        ) {
            invoiceDto.setItemCanRedNum(invoiceRow.getBigDecimal("num"));
        } else {
            invoiceDto.setItemCanRedNum(invoiceRow.getBigDecimal("itemremainrednum"));
        }

        // Prices are only derived when a remaining quantity exists; otherwise unitprice and
        // taxunitprice are left unset.
        if (!MathUtils.isNullOrZero(invoiceDto.getItemCanRedNum())) {
            // 红冲单价
            BigDecimal canRedPrice = invoiceRow.getBigDecimal("redprice");
            if (!MathUtils.isNullOrZero(canRedPrice)) { // 已有红冲单价时以红冲单价为准
                invoiceDto.setUnitprice(canRedPrice);
            } else {
                // 根据剩余可红冲金额除以剩余可红冲数量做为匹配单价
                if ("2".equals(invoiceRow.getString("rowtype"))) {
                    invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                } else {
                    // 可红冲金额等于原始金额时，单价使用原始单价
                    if (  invoiceDto.getItemCanRedAmount().setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(
                            invoiceRow.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP)) == 0) {
                        invoiceDto.setUnitprice(invoiceRow.getBigDecimal("unitprice"));
                    } else {
                        BigDecimal calcAmount = invoiceDto.getItemCanRedNum().multiply(invoiceRow.getBigDecimal("unitprice"));
                        // 单价倒算金额和可红冲金额差多少
                        if (BigDecimalUtil.compare(calcAmount, invoiceDto.getItemCanRedAmount(), InvoiceConstant.DIFF_01)) {
                            invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                        } else {
                            invoiceDto.setUnitprice(invoiceRow.getBigDecimal("unitprice"));
                        }
                    }
                }

            }
            // The tax-inclusive price is (remaining amount + remaining tax) / remaining quantity.
            invoiceDto.setTaxunitprice(PriceHelper.calcPriceOrNum
                    (invoiceDto.getItemCanRedAmount().add(invoiceDto.getItemCanRedTax()), invoiceDto.getItemCanRedNum(), true));
        }
        // The amount is the default match basis; the quantity replaces it below when the config is
        // not amount-based.
        invoiceDto.setItemCanRedAmountOrNum(invoiceRow.getBigDecimal("itemremainredamount"));
        if (salesDiscount) {
            // 剩余可折扣金额为空或0，或等于剩余可红冲金额时，不做改动
            if (MathUtils.isNullOrZero(invoiceRow.getBigDecimal("remaindiscountamount")) ||
                    invoiceRow.getBigDecimal("remaindiscountamount").compareTo(invoiceRow.getBigDecimal("itemremainredamount")) == 0) {
                //折扣部分可红金额就是行可红金额，不做改动
            } else { //折扣部分可红金额取剩余可折扣金额，并按税率重算税额
                // The discount remainder replaces the line remainder, and tax is recomputed from
                // it at the line's tax rate.
                invoiceDto.setItemCanRedAmountOrNum(invoiceRow.getBigDecimal("remaindiscountamount"));
                invoiceDto.setItemCanRedTax(TaxCalcUtil.calTax(invoiceRow.getBigDecimal("remaindiscountamount"), BigDecimal.ZERO, invoiceRow.getString("taxrate"), false));
            }
            invoiceDto.setItemCanRedNum(BigDecimal.ZERO);
            invoiceDto.setUnitprice(BigDecimal.ZERO);
            invoiceDto.setTaxunitprice(BigDecimal.ZERO);
        }

        // 蓝票按照 数量 or 金额匹配
        if (!this.config.getAmountStandard()) {
            // 剩余可红冲数量
            invoiceDto.setItemCanRedAmountOrNum(invoiceDto.getItemCanRedNum());
        }
        // 剩余匹配数量
        invoiceDto.setRemainMatchAmountOrNum(invoiceDto.getItemCanRedAmountOrNum());
        // The remaining-to-match value starts equal to the basis and is left for callers to
        // reduce.
        return invoiceDto;
    }
    /**
     * 递归计算开票数量  用 开票金额/开票单价  结果四舍五入 * 开票单价 == 开票金额
     *
     * @param amounts                开票金额
     * @param price                  开票单价
     * @param scale                  截位
     * @param maxPointLength         最大截位数
     */
    protected BigDecimal recursionAmtsCut(BigDecimal amounts, BigDecimal price, int scale, int maxPointLength) {
        // 当前精度达到最大截位数
        if (maxPointLength <= scale) {
            // At the maximum scale the quotient is returned with trailing zeros removed, which
            // also ends the recursion.
            return amounts.divide(price, maxPointLength, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        }
        BigDecimal num = amounts.divide(price, scale, BigDecimal.ROUND_HALF_UP);
        // A quotient that rounds to zero at this scale jumps straight to maximum precision.
        // Example: 0.01 / 100 at scale 2 is 0.00, so maxPointLength is used.
        if (num.compareTo(BigDecimal.ZERO) == 0) {
            return amounts.divide(price, maxPointLength, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        }

        // 按当前截位数  开票数量 * 开票单价 和开票金额比较  相差 0.01 进入下次调用中
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, price), amounts, InvoiceConstant.DIFF_01)) {
            return recursionAmtsCut(amounts, price, scale + 1, maxPointLength);
        }
        // 按照最优小数位截位
        return num;
    }

    /**
     * Builds one match line from a candidate and the amount or quantity chosen for it; a null
     * return means the derived quantity and price do not reproduce the amount.
     */
    protected MatchInvoiceDTO createMatchInvoiceDTO(QueryInvoiceDTO invoiceDto, BigDecimal matchAmountOrNum) {
        MatchInvoiceDTO matchdto = new MatchInvoiceDTO();
        matchdto.setInvoiceid(invoiceDto.getInvoiceid());
        matchdto.setInvoicecode(invoiceDto.getInvoicecode());
        matchdto.setInvoiceno(invoiceDto.getInvoiceno());
        matchdto.setItemid(invoiceDto.getItemid());
        matchdto.setItemseq(invoiceDto.getItemseq());
        matchdto.setOrderno(invoiceDto.getOrderno());
        matchdto.setItemUnitprice(invoiceDto.getUnitprice());
        matchdto.setItemTaxUnitprice(invoiceDto.getTaxunitprice());
        matchdto.setGoodsName(invoiceDto.getGoodsname());
        // 规格型号
        matchdto.setSpecification(invoiceDto.getSpecification());
        // 单位
        matchdto.setUnit(invoiceDto.getUnit());
        // 商品税编码
        matchdto.setSpbm(invoiceDto.getSpbm());
        // In amount mode the argument is an amount; the quantity is derived later in
        // setItemTaxAndNumByAmountStandard.
        if (this.config.getAmountStandard()) {
            matchdto.setItemAmount(matchAmountOrNum);
        } else {
            // 当匹配数量等于可红冲数量时，取可红冲金额
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                // Taking the full quantity uses the stored remaining amount, so no rounding
                // remainder is left on the line.
                matchdto.setItemAmount(invoiceDto.getItemCanRedAmount());
            } else {
                // Example: quantity 3 at price 33.333 gives 99.999, rounded to 100.00.
                matchdto.setItemAmount(matchAmountOrNum.multiply(invoiceDto.getUnitprice()).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            matchdto.setItemNum(matchAmountOrNum);
        }
        // 金额*税率
        BigDecimal calcTax = matchdto.getItemAmount().multiply(BigDecimalUtil.transDecimal(invoiceDto.getTaxrate())).setScale(6, BigDecimal.ROUND_HALF_UP);
        // The 6-decimal product is kept for the tolerance check below; the stored tax is rounded
        // to 2 places, so 100.00 at 0.13 gives 13.00.
        matchdto.setItemTax(calcTax.setScale(2, BigDecimal.ROUND_HALF_UP));
        if (this.config.getAmountStandard()) {
            // 按金额匹配
            setItemTaxAndNumByAmountStandard(matchdto, invoiceDto, calcTax);
            if (!MathUtils.isNullOrZero(matchdto.getItemNum())) {
                // Rejects the match when the derived quantity times the unit price is flagged
                // against the amount at the DIFF_01 tolerance.
                if (BigDecimalUtil.compare(BigDecimalUtil.multiply(matchdto.getItemNum(), matchdto.getItemUnitprice()), matchdto.getItemAmount(), InvoiceConstant.DIFF_01)) {
                    return null;
                }
            }
        } else {
            // 按数量匹配，匹配数量等于可红冲数量时税额取可红冲税额
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                // Taking the full quantity takes the stored remaining tax, so tax is not left over
                // from rounding.
                matchdto.setItemTax(invoiceDto.getItemCanRedTax());
            }
        }

        // A negative computed tax is stored as zero.
        if (matchdto.getItemTax().compareTo(BigDecimal.ZERO) < 0) {
            matchdto.setItemTax(BigDecimal.ZERO);
        }
        return matchdto;
    }

    /**
     * 按照金额准则计算数量和税额
     *
     * @param matchdto
     * @param invoiceDto
     * @param calcTax  金额*税率
     */
    private void setItemTaxAndNumByAmountStandard(MatchInvoiceDTO matchdto, QueryInvoiceDTO invoiceDto, BigDecimal calcTax) {
        // With a zero or missing unit price no quantity is set, and the line is matched by amount
        // only.
        if (!MathUtils.isNullOrZero(matchdto.getItemUnitprice())) {
            // Matching the full remaining amount takes the full remaining quantity, and the tax
            // snaps to the remaining tax when the two differ by no more than DIFFF_06.
            if (matchdto.getItemAmount().compareTo(invoiceDto.getItemCanRedAmountOrNum()) == 0) {
                matchdto.setItemNum(invoiceDto.getItemCanRedNum());
                // 当匹配金额等于可红冲金额时，计算税额与可红冲税额的差在允许范围内，税额以可红冲税额为准
                if (calcTax.subtract(invoiceDto.getItemCanRedTax()).setScale(2, BigDecimal.ROUND_HALF_UP).abs().compareTo(InvoiceConstant.DIFFF_06) <= 0) {
                    matchdto.setItemTax(invoiceDto.getItemCanRedTax());
                }
            } else {
                // 通过 金额/单价 推出 数量
                BigDecimal num = recursionAmtsCut(matchdto.getItemAmount(), matchdto.getItemUnitprice(),
                        this.config.getQuantityLimit(),
                        UnitPriceHelper.getMaxPointLength(matchdto.getItemAmount(), matchdto.getItemUnitprice()));
                // 如果数量 大于 可红冲 ，数量 以可红冲为主
                if (num.abs().compareTo(invoiceDto.getItemCanRedNum()) > 0) {
                    matchdto.setItemNum(invoiceDto.getItemCanRedNum());
                } else {
                    matchdto.setItemNum(num);
                }
            }
        }
    }
}
