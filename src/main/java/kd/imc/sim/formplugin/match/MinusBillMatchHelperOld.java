/*
 * Matches each unmatched line of a negative bill against blue invoice lines that can still be
 * reversed. Candidates are read page by page, and lines are consumed until the line's amount or
 * quantity is covered. The parent class supplies config, page size, name prefix length, date
 * window and the DTO builders, and setParam must run before any of them are read. minusBillDTO
 * records which invoice lines are already taken, so one blue line is never used by two negative
 * lines.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 负数单据匹配蓝票（旧算法，参数 oldMatch 为 1 时使用）：逐条明细按蓝票排序顺序取可红冲的蓝票行，
 * 商品名称按前 nameSize 个字匹配，matchspbm 为 1 时税收分类编码也须相同。结果与新算法写法相同
 */
public class MinusBillMatchHelperOld extends AbstractMinusBillMatchHelper {

    public void match(MinusBillDTO billDTO) {
        setParam(billDTO);
        check(billDTO);
        // The sales-discount red reason switches matching to the remaining discount amount instead
        // of the remaining red amount.
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(billDTO.getRedreason());
        for (MinusBillItemDTO item : billDTO.getItems()) {
            // Lines already marked successful are skipped, so a rerun only works on what is still
            // open.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                matchItem(item, salesDiscount);
            }
        }
    }

    private void matchItem(MinusBillItemDTO item, boolean salesDiscount) {
        // Whether amount or quantity is matched depends on config. need is the absolute value
        // minus what is already matched. For example, an amount of −100 with 30 matched gives 70.
        BigDecimal need = (config.getAmountStandard() ? item.getAmount() : item.getNum()).abs().subtract(item.getMatchAmountOrNum());
        QFilter filter = getFilter(item, salesDiscount);
        // Pages continue while need is positive. Each page re-runs the same filter with the
        // configured ordering.
        for (int page = 1; need.signum() > 0; page++) {
            DynamicObjectCollection rows;
            try (DataSet ds = queryInvoice(ORM.create(), page, getOrderBy(), filter)) {
                rows = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            }
            for (DynamicObject row : rows) {
                // Invoice ID and line ID joined by a fixed separator identify a blue line across
                // all negative lines of this bill.
                String key = row.getLong("id") + "●◆■" + row.getLong("itemid");
                if (minusBillDTO.getMatchInvoiceItems().contains(key)) {
                    continue;
                }
                QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(row, salesDiscount);
                // Each blue line gives at most what is still needed. For example, need 70 against
                // a line with 50 left takes 50, and need drops to 20.
                BigDecimal matchAmountOrNum = invoiceDto.getRemainMatchAmountOrNum().min(need);
                // A line with nothing left to match is skipped without being marked as used.
                MatchInvoiceDTO matchDto = matchAmountOrNum.signum() > 0 ? createMatchInvoiceDTO(invoiceDto, matchAmountOrNum) : null;
                if (matchDto == null) {
                    continue;
                }
                item.setMatchAmountOrNum(item.getMatchAmountOrNum().add(matchAmountOrNum));
                item.getInvoiceList().add(matchDto);
                minusBillDTO.getMatchInvoiceItems().add(key);
                need = need.subtract(matchAmountOrNum);
                if (need.signum() == 0) {
                    item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                }
                // Matching stops once need is covered. Without multi-row matching it also stops
                // after the first usable blue line, even if that line only partly covers the need.
                if (need.signum() == 0 || !config.getMatchMultiRow()) {
                    return;
                }
            }
            // A page shorter than pageSize is the last one, so the loop ends even when need is
            // still positive.
            if (rows.size() < pageSize) {
                return;
            }
        }
    }

    private QFilter getFilter(MinusBillItemDTO item, boolean salesDiscount) {
        Pair<Date, Date> dates = getInvoceDate(new Date());
        // Candidates are normal blue invoices from the same seller, issued within the parent's
        // date window, with remaining red amount, not occupied, of a plain special type, and with
        // a line at the same tax rate.
        QFilter filter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo())
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode())
                .and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config))
                .and("issuetime", ">=", dates.getLeft()).and("issuetime", "<", dates.getRight())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("remainredamount", ">", BigDecimal.ZERO)
                .and("occupystatus", "!=", "1")
                .and("specialtype", "in", new String[]{"00", ""})
                .and("items.taxrate", "=", item.getTaxRate())
                .and(salesDiscount ? "items.remaindiscountamount" : "items.itemremainredamount", ">", BigDecimal.ZERO);
        // The buyer is matched by tax number when the bill has one and by buyer name otherwise.
        filter = StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo()) ? filter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo())
                : filter.and("buyername", "=", minusBillDTO.getBuyerName());
        if (minusBillDTO.getMatchInvoiceIds() != null && !minusBillDTO.getMatchInvoiceIds().isEmpty()) {
            // Invoices listed in matchInvoiceIds are excluded from every page of the query.
            filter.and("id", "not in", minusBillDTO.getMatchInvoiceIds());
        }
        if (StringUtils.isNotBlank(item.getGoodsname())) {
            // Only the first nameSize characters of the goods name are compared, as a prefix
            // match.
            filter.and("items.goodsname", "like", StringUtils.left(item.getGoodsname(), nameSize) + "%");
        }
        if (isMatchSpbm) {
            filter.and("items.spbm", "=", item.getSpbm());
        }
        // The unit price window applies only when config enables it and the line has a non-zero
        // price. A null range from getUnitPriceAffect adds no price condition.
        if (!"none".equals(config.getUnitPriceAffectType()) && !MathUtils.isNullOrZero(item.getUnitprice())) {
            Pair<BigDecimal, BigDecimal> price = getUnitPriceAffect(item.getUnitprice());
            if (price != null) {
                filter.and("items.unitprice", ">=", price.getLeft()).and("items.unitprice", "<=", price.getRight());
            }
        }
        return filter;
    }
}
