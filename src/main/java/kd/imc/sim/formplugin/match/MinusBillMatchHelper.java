/*
 * Matches the lines of a negative (red-offset) bill against blue invoice lines that can still be
 * reversed, then writes the outcome back to match bills. `match` runs checks and then
 * `matchBlueInvoice`, which queries candidate invoice lines for each unmatched item. It counts how
 * many items each invoice serves and takes invoices in descending order of that count, letting
 * `beginMatch` use up their remaining quantity or amount. The items, the config and the set of
 * already used "invoiceId + separator + itemId" keys are shared by these steps. Static and public
 * helpers build match bills from original bills, rebuild a `MinusBillDTO` from a saved match bill,
 * record results, set invoice occupation and save new match bills with their relations.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 负数单据匹配蓝票
 */
public class MinusBillMatchHelper extends AbstractMinusBillMatchHelper {

    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);

    /**
     * Entry point for one negative bill. `setParam` must run first because the rest reads
     * `minusBillDTO`, `config`, `detailLog` and `isOldMatch` rather than the argument. The price
     * override below is applied before the legacy branch, so `MinusBillMatchHelperOld` is handed
     * the same DTO.
     */
    public void match(MinusBillDTO billDTO){
        setParam(billDTO);
        logger.info("匹配单据:{}",billDTO.getBillNo());
        if (detailLog) {
            logger.info("匹配单据请求参数:{}", SerializationUtils.toJsonString(minusBillDTO));
        }
        check(minusBillDTO);
        //忽略单价或者折扣冲红无需匹配单价
        if (config.getIgnorePrice() || (config.getDiscountMatchPrice() && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason()))) {
            // Setting the affect type to "none" makes `getItemQFilter` skip its unit-price
            // condition entirely.
            config.setUnitPriceAffectType("none");
        }
        long start = System.currentTimeMillis();
        // With the legacy flag set, the whole match is delegated and `matchBlueInvoice` is never
        // reached, so the timing log is not written either.
        if (isOldMatch){
            new MinusBillMatchHelperOld().match(billDTO);
            return;
        }
        matchBlueInvoice();
        if (detailLog){
            logger.info("匹配单据请求匹配之后:{}",SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("匹配单据:{}耗时:{}",minusBillDTO.getBillNo(),System.currentTimeMillis() - start);
    }

    /**
     * Greedy matcher. It gathers up to 50 candidate invoice lines per unmatched item, then
     * repeatedly takes the invoice that serves the most items and lets `beginMatch` allocate its
     * lines. Items with no candidates are marked done up front, so the loop ends once every item
     * is resolved or no invoices remain.
     */
    private void matchBlueInvoice() {
        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO);
        String orderBy = getOrderBy();
        if (detailLog){
            logger.info("匹配单据:{}表头过滤条件{}排序{}",minusBillDTO.getBillNo(),invoicefilter.toString(),orderBy);
        }
        //过滤出未完全匹配成功的明细
        List<MinusBillItemDTO> items = new ArrayList<>(minusBillDTO.getItems().size());
        for (MinusBillItemDTO item : minusBillDTO.getItems()){
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())){
                items.add(item);
            }
        }
        //已经匹配的明细id
        Set<Long> matchItemIds = new HashSet<>(items.size());
        Set<String> matchInvoiceItems = minusBillDTO.getMatchInvoiceItems();
        // Each stored key has the form "invoiceId", separator, "itemId". Only the invoice line id
        // after the separator is kept, so `queryData` can drop lines that were already used.
        for (String matchInvoiceItem : matchInvoiceItems) {
            String[] split = matchInvoiceItem.split("●◆■");
            matchItemIds.add(Long.parseLong(split[1]));
        }
        //匹配成功的负数单据明细
        Set<Object> matchedMinusItemId = new HashSet<>(items.size());
        //每个发票的匹配的明细次数
        Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount = new HashMap<>(items.size()*50);
        //每个发票匹配的明细
        Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap = new HashMap<>(items.size()*50);
        //每个明细匹配的发票明细
        Map<Object, List<String>> matchItemId2InvoiceKeyMap = new HashMap<>(items.size()*50);
        //匹配到的发票明细
        Map<String, QueryInvoiceDTO> idQueryInvoiceMap = new HashMap<>(items.size()*50);
        // `matchedMinusItemId` is keyed by `getMatchOrMergeItemId`. A second item with the same id
        // is skipped once the first one has been resolved.
        for (MinusBillItemDTO item : items) {
            //已经匹配跳过
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())){
                continue;
            }
            QFilter itemFilter = getItemQFilter(item).and(invoicefilter);
            List<String> querInvoiceIds = new ArrayList<>(70);
            //分页查询发票明细
            queryData(itemFilter, matchItemIds, orderBy, 1,idQueryInvoiceMap,querInvoiceIds);
            if (CollectionUtils.isEmpty(querInvoiceIds)) {
                if (detailLog){
                    logger.info("匹配单据明细未匹配到蓝票，明细信息:" + SerializationUtils.toJsonString(item));
                }
                // An item with no candidates is marked finished here. Without this, the while
                // loop's size test could never reach `items.size()`, and the loop would run only
                // until the invoices ran out.
                matchedMinusItemId.add(item.getMatchOrMergeItemId());
                continue;
            }
            if (detailLog){
                logger.info("匹配单据明细匹配到蓝票，明细信息:" + SerializationUtils.toJsonString(item));
            }
            // Counting is per invoice line, not per item. If two lines of invoice 7 qualify for
            // one item, invoice 7 scores 2 from that item alone.
            for (String querInvoiceId : querInvoiceIds) {
                List<String> item2Invoice = matchItemId2InvoiceKeyMap.computeIfAbsent(item.getMatchOrMergeItemId(), k -> new ArrayList<>());
                item2Invoice.add(querInvoiceId);
                QueryInvoiceDTO queryInvoice = idQueryInvoiceMap.get(querInvoiceId);
                //组装每个发票匹配的明细，以及次数
                Pair<Integer, QueryInvoiceDTO> integerQueryInvoicePair = invoiceExistCount.get(queryInvoice.getInvoiceid());
                // Starting at 0 and pre-incrementing means the first hit stores 1. The stored DTO
                // is replaced by the latest line of that invoice; only its invoice-level fields
                // are used when sorting.
                Integer count = 0;
                if (integerQueryInvoicePair != null){
                    count = integerQueryInvoicePair.getKey();
                }
                invoiceExistCount.put(queryInvoice.getInvoiceid(),Pair.of(++count,queryInvoice));
                Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.computeIfAbsent(queryInvoice.getInvoiceid(),k-> new LinkedHashSet<>());
                minusBillItems.add(item);
            }
        }
        if (detailLog){
            Set<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> entries = invoiceExistCount.entrySet();
            for (Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> entry : entries) {
                Pair<Integer, QueryInvoiceDTO> value = entry.getValue();
                logger.info(String.format("发票号码%s匹配到的次数是%s,开票时间是%s，金额是%s",value.getValue().getInvoiceno(),value.getKey(), DateUtils.format(value.getValue().getIssueTime(),"yyyy-MM-dd HH:mm:ss"),value.getValue().getInvoiceAmount().setScale(2,BigDecimal.ROUND_HALF_UP)));
            }
        }
        //每个发票匹配到负数次数最多的放在最前面
        Comparator<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> comparator = (v1,v2)->{
            // Invoices with equal counts are ordered by `blueOrder`: "timefar" puts the earliest
            // issue time first, "timenear" the latest, "amountsmall" the lowest invoice amount and
            // "amountbig" the highest. Unequal counts sort in descending order.
            if (v2.getValue().getKey().compareTo(v1.getValue().getKey()) == 0){
                switch (config.getBlueOrder()){
                    case "timefar": return v1.getValue().getValue().getIssueTime().compareTo(v2.getValue().getValue().getIssueTime());
                    case "timenear": return v2.getValue().getValue().getIssueTime().compareTo(v1.getValue().getValue().getIssueTime());
                    case "amountsmall": return v1.getValue().getValue().getInvoiceAmount().compareTo(v2.getValue().getValue().getInvoiceAmount());
                    case "amountbig": return v2.getValue().getValue().getInvoiceAmount().compareTo(v1.getValue().getValue().getInvoiceAmount());
                }
                return 1;
            }
            return v2.getValue().getKey().compareTo(v1.getValue().getKey());
        };
        //匹配成功的负数小于总的负数 并且 发票配置次数还有的时候进行循环
        while (matchedMinusItemId.size() < items.size() && invoiceExistCount.size()!=0) {
            // Counts do not change inside the loop. Re-sorting the remaining entries therefore
            // yields the same order minus the invoices already processed.
            List<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> list = new ArrayList<>(invoiceExistCount.entrySet());
            list.sort(comparator);
            Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> maxInvoice = list.get(0);
            if (detailLog){
                logger.info("当前最多次匹配到的发票是 "+maxInvoice.getValue().getValue().getInvoiceno());
            }
            //匹配发票
            beginMatch(maxInvoice.getKey(),invoiceId2ItemMap,matchItemId2InvoiceKeyMap,idQueryInvoiceMap,matchedMinusItemId);
            //移除已经匹配的发票
            invoiceExistCount.remove(maxInvoice.getKey());
        }
    }

    /**
     * Allocates one invoice's lines to the items linked to it, in insertion order. Invoice line
     * DTOs are shared through `idQueryInvoiceMap`, so a reduced remainder set here is what any
     * later item sees. Each used key is also added to `getMatchInvoiceItems`, so a line is never
     * allocated twice.
     */
    private void beginMatch(Long invoiceId, Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap,Map<String,QueryInvoiceDTO> idQueryInvoiceMap,Set<Object> matchedMinusItemId) {
        Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.get(invoiceId);
        for (MinusBillItemDTO item : minusBillItems) {
            //已经匹配成功的明细跳过
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())){
                continue;
            }
            List<String> matchItemId2InvoiceKeyList = matchItemId2InvoiceKeyMap.get(item.getMatchOrMergeItemId());
            if (CollectionUtils.isEmpty(matchItemId2InvoiceKeyList)){
                continue;
            }
            // The item's candidate keys span many invoices. Only lines belonging to the invoice
            // now being processed are kept, and keys without a DTO are dropped.
            List<QueryInvoiceDTO> queryInvoiceList = matchItemId2InvoiceKeyList.stream().map(idQueryInvoiceMap::get).filter(invoiceDto -> invoiceDto != null && invoiceId.equals(invoiceDto.getInvoiceid())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(queryInvoiceList)){
                continue;
            }
            for (QueryInvoiceDTO invoiceDto : queryInvoiceList) {
                //之前已经匹配到
                if (minusBillDTO.getMatchInvoiceItems().contains(invoiceDto.getInvoiceid() + "●◆■" + invoiceDto.getItemid())) {
                    continue;
                }
                //剩余开票数量或者金额为0
                if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >= 0){
                    continue;
                }
                //负数明细未匹配金额数量
                BigDecimal unMatchAmountOrNum;
                // `amountStandard` false means quantities are matched; true means amounts are
                // matched. Either way, the absolute value of the negative item is compared with
                // what has already been matched.
                if (!config.getAmountStandard()){
                    unMatchAmountOrNum = item.getNum().abs().subtract(item.getMatchAmountOrNum());
                }else {
                    unMatchAmountOrNum = item.getAmount().abs().subtract(item.getMatchAmountOrNum());
                }
                //蓝票剩余开票数量或金额
                BigDecimal remainAmountOrNum = invoiceDto.getRemainMatchAmountOrNum();
                BigDecimal matchAmountOrNum = null;
                //剩余开票数量或金额大于未匹配的数量或金额
                if (remainAmountOrNum.compareTo(unMatchAmountOrNum) >= 0){
                    remainAmountOrNum = remainAmountOrNum.subtract(unMatchAmountOrNum);
                    matchAmountOrNum = unMatchAmountOrNum;
                }else {
                    matchAmountOrNum = remainAmountOrNum;
                    remainAmountOrNum = BigDecimal.ZERO;
                }
                // The remainder is written back before `createMatchInvoiceDTO` is called, so it
                // stays reduced even when that call returns null and the line is skipped.
                invoiceDto.setRemainMatchAmountOrNum(remainAmountOrNum);
                MatchInvoiceDTO matchdto = createMatchInvoiceDTO(invoiceDto, matchAmountOrNum);
                if (matchdto == null){
                    continue;
                }
                //更新已经匹配的数量或者金额
                item.setMatchAmountOrNum(item.getMatchAmountOrNum().add(matchAmountOrNum));
                item.getInvoiceList().add(matchdto);
                // Recording the key here is what makes the "already matched" check above skip this
                // line for every later item.
                minusBillDTO.getMatchInvoiceItems().add(matchdto.getInvoiceid() + "●◆■" + matchdto.getItemid());
                BigDecimal compareAmountOrNum = item.getAmount();
                if (!config.getAmountStandard()) {
                    compareAmountOrNum = item.getNum();
                }
                //匹配金额或者数量和负数明细相等
                if (compareAmountOrNum.abs().compareTo(item.getMatchAmountOrNum()) == 0){
                    item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    matchedMinusItemId.add(item.getMatchOrMergeItemId());
                    break;
                }else {
                    //没匹配满 并且不匹配多行 那么把明细添加到已经匹配
                    if (!config.getMatchMultiRow() && item.getInvoiceList().size() == 1){
                        // With multi-row matching off, a partly filled item stops after its first
                        // invoice line and is counted as finished. It then keeps whatever it got
                        // and is later marked partial by `updateMatchBill`.
                        matchedMinusItemId.add(item.getMatchOrMergeItemId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the line-level filter for one item: same tax rate, enough remaining red amount (or
     * discount amount) and quantity, a unit-price window, and equality on configured extension
     * fields. It is combined with the header filter in `matchBlueInvoice`.
     */
    private QFilter getItemQFilter(MinusBillItemDTO item) {
        QFilter qFilter = new QFilter("items.taxrate", "=", item.getTaxRate());
        //折扣冲红明细不匹配剩余红字金额
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
        //金额等于0的时候匹配金额大于0即可
        if (config.getMatchMultiRow() || MathUtils.isNullOrZero(item.getAmount())){
            // Sales-discount reversals are measured against the remaining discount amount; other
            // reasons use the remaining red amount. With multi-row matching or a zero/null item
            // amount, any positive remainder qualifies. Otherwise a single line must cover the
            // item's whole absolute amount.
            if (salesDiscount) {
                qFilter.and("items.remaindiscountamount", ">",BigDecimal.ZERO);
            } else {
                qFilter.and("items.itemremainredamount", ">",BigDecimal.ZERO);
            }
        }else {
            if (salesDiscount) {
                qFilter.and("items.remaindiscountamount", ">=",item.getAmount().abs());
            } else {
                qFilter.and("items.itemremainredamount", ">=",item.getAmount().abs());
            }
        }
        // In quantity mode, a line must still have at least the item's absolute quantity left.
        if (!config.getAmountStandard()){
            qFilter.and("items.itemremainrednum",">=",item.getNum().abs());
        }
        if (!"none".equals(config.getUnitPriceAffectType())) {
            // A zero or null item price only matches zero-priced lines. Otherwise the window comes
            // from `getUnitPriceAffect`, and no price condition is added when it returns null.
            if (MathUtils.isNullOrZero(item.getUnitprice())) {
                qFilter.and("items.unitprice","=",BigDecimal.ZERO);
            } else {
                Pair<BigDecimal,BigDecimal> priceAffect = getUnitPriceAffect(item.getUnitprice());
                if (priceAffect != null) {
                    qFilter.and("items.unitprice", ">=",
                            priceAffect.getLeft()).and(
                            "items.unitprice", "<=", priceAffect.getRight());
                }
            }
        }
        // Metadata for the `sim_vatinvoice` "items" entry is used to skip extension keys that are
        // not fields of an invoice line, so no filter is built on an unknown property.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        EntryProp itemsProp = (EntryProp) dataEntityType.getProperty("items");
        DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();
        JSONObject itemExtJson = item.getItemExtJson();
        Set<Map.Entry<String, Object>> entries = itemExtJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // Prices are left out here because the unit-price condition above already covers them.
            if ("unitprice".equals(entry.getKey()) || "taxunitprice".equals(entry.getKey())){
                continue;
            }
            // `getItemField` is a comma-separated String, so the check is a text-containment test
            // on that string, combined with the property check.
            if (config.getItemField().contains(entry.getKey()) && itemsObjectType.getProperty(entry.getKey()) != null) {
                qFilter.and("items." + entry.getKey(), "=", entry.getValue());
            }
        }
        return qFilter;
    }

    /**
     * Reads one page of invoice lines, appends qualifying keys to `querInvoices` and recurses to
     * the next page while pages come back full. The same `idQueryInvoiceMap` is filled across all
     * items, so one DTO exists per invoice line.
     */
    private void queryData(QFilter filter, Set<Long> matchItemIds, String order, int page,Map<String, QueryInvoiceDTO> idQueryInvoiceMap,List<String> querInvoices) {
        // Page 6 is never read, so at most five pages are queried per item.
        if (page == 6)
            return;
        ORM orm = ORM.create();
        // Because the recursive call is made inside this try block, the datasets of outer pages
        // stay open until the inner pages finish.
        try(DataSet ds = queryInvoice(orm, page, order, filter)) {
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(collection))
                return;
            // 折扣冲红类型不匹配金额
            boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
            for (DynamicObject invoiceRow : collection) {
                //剩余红字金额和单价不为0 但剩余红字数量为0的发票行跳过
                if (!MathUtils.isNullOrZero(invoiceRow.getBigDecimal("itemremainredamount")) && !MathUtils.isNullOrZero(invoiceRow.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(invoiceRow.getBigDecimal("itemremainrednum"))) {
                    // Lines with a remaining red amount and a non-zero price but no remaining
                    // quantity are left out.
                    continue;
                }
                // Invoice lines already used by this bill (from `getMatchInvoiceItems`) never
                // become candidates.
                if (matchItemIds.contains(invoiceRow.getLong("itemid"))) {
                    continue;
                }
                String invoiceKey = invoiceRow.getLong("id") + "●◆■" + invoiceRow.getLong("itemid");
                // A line found for several items is converted once; later items reuse the same DTO
                // and therefore its running remainder.
                if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                    QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(invoiceRow, salesDiscount);
                    idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                }
                querInvoices.add(invoiceKey);
                // 50 is the per-item cap. Reaching it ends the scan without reading further rows
                // or pages.
                if (querInvoices.size() == 50){
                    return;
                }
            }
            // A short page means the last page has been read. A page of exactly `pageSize` rows
            // triggers another query, which may come back empty.
            if (collection.size() == pageSize) {
                queryData(filter, matchItemIds, order, page+1,idQueryInvoiceMap,querInvoices);
            }
        }catch (Exception e){
            // A query failure is only logged. Keys collected before the failure stay in
            // `querInvoices` and are still used.
            logger.error("匹配报错",e);
        }

    }

    //查询发票过滤条件
    private QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO) {
        // Header filter for blue invoices: same seller, same buyer tax number (or buyer name when
        // the tax number is blank), blue issue type, allowed invoice types, an issue-time window
        // from `getInvoceDate`, normal status, remaining red amount above zero, not occupied, and
        // configured header fields.
        Pair<Date, Date> invoiceDates = getInvoceDate(new Date());
        QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
            qFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
        } else {
            qFilter.and("buyername", "=", minusBillDTO.getBuyerName());
        }
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        //表头配置了发票类型时按配置取蓝票类型，否则取全部普票和专票类型
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("invoicetype")) {
            // The head-field setting is checked as text containing "invoicetype". When it matches,
            // the types come from `getBlueInvoiceType`; otherwise the six normal and special types
            // listed are allowed.
            qFilter.and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config));
        } else {
            qFilter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(),
                    InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                    InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                    InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});
        }
        // The window is half-open: it includes the left date and excludes the right date. An
        // occupy status of "1" excludes invoices that `updateInvoiceOccupyStatus` has marked with
        // that value.
        qFilter.and("issuetime", ">=", invoiceDates.getLeft())
                .and("issuetime", "<", invoiceDates.getRight())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("remainredamount", ">", BigDecimal.ZERO)
                .and("occupystatus", "!=", "1")
                .and("specialtype","in",new String[]{"00",""});
        // Invoices recorded in `getMatchInvoiceIds` are excluded as a whole, unlike the per-line
        // exclusion done in `queryData`.
        if (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds())) {
            qFilter.and("id", "not in", minusBillDTO.getMatchInvoiceIds());
        }
        JSONObject headExtJson = minusBillDTO.getHeadExtJson();
        // `invoicetype` is removed from the DTO's own header JSON, since it was handled above and
        // must not become an equality condition. This changes the JSON held by `minusBillDTO`.
        headExtJson.remove("invoicetype");
        if (headExtJson.isEmpty()) {
            return qFilter;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        Set<Map.Entry<String, Object>> entries = headExtJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            if (!config.getHeadField().contains(key))
                continue;
            // Keys are used only when they appear in `getHeadField` and exist on the
            // `sim_vatinvoice` entity; anything else is silently ignored.
            if (dataEntityType.getProperty(key) == null) {
                continue;
            }
            qFilter.and(key, "=", entry.getValue());
        }
        return qFilter;
    }

    /**
     * 根据原始单据生成匹配单
     * @param originalBill 原始单
     * @param matchBatch 匹配批次号
     * @return 匹配单
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject originalBill, String matchBatch) {
        // Copies the header and every entry row of an original bill into a new `sim_match_bill`.
        // Each row starts with a failed match status, so the later matching run begins from
        // scratch.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originalBill, matchBill);
        // For a merged bill number such as "A001,A002", the match bill keeps "A001".
        matchBill.set("matchbatch", matchBatch);
        //一律取第一个合并单据单号
        matchBill.set("billno", getMergeBillNoFirst(matchBill.getString("billno")));
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            DynamicObject matchItem = matchItems.addNew();
            DynamicObjectUtil.copyDynamicObjectWithOutItems(item, matchItem);
            // The goods-name helper is applied to the source row and its result copied afterwards,
            // so the source bill's row also carries the processed name in memory.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            matchItem.set("goodsname", item.getString("goodsname"));
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
        }
        // Applied amount, tax and total are taken from the original bill's invoice amount, total
        // tax and total amount.
        matchBill.set("applyamount",originalBill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax",originalBill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount",originalBill.getBigDecimal("totalamount"));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current request's user id, parsed as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org",DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
        //每次匹配都会变化
        matchBill.set("matchrule", null);
        matchBill.set("remark",originalBill.getString("invoiceremark"));
        matchBill.set("pushdownstatus", "0");
        matchBill.set("matchtime",new Date());
        matchBill.set("matchstatus","");
        matchBill.set("matchtarget", "");
        return matchBill;
    }

    /**
     * Returns the text before the first comma. A null input makes `split` throw, and the catch
     * then returns the null unchanged.
     */
    public static String getMergeBillNoFirst(String billNo){
        try {
            return billNo.split(",")[0];
        }catch (Exception e){
            return billNo;
        }
    }

    //根据合并单构建普通负数单据
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig matchConfig, DynamicObject matchBill) {
        // Rebuilds a matching request from a saved match bill so it can be matched again. Invoice
        // lines already recorded on any row are put in the used-key set; rows already marked
        // successful are left out.
        MinusBillDTO minusBill = new MinusBillDTO();
        minusBill.setBillNo(matchBill.getString("billno"));
        minusBill.setBuyerTaxNo(matchBill.getString("buyertaxno"));
        minusBill.setBuyerName(matchBill.getString("buyername"));
        minusBill.setInvoiceType(matchBill.getString("invoicetype"));
        minusBill.setSalerTaxNo(matchBill.getString("salertaxno"));
        minusBill.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        minusBill.setMergebillId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.getPkValue()));
        minusBill.setHeadExtJson(getExtJson(matchConfig.getHeadField(),matchBill));
        // Keys are collected for every row, including successful ones, so their invoice lines can
        // never be given to another item.
        Set<String> matchInvoiceItems = minusBill.getMatchInvoiceItems();
        List<MinusBillItemDTO> items = new ArrayList<>();
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject matchItem : matchItems) {
            String itemMatchstatus = matchItem.getString("itemmatchstatus");
            DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
            //累计已匹配的金额和数量
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal num = BigDecimal.ZERO;
            // The amounts and quantities recorded on the row's sub-entries are added to the row's
            // own amount and quantity below.
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                amount = amount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
                num = num.add(oriInvoiceItem.getBigDecimal("oriitemnum"));
                //已经匹配的明细后续过滤掉
                matchInvoiceItems.add(oriInvoiceItem.get("oriinvoiceid") + "●◆■" + oriInvoiceItem.get("oriitemid"));
            }
            //已经全部匹配
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(itemMatchstatus)){
                continue;
            }
            // The item id is the match bill row id, which `updateMatchBill` later uses to find the
            // row again.
            MinusBillItemDTO item = new MinusBillItemDTO();
            item.setMatchOrMergeItemId(matchItem.getLong("id"));
            item.setTaxRate(matchItem.getString("taxrate"));
            item.setRowtype("2");
            item.setGoodsname(matchItem.getString("goodsname"));
            item.setGoodscode(matchItem.getString("goodscode"));
            item.setSpbm(matchItem.getString("spbm"));
            item.setUnitprice(matchItem.getBigDecimal("unitprice"));
            item.setAmount(matchItem.getBigDecimal("amount").add(amount));
            item.setNum(matchItem.getBigDecimal("num").add(num));
            item.setItemExtJson(getExtJson(matchConfig.getItemField(),matchItem));
            items.add(item);
        }
        minusBill.setMatchInvoiceItems(matchInvoiceItems);
        minusBill.setItems(items);
        return minusBill;
    }

    /**
     * Builds a JSON object from a comma-separated field list. Only fields present on the object
     * are included, and reference fields are stored as their primary key. A blank list yields an
     * empty object.
     */
    public static JSONObject getExtJson(String headField, DynamicObject mergeBill) {
        JSONObject json = new JSONObject();
        try{
            if (StringUtils.isNotBlank(headField)) {
                String[] keys = headField.split(",");
                for (String key : keys) {
                    if (DynamicObjectUtil.checkDynamicObjectHasField(mergeBill, key)) {
                        Object val = mergeBill.get(key);
                        if (val instanceof DynamicObject) {
                            json.put(key, ((DynamicObject) val).getPkValue());
                        } else {
                            json.put(key, mergeBill.get(key));
                        }
                    }
                }
            }
        }catch (Exception e){
            //取值失败时返回已取到的字段
        }
        // An exception stops the loop, and the fields read before it are still returned.
        return json;
    }


    /**
     * Writes a matching run back to a match bill. It sets each row's status, appends the new
     * invoice lines as sub-entries, accumulates totals and derives the bill-level status. Every
     * invoice id used is added to `oriInvoiceIdSet` so the caller can mark those invoices
     * occupied.
     */
    public void updateMatchBill(MinusBillDTO minusBill,DynamicObject matchBill,Set<Long> oriInvoiceIdSet){
        matchBill.set("matchtype","1");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // On duplicate row ids the first row wins. Every item's id must map to a row here, since
        // the row is dereferenced without a null check.
        Map<Object, DynamicObject> matchItemMap = matchItems.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v, (v1, v2) -> v1));
        //本次匹配到的发票id
        Set<Long> invoiceSet = new HashSet<>(10);
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        //参与匹配的id
        Set<Object> matchItemIdSet = minusBillItems.stream().map(MinusBillItemDTO::getMatchOrMergeItemId).collect(Collectors.toSet());
        //未参与匹配的明细的匹配状态
        Set<String> matchFlagSet = matchItems.stream().filter(matchItem-> !matchItemIdSet.contains(matchItem.get("id"))).map(matchItem -> matchItem.getString("itemmatchstatus")).collect(Collectors.toSet());
        // `matchFlagSet` starts with the statuses of rows that were not part of this run, such as
        // rows already successful, so they still count toward the bill status.
        for (MinusBillItemDTO minusBillItem : minusBillItems) {
            DynamicObject matchItem = matchItemMap.get(minusBillItem.getMatchOrMergeItemId());
            DynamicObjectCollection oriInvoices = matchItem.getDynamicObjectCollection("subentryentity");
            //更新匹配发票明细状态
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                // An item that did not succeed is failed only when it has neither new nor
                // previously recorded invoice lines; otherwise it is partial.
                if (minusBillItem.getInvoiceList().size() <= 0 && oriInvoices.size() <= 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                }
            }
            matchItem.set("itemmatchstatus", minusBillItem.getMatchStatus());
            matchFlagSet.add(minusBillItem.getMatchStatus());
            //新增存在匹配到的
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                createOriInvoice(oriInvoices, matchInvoice, minusBillItem);
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                // Null or zero invoice ids still get a sub-entry, but they are not counted as
                // matched invoices.
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0){
                    invoiceSet.add(matchInvoice.getInvoiceid());
                }
                //匹配金额和税额取负数累加
                matchBill.set("matchamount", matchBill.getBigDecimal("matchamount").add(matchInvoice.getItemAmount().negate()));
                matchBill.set("matchtax", matchBill.getBigDecimal("matchtax").add(matchInvoice.getItemTax().negate()));
            }
        }
        // Totals are added to the existing values, so amount, tax and their sum include earlier
        // runs. The invoice count adds only the distinct ids from this run.
        matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount").add(matchBill.getBigDecimal("matchtax")));
        //累加本次匹配到的发票张数
        matchBill.set("matchinvoicenum", Integer.valueOf(matchBill.getInt("matchinvoicenum") + invoiceSet.size()));
        //匹配状态
        if (matchFlagSet.size() == 1) {
            // One shared status becomes the bill status. For example, {success} gives success,
            // while {success, fail} or an empty set gives partial.
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[0])[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
        matchBill.set("matchrule",minusBill.getConfig().getId());
        matchBill.set("redreason",minusBill.getRedreason());
        matchBill.set("matchtime",new Date());
        // The match rule and red reason of this run overwrite the stored values before the push
        // status is recalculated.
        NegativeBillMatchHelper.changePushStatus(matchBill);
    }

    /**
     * Adds one sub-entry row describing a matched blue invoice line and returns it.
     */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices,MatchInvoiceDTO matchInvoice,MinusBillItemDTO minusBillItem){
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
        oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
        oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
        oriInvoice.set("oriitemid", matchInvoice.getItemid());
        oriInvoice.set("oriitemseq", matchInvoice.getItemseq());
        oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
        oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
        // The tax rate is taken from the negative item rather than from the invoice line; the two
        // are equal because `getItemQFilter` requires the same rate.
        oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
        oriInvoice.set("oriitemnum", matchInvoice.getItemNum());
        oriInvoice.set("oriitemunitprice", matchInvoice.getItemUnitprice());
        oriInvoice.set("oriitemtaxunitprice", matchInvoice.getItemTaxUnitprice());
        oriInvoice.set("oriitemgoodsname", matchInvoice.getGoodsName());
        oriInvoice.set("oriitemspecification", matchInvoice.getSpecification());
        oriInvoice.set("oriitemunit", matchInvoice.getUnit());
        // New sub-entries start with push status "-1".
        oriInvoice.set("pushstatus", "-1");
        return oriInvoice;
    }


    /**
     * Sets the occupy status of the given records of `billFormId` and saves them. An empty id
     * collection returns before any load or save.
     */
    public void updateInvoiceOccupyStatus(Collection<Long> oriInvoiceIdSet,String occupyStatus,String billFormId){
        if (oriInvoiceIdSet.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", oriInvoiceIdSet);
        // Only the `occupystatus` field is loaded, which is the only field changed and saved.
        DynamicObject[] invoiceOrRedConfirms = BusinessDataServiceHelper.load(billFormId, "occupystatus", qFilter.toArray());
        for (DynamicObject obj : invoiceOrRedConfirms) {
            obj.set("occupystatus", occupyStatus);
        }
        ImcSaveServiceHelper.save(invoiceOrRedConfirms);
    }


    /**
     * Saves relation records and the new match bills. It also marks the unmatched original bills,
     * which are held by the request, with their match bill's status and sets their remaining valid
     * values to zero.
     */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills, MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus){
        //新建合并单状态更新
        Map<Long, String> billidNoMap = new HashMap<>(createMatchBills.size());
        // The id-to-number map lets each relation carry the number of its target match bill; a
        // target not in this list gets a null number.
        for (DynamicObject matchBill : createMatchBills) {
            billidNoMap.put(matchBill.getLong("id"), matchBill.getString("billno"));
        }
        List<BillRelationDTO> relations = matchBillRequest.getRelations();
        Map<Long,Long> bill2MatchBill = new HashMap<>(relations.size());
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(billidNoMap.get(relation.gettBillId()));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation,relationObj);
            relationList.add(relationObj);
            // The source-to-target map is used below to find each original bill's match bill, and
            // through it the bill's status.
            bill2MatchBill.put(relation.getsBillId(),relation.gettBillId());
        }
        ImcSaveServiceHelper.save(relationList);
        matchBillRequest.getNoMatchOriginalBills().forEach(bill->{
            // If an original bill has no relation, or its match bill has no entry in
            // `matchBillStatus`, its match status is set to null.
            bill.set("matchstatus",matchBillStatus.get(bill2MatchBill.get(bill.getLong("id"))));
            bill.set("confirmstate", "2");
            // When `hsbz` is "1" the confirmed amount is the total amount; any other value uses
            // the invoice amount.
            bill.set("confirmamount",bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        });
        // Relations are saved before the match bills. The original bills changed above are not
        // passed to either save call here.
        ImcSaveServiceHelper.save(createMatchBills);
    }
}
