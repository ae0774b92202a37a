/*
 * Matches red-letter invoice application bills (match bills or original bills) against stored red
 * confirmation bills, then records which confirmation lines cover which bill lines. Input bills
 * become MatchRedConfirmBillDTO objects whose items track remaining amount, tax and quantity.
 * Under a per-seller-tax-number lock, match() loads candidate confirmations, checks each one line
 * by line with checkRedConfirmCanUsed, and allocates accepted ones with
 * matchDtoItemFromRedConfirm. It marks consumed confirmations as occupied and builds
 * BillRelationDTO links. fillMatchBillFromMatchResult or createMatchBillFromOriginalBill then
 * write the results back as confirmation sub-entries, and countMatchBillAmountAndStatus derives
 * the totals and statuses from those sub-entries.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.MatchRedConfirmQueryDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;

/**
 * Holds no instance fields, so all working state lives in the DTOs and local maps passed between
 * methods; concurrency per seller tax number is governed inside match through a cache marker and a
 * distributed lock.
 */
public class RedConfirmMatchHelper {

    /**
     * Field list used whenever candidate confirmations are loaded for matching; the item fields
     * must include every column that getRedConfirmOnlyKey may read (goodsname, taxrate, unitprice,
     * zzstsgl and others) plus originseq for the key prefix and the columns that
     * matchDtoItemFromRedConfirm copies into results.
     */
    public static final String QUERY_RED_CONFIRM_FIELDS = "id,number,redreason,occupystatus,totalamount,invoiceamount,buyertaxno," + "totaltax,invoicetype,specialtype,originalinvoicecode,originalinvoiceno,originalinvoicetype," + "items.goodsname,items.simplegoodsname,items.specification,items.unit,items.num,items.unitprice," + "items.taxunitprice,items.amount,items.taxamount,items.taxrate,items.tax,items.goodscode," + "items.originseq,items.seq,items.zzstsgl";
    public static final String AND_STR = " AND ";
    /**
     * Suffix appended to the seller tax number, so both the cache marker and the distributed lock
     * are scoped per seller; two runs for different sellers never block each other.
     */
    public static final String REDCONFIRM_LOCK_KEY = "RedConfirmMatchHelperMatch";
    private static final Log LOGGER = LogFactory.getLog(RedConfirmMatchHelper.class);

    /**
     * 有错时使用错误消息,不为空作为错误信息
     *
     * @param matchBills 传入的匹配单参数
     * @return 匹配结果
     */
    public MatchRedConfirmResponse matchRedConfirm(List<DynamicObject> matchBills) {
        // Collects one JSON entry per processed bill plus a final timing entry; it is filled by
        // match and handed to saveLogs whether matching succeeded or not.
        JSONArray matchInfoLogs = new JSONArray();
        Date dateStart = new Date();
        MatchRedConfirmResponse response = new MatchRedConfirmResponse();
        response.setMatchSuccess(false);
        // Detailed JSON dumps of the input, the DTOs and the filled bills are logged only when
        // this config value is exactly "1".
        boolean logDetail = "1".equals(ImcConfigUtil.getValue("logMatchRedConfirmDetail", "logMatchRedConfirmDetail"));
        // Steps run in a fixed order: validate, convert to DTOs, match (which also computes
        // remaining amounts), then copy results back onto the same DynamicObject instances that
        // are returned in the response.
        try {
            if (logDetail) {
                LOGGER.info("matchRedConfirmDetail:" + SerializationUtils.toJsonString(matchBills));
            }
            //基础校验
            baseCheck(matchBills);
            //转换对象
            List<MatchRedConfirmBillDTO> list = createMatchDtoList(matchBills);
            if (logDetail) {
                LOGGER.info("matchRedConfirmDTOList:" + SerializationUtils.toJsonString(list));
            }
            //开始匹配
            List<BillRelationDTO> relation = match(list, matchInfoLogs);
            if (logDetail) {
                LOGGER.info("matchRedConfirmMatchResult:" + SerializationUtils.toJsonString(list));
            }
            //匹配完成，把结果移动到匹配单中
            fillMatchBillFromMatchResult(matchBills, list);
            if (logDetail) {
                LOGGER.info("fillMatchBillFromMatchResult:" + SerializationUtils.toJsonString(matchBills));
            }
            // Success is flagged only after every step completes; any exception leaves
            // matchSuccess false as set at the start.
            response.setMatchSuccess(true);
            response.setRelations(relation);
            response.setMatchBills(matchBills);
        } catch (KDBizException e) {
            response.setErrorMsg(ErrorType.FAIL.getCode());
            response.setErrorMsg(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            response.setErrorMsg(ErrorType.FAIL.getCode());
            response.setErrorMsg(GBKUtils.cutGBKString(e.getMessage(), 100));
        }
        // Timing is taken after the try/catch, so failed runs are measured and logged too.
        Date dateEnd = new Date();
        JSONObject timeJson = new JSONObject();
        timeJson.put("timeSpend", DateUtils.timeDifferenceSecond(dateStart, dateEnd));
        matchInfoLogs.add(timeJson);
        // Runs on every call; whether anything is persisted is decided inside saveLogs by
        // configuration.
        saveLogs(matchInfoLogs);
        return response;
    }

    /**
     * Rejects a null or empty list up front, because match reads the seller tax number from the
     * first DTO and would otherwise fail with an index error.
     */
    private void baseCheck(List<DynamicObject> matchBills) {
        if (null == matchBills || matchBills.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("传入的匹配单信息为空", "RedConfirmMatchHelper_6", "imc-sim-service"));
        }
    }

    /**
     * 单张单据匹配红字确认单
     *
     * @param originalBillOrMatchBill 原始单或匹配单
     * @param matchRedConfirmConfig   红字确认单匹配配置
     * @return 匹配结果
     */
    public MatchRedConfirmResponse matchRedConfirmBillFromOriginalBillOrMatchBill(DynamicObject originalBillOrMatchBill, DynamicObject matchRedConfirmConfig) {
        // The bill type name becomes the DTO's form id. The method runs the full locked match for
        // one bill but saves nothing to the bill itself; the caller receives the DTO with its item
        // match results and the relations. Exceptions propagate to the caller, and the timing log
        // is collected here but not persisted.
        JSONArray matchInfoLogs = new JSONArray();
        Date dateStart = new Date();
        MatchRedConfirmBillDTO dto = createMatchRedConfirmBillDTO(originalBillOrMatchBill, matchRedConfirmConfig);
        dto.setBillFormId(originalBillOrMatchBill.getDynamicObjectType().getName());
        List<MatchRedConfirmBillDTO> list = new ArrayList<>();
        list.add(dto);
        // Computes remaining amounts and rejects a missing match config before match is entered;
        // match repeats the same reset from the unchanged item amounts and results.
        prepareAndCheckDtos(list);
        List<BillRelationDTO> relation = match(list, matchInfoLogs);
        Date dateEnd = new Date();
        JSONObject timeJson = new JSONObject();
        matchInfoLogs.add(timeJson);
        timeJson.put("timeSpend", DateUtils.timeDifferenceSecond(dateStart, dateEnd));
        MatchRedConfirmResponse response = new MatchRedConfirmResponse();
        response.setRelations(relation);
        response.setDto(dto);
        return response;
    }

    private MatchRedConfirmBillDTO createMatchRedConfirmBillDTO(DynamicObject matchBillOrMergeBill, DynamicObject matchRedConfirmConfig) {
        MatchRedConfirmBillDTO dto = DynamicObjectUtil.dynamicObject2Bean(MatchRedConfirmBillDTO.class, matchBillOrMergeBill);
        // Original bills keep the organisation under "orgid" and need their amount totals copied
        // explicitly; any other bill type is read through "org".
        if ("sim_original_bill".equals(matchBillOrMergeBill.getDataEntityType().getName())) {
            dto.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBillOrMergeBill.get("orgid")));
            dto.setTotalAmount(matchBillOrMergeBill.getBigDecimal("totalamount"));
            dto.setInvoiceAmount(matchBillOrMergeBill.getBigDecimal("invoiceamount"));
            dto.setTotalTax(matchBillOrMergeBill.getBigDecimal("totaltax"));
        } else {
            dto.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBillOrMergeBill.get("org")));
        }
        dto.setMatchConfig(matchRedConfirmConfig);
        return dto;
    }

    /**
     * Each bill's own "matchconfig" reference is carried into its DTO, so bills in one batch may
     * use different match rules; prepareQueryRedConfirms groups its queries by that config's id.
     */
    private List<MatchRedConfirmBillDTO> createMatchDtoList(List<DynamicObject> matchBills) {
        List<MatchRedConfirmBillDTO> list = new ArrayList<>(matchBills.size());
        for (DynamicObject matchBill : matchBills) {
            MatchRedConfirmBillDTO dto = DynamicObjectUtil.dynamicObject2Bean(MatchRedConfirmBillDTO.class, matchBill);
            dto.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
            dto.setMatchConfig(matchBill.getDynamicObject("matchconfig"));
            list.add(dto);
        }
        return list;
    }

    /**
     * 匹配完成与红字确认单关联的匹配单信息
     *
     * @param matchBills 匹配单
     * @param list       匹配结果
     */
    private void fillMatchBillFromMatchResult(List<DynamicObject> matchBills, List<MatchRedConfirmBillDTO> list) {
        // Index from bill item pk to (confirmation item pk to result), which allows a result to be
        // found and de-duplicated per item in constant time. A second map holds every DTO item,
        // whether or not it matched, so that its status can be copied back.
        HashMap<Long, Map<Long, MatchRedConfirmResultDTO>> matchBillItemPkRedConfirmItemPkMap = new HashMap<>(matchBills.size());
        HashMap<Long, MatchRedConfirmBillItemDTO> matchDetailPkMap = new HashMap<>();
        for (MatchRedConfirmBillDTO dto : list) {
            List<MatchRedConfirmBillItemDTO> items = dto.getItems();
            for (MatchRedConfirmBillItemDTO item : items) {
                Long itemPk = item.getMatchOrMergeItemId();
                List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
                if (null != matchResult && matchResult.size() > 0) {
                    Map<Long, MatchRedConfirmResultDTO> map = new HashMap<>(items.size());
                    matchBillItemPkRedConfirmItemPkMap.put(itemPk, map);
                    for (MatchRedConfirmResultDTO resultDto : matchResult) {
                        map.put(resultDto.getRedConfirmItemPk(), resultDto);
                    }
                }
                matchDetailPkMap.put(itemPk, item);
            }
        }
        // One timestamp is shared by all bills in the batch.
        Date matchDate = new Date();
        for (DynamicObject matchBill : matchBills) {
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            matchBill.set("matchtime", matchDate);
            for (DynamicObject item : items) {
                DynamicObjectCollection subEntryEntitys = item.getDynamicObjectCollection("confirmsubentryentity");
                long itemPk = item.getLong("id");
                // Items with no new or old results have no entry here, so their sub-entries stay
                // untouched.
                Map<Long, MatchRedConfirmResultDTO> relateDtoMap = matchBillItemPkRedConfirmItemPkMap.get(itemPk);
                if (null != relateDtoMap && relateDtoMap.size() > 0) {
                    for (DynamicObject subEntryEntity : subEntryEntitys) {
                        long redConfirmItemPk = subEntryEntity.getLong("redconfirmitempk");
                        // Drops results whose confirmation item is already present as a sub-entry,
                        // so a rerun over a bill that was matched before does not add duplicate
                        // rows.
                        relateDtoMap.remove(redConfirmItemPk);
                    }
                    // Only results not yet stored are appended, for example 3 results with 2
                    // already present gives 1 new sub-entry.
                    if (relateDtoMap.size() > 0) {
                        for (Map.Entry<Long, MatchRedConfirmResultDTO> entry : relateDtoMap.entrySet()) {
                            createRedConfirmItem(subEntryEntitys, entry.getValue());
                        }
                    }
                }
                // Copies the status computed by setMatchStatusCode; countMatchBillAmountAndStatus
                // below recomputes it from the sub-entries and overwrites it.
                MatchRedConfirmBillItemDTO itemDto = matchDetailPkMap.get(item.getLong("id"));
                if (null != itemDto) {
                    item.set("itemmatchstatus", itemDto.getItemMatchStatus());
                }
            }
            // Runs after the sub-entries are complete, because bill totals, the confirmation count
            // and the statuses are all summed from them.
            countMatchBillAmountAndStatus(matchBill);
        }
    }

    /**
     * Requires a non-empty list and takes the seller tax number from the first DTO only, so all
     * DTOs in one call are expected to share one seller. On return, every surviving DTO carries
     * its status and results, the occupied confirmations are saved, and one relation exists per
     * item result.
     */
    private List<BillRelationDTO> match(List<MatchRedConfirmBillDTO> dtos, JSONArray matchInfoLogs) {
        //下面开始针对所有匹配单进行匹配
        final String salerTaxNo = dtos.get(0).getSalerTaxNo();
        // For example, seller "X" gives the key "X" followed by REDCONFIRM_LOCK_KEY.
        String lockKey = salerTaxNo + REDCONFIRM_LOCK_KEY;
        // A fast check on the cache marker rejects a concurrent run before even trying the
        // distributed lock.
        if (StringUtils.isNotBlank(CacheHelper.get(lockKey))) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号:%s有其他匹配任务在进行中，请稍后再试", "RedConfirmMatchHelper_0", "imc-sim-service"), salerTaxNo));
        }
        // try-with-resources releases the distributed lock on every exit path, including the
        // exception thrown when tryLock fails.
        try (DLock lock = DLock.create(lockKey)) {
            // Waits only briefly (100 in tryLock's unit); if the lock is not obtained, control
            // falls through to the "task in progress" exception below.
            if (lock.tryLock(100)) {
                try {
                    // Marks the run in the cache with a 300 expiry so that other callers fail fast
                    // at the check above; the finally block removes it again.
                    CacheHelper.put(lockKey, lockKey, 300);
                    //初始化基础数据，包括判断明细行是否能进行匹配过程
                    prepareAndCheckDtos(dtos);
                    //按红字确认单编号直接占用,这些匹配单不再参与后续匹配
                    Set<Long> matchedMatchBillPks = new HashSet<>(dtos.size());
                    // Keyed by confirmation id. It collects every confirmation consumed in this
                    // run, first those named directly by number and then those taken by
                    // compareAndMatch, so later bills skip them and all of them are saved as
                    // occupied at the end.
                    Map<Long, DynamicObject> occupiedRedConfirmPkMap = new HashMap<>();
                    matchRedConfirmByRedConfirmBillNo(dtos, matchedMatchBillPks, occupiedRedConfirmPkMap);
                    // Bills that name a confirmation number are removed from the list, so they get
                    // neither auto matching nor relations here; their named confirmations are
                    // still marked occupied at the end.
                    dtos.removeIf(current -> matchedMatchBillPks.contains(current.getMergebillId()));
                    //准备需要的查询的红字确认单,区分不同的匹配配置,可以降低数据库操作的数量
                    MatchRedConfirmQueryDTO queryDTO = prepareQueryRedConfirms(dtos);
                    // Empty in single-query mode, in which case filterRedConfirms queries the
                    // database per bill instead of using this map.
                    Map<Long, List<DynamicObject>> prepareRedConfirmMap = queryDTO.getPrepareRedConfirmMap();
                    for (MatchRedConfirmBillDTO dto : dtos) {
                        JSONObject matchProcess = new JSONObject();
                        matchInfoLogs.add(matchProcess);
                        //检查匹配单是否还需要参与匹配,剩余金额不为0
                        String checkMsg = checkNeedMatch(dto);
                        // A bill with nothing left to match is logged with a reason and skipped,
                        // and keeps whatever status it already had.
                        if (StringUtils.isNotBlank(checkMsg)) {
                            matchProcess.put("redConfirms", null);
                            matchProcess.put("failReason", checkMsg);
                            continue;
                        }
                        // Candidates exclude confirmations already occupied earlier in this run,
                        // so one confirmation is never given to two bills in the same batch.
                        List<DynamicObject> redConfirms = filterRedConfirms(dto, prepareRedConfirmMap, queryDTO, occupiedRedConfirmPkMap);
                        matchProcess.put("billno", dto.getBillNo());
                        matchProcess.put("redConfirmFilter", dto.getFilterStr());
                        // No candidate at all marks the bill as failed right away;
                        // setMatchStatusCode below still recomputes its status from any existing
                        // results.
                        if (redConfirms.size() == 0) {
                            matchProcess.put("redConfirms", null);
                            matchProcess.put("failReason", ResManager.loadKDString("没有查询到复合条件的红字确认单", "RedConfirmMatchHelper_5", "imc-sim-service"));
                            dto.setProcess(matchProcess);
                            //设置为匹配失败
                            dto.setMatchStatusCode(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                            continue;
                        }
                        // Tries confirmations largest absolute total first. For example, totals of
                        // -500, -80 and -200 are tried in the order -500, -200, -80.
                        List<DynamicObject> sortedList = redConfirms.stream().sorted(Comparator.comparing((DynamicObject confirm) -> confirm.getBigDecimal("totalamount").abs(), Comparator.reverseOrder())).collect(Collectors.toList());
                        // Mutates the DTO's item results and remaining amounts and may add entries
                        // to occupiedRedConfirmPkMap.
                        compareAndMatch(dto, sortedList, occupiedRedConfirmPkMap, matchProcess);
                    }
                    // Relations are built for every surviving DTO, including ones that failed or
                    // were skipped, but only from item results that exist, so bills with no
                    // results contribute none.
                    List<BillRelationDTO> relations = new ArrayList<>(dtos.size());
                    for (MatchRedConfirmBillDTO dto : dtos) {
                        // Bill and item statuses come from all results on each item, both those
                        // loaded with the bill and those added in this run.
                        setMatchStatusCode(dto);
                        List<MatchRedConfirmBillItemDTO> dtoItems = dto.getItems();
                        for (MatchRedConfirmBillItemDTO dtoItem : dtoItems) {
                            List<MatchRedConfirmResultDTO> matchResultList = dtoItem.getMatchResult();
                            if (null == matchResultList) {
                                continue;
                            }
                            for (MatchRedConfirmResultDTO matchResult : matchResultList) {
                                BillRelationDTO relation = new BillRelationDTO();
                                relation.setTax(matchResult.getOriItemTax());
                                relation.setAmount(matchResult.getOriItemAmount());
                                relation.settBillNo(matchResult.getBillNo());
                                relation.setsBillId(dto.getMergebillId());
                                relation.setsDetailId(dtoItem.getMatchOrMergeItemId());
                                relation.settBillId(matchResult.getRedConfirmPk());
                                relation.settDetailId(matchResult.getRedConfirmItemPk());
                                relation.setNum(matchResult.getOriItemNum());
                                relation.setOrgId(dto.getOrgId());
                                relation.setsBillNo(dto.getBillNo());
                                relations.add(relation);
                            }
                        }
                    }
                    // The occupy flag is set and saved in one batch only after all bills are
                    // processed; before that the flag exists only on the in-memory objects.
                    if (occupiedRedConfirmPkMap.size() > 0) {
                        occupiedRedConfirmPkMap.values().stream().forEach(value -> value.set("occupystatus", "1"));
                        ImcSaveServiceHelper.save(new ArrayList<>(occupiedRedConfirmPkMap.values()));
                    }
                    return relations;
                } finally {
                    // Removing the marker in finally means an exception during matching does not
                    // block the seller until the cache entry expires.
                    CacheHelper.remove(lockKey);
                }
            }
            // Reached only when tryLock returned false.
            throw new KDBizException(String.format(ResManager.loadKDString("税号:%s有其他匹配任务在进行中，请稍后再试", "RedConfirmMatchHelper_0", "imc-sim-service"), salerTaxNo));
        }
    }


    /**
     * 判断是否需要匹配,待匹配金额为0则跳过
     *
     * @param dto 匹配单数据
     * @return 失败原因, 为空则能进行下一步匹配
     */
    private String checkNeedMatch(MatchRedConfirmBillDTO dto) {
        // Zero remaining amount means earlier results already cover the bill; a bill with non-zero
        // remaining amount but zero remaining tax still takes part.
        if (BigDecimalUtil.compareZero(dto.getTotalRemainAmount())) {
            return ResManager.loadKDString("传入的匹配单的待匹配金额为0，该匹配单跳过匹配过程", "RedConfirmMatchHelper_10", "imc-sim-service");
        }
        return null;
    }


    /**
     * Persistence is optional and asynchronous. The API log record is written in a pool thread,
     * and any exception while scheduling it is swallowed, so logging never changes the match
     * response.
     */
    private void saveLogs(JSONArray matchInfoLogs) {
        try {
            // Persists only when this config value is exactly "1".
            if ("1".equals(ImcConfigUtil.getValue("saveMatchRedConfirLog", "saveMatchRedConfirLog"))) {
                ThreadPools.executeOnce("downloadFileThread", () -> {
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
                    log.set("createdate", new Date());
                    log.set("request_tag", matchInfoLogs.toJSONString());
                    log.set("requesturl", "matchRedConfirm");
                    ImcSaveServiceHelper.save(log);
                });
            }
        } catch (Exception ignored) {

        }
    }

    private List<DynamicObject> filterRedConfirms(MatchRedConfirmBillDTO dto, Map<Long, List<DynamicObject>> prepareRedConfirmMap, MatchRedConfirmQueryDTO queryDTO, Map<Long, DynamicObject> occupiedRedConfirmPkMap) {
        DynamicObject[] redConfirms;
        // In single-query mode every bill issues its own database query built by getqFilters;
        // otherwise the candidates come from the per-config lists loaded once in
        // prepareQueryRedConfirms and are narrowed in memory.
        if ("1".equals(ImcConfigUtil.getValue("matchRedConfirm", "singleQuery"))) {
            List<QFilter> qFilters = getqFilters(dto);
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", QUERY_RED_CONFIRM_FIELDS, qFilters.toArray(new QFilter[]{}));
        } else {
            redConfirms = filterQueriedConfirms(dto, prepareRedConfirmMap, queryDTO);
        }
        // Whichever source is used, confirmations already consumed in this run are removed here.
        return Arrays.stream(redConfirms).filter(redConfirm -> !occupiedRedConfirmPkMap.containsKey(redConfirm.getLong("id"))).collect(Collectors.toList());
    }

    private DynamicObject[] filterQueriedConfirms(MatchRedConfirmBillDTO dto, Map<Long, List<DynamicObject>> prepareRedConfirmMap, MatchRedConfirmQueryDTO queryDTO) {
        DynamicObject matchConfig = dto.getMatchConfig();
        // Looks up the candidates loaded for this bill's match config id; each bill's config id
        // was registered in prepareQueryRedConfirms from the same DTO list.
        List<DynamicObject> redConfirms = prepareRedConfirmMap.get(matchConfig.getLong("id"));
        ArrayList<DynamicObject> filteredRedConfirm = new ArrayList<>();
        StringBuilder extraFilter = logFilter(dto);
        String baseFilter = queryDTO.getFilterDescription().toString();
        String extraFilterStr = extraFilter.toString();
        // Stored only for the match log: the first config's query description followed by the
        // in-memory conditions built in logFilter.
        dto.setFilterStr(baseFilter + extraFilterStr);
        for (DynamicObject redConfirm : redConfirms) {
            // Each of invoice code, invoice number, red reason and buyer tax number is enforced
            // only when the bill has a non-blank value. The bill's red reason is converted with
            // InvoiceUtils.matchRedConfirmRedReason before it is compared with the confirmation's
            // code.
            if ((StringUtils.isNotBlank(dto.getBlueInvoiceCode()) && !Objects.equals(dto.getBlueInvoiceCode(), redConfirm.getString("originalinvoicecode"))) || (StringUtils.isNotBlank(dto.getBlueInvoiceNo()) && !Objects.equals(dto.getBlueInvoiceNo(), redConfirm.getString("originalinvoiceno"))) || (StringUtils.isNotBlank(dto.getRedreason()) && !Objects.equals(InvoiceUtils.matchRedConfirmRedReason(dto.getRedreason()), redConfirm.getString("redreason"))) || (StringUtils.isNotBlank(dto.getBuyerTaxNo()) && !Objects.equals(dto.getBuyerTaxNo(), redConfirm.getString("buyertaxno")))) {
                continue;
            }
            String invoiceType = dto.getInvoiceType();
            // Normal invoice types and the fully electronic normal type accept only fully
            // electronic normal confirmations; every other bill type accepts only fully electronic
            // special confirmations.
            if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(redConfirm.getString("invoicetype"))) {
                    continue;
                }
            } else {
                if (!InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(redConfirm.getString("invoicetype"))) {
                    continue;
                }
            }
            //判断金额
            BigDecimal remainAmount = dto.getTotalRemainAmount();
            // Signed comparison with amounts that are open while below zero. With a remaining
            // amount of -100, a confirmation of -150 is skipped because -100 > -150, while one of
            // -80 passes.
            BigDecimal redConfirmInvoiceAmount = redConfirm.getBigDecimal("invoiceamount");
            //匹配单当前剩余金额大于红字确认单金额，则跳过
            if (remainAmount.compareTo(redConfirmInvoiceAmount) > 0) {
                continue;
            }
            //判断税额
            BigDecimal remainTax = dto.getTotalRemainTax();
            // Same signed rule for tax. For example, a remaining tax of -13 rejects a confirmation
            // tax of -20 and keeps one of -10.
            BigDecimal redConfirmTotalTax = redConfirm.getBigDecimal("totaltax");
            // 匹配单当前剩余税额大于红字确认单税额，则跳过
            if (remainTax.compareTo(redConfirmTotalTax) > 0) {
                continue;
            }
            filteredRedConfirm.add(redConfirm);
        }
        return filteredRedConfirm.toArray(new DynamicObject[0]);
    }

    /**
     * Builds only a human-readable description of the in-memory filter for the match log; it is
     * never used as a query. The text starts with " AND " and also ends with one, for example "
     * AND invoicetype =<code> AND invoiceamount >=-100 AND totaltax >=-13 AND ".
     */
    private StringBuilder logFilter(MatchRedConfirmBillDTO dto) {
        StringBuilder extraFilter = new StringBuilder(AND_STR);
        if (StringUtils.isNotBlank(dto.getBlueInvoiceCode())) {
            extraFilter.append("originalinvoicecode =").append(dto.getBlueInvoiceCode()).append(AND_STR);
        }
        if (StringUtils.isNotBlank(dto.getBlueInvoiceNo())) {
            extraFilter.append("originalinvoiceno =").append(dto.getBlueInvoiceNo()).append(AND_STR);
        }
        if (StringUtils.isNotBlank(dto.getRedreason())) {
            extraFilter.append("redreason =").append(InvoiceUtils.matchRedConfirmRedReason(dto.getRedreason())).append(AND_STR);
        }
        if (StringUtils.isNotBlank(dto.getBuyerTaxNo())) {
            extraFilter.append("buyertaxno =").append(dto.getBuyerTaxNo()).append(AND_STR);
        }
        //判断发票种类,数电普通发票或者数电专用发票
        String invoiceType = dto.getInvoiceType();
        if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            extraFilter.append("invoicetype =").append(InvoiceType.ALL_E_NORMAL.getTypeCode()).append(AND_STR);

        } else {
            extraFilter.append("invoicetype =").append(InvoiceType.ALL_E_SPECIAL.getTypeCode()).append(AND_STR);
        }
        //判断金额
        BigDecimal remainAmount = dto.getTotalRemainAmount();
        extraFilter.append("invoiceamount >=").append(remainAmount).append(AND_STR);
        //判断税额
        BigDecimal remainTax = dto.getTotalRemainTax();
        extraFilter.append("totaltax >=").append(remainTax).append(AND_STR);
        return extraFilter;
    }

    /**
     * 准备查询红字确认单，尽可能做到一次数据库操作就获取足够的数据
     *
     * @param dtos 匹配单
     * @return 按匹配配置分组的红字确认单
     */
    private MatchRedConfirmQueryDTO prepareQueryRedConfirms(List<MatchRedConfirmBillDTO> dtos) {
        // In batch mode the number of database loads equals the number of distinct match config
        // ids among the bills, not the number of bills.
        MatchRedConfirmQueryDTO queryResult = new MatchRedConfirmQueryDTO();
        // Single-query mode skips preloading entirely and leaves the filter description empty.
        if ("1".equals(ImcConfigUtil.getValue("matchRedConfirm", "singleQuery"))) {
            queryResult.setPrepareRedConfirmMap(new HashMap<>());
            return queryResult;
        }
        HashMap<Long, List<DynamicObject>> result = new HashMap<>();
        queryResult.setPrepareRedConfirmMap(result);
        Map<Long, QFilter> matchConfigMap = new HashMap<>();
        //构建过滤条件,可以批量查询
        for (MatchRedConfirmBillDTO dto : dtos) {
            DynamicObject matchConfig = dto.getMatchConfig();
            // The first bill seen for each config decides its filter, including the seller tax
            // number, so later bills with the same config reuse it.
            if (!matchConfigMap.containsKey(matchConfig.getLong("id"))) {
                QFilter filter = generateQFilter(dto);
                // Only the first config's filter text is kept for the log description, even when
                // several configs are queried.
                if (queryResult.getFilterDescription().length() == 0) {
                    queryResult.getFilterDescription().append(filter.toString());
                }
                matchConfigMap.put(matchConfig.getLong("id"), filter);
            }
        }

        for (Map.Entry<Long, QFilter> entry : matchConfigMap.entrySet()) {
            //按匹配配置分组查询，不同匹配配置的查询条件不同
            addRedConfirm(result, entry);
        }
        return queryResult;
    }

    /**
     * Stores every confirmation loaded for one config under that config's id, keeping the database
     * order; match sorts them per bill later.
     */
    private void addRedConfirm(HashMap<Long, List<DynamicObject>> result, Map.Entry<Long, QFilter> entry) {
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", QUERY_RED_CONFIRM_FIELDS, (entry.getValue()).toArray());
        result.put(entry.getKey(), Arrays.stream(redConfirms).collect(Collectors.toList()));
    }

    /**
     * 使用dto数据生成Qfilter
     *
     * @param dto 匹配单数据
     * @return 查询条件
     */
    private QFilter generateQFilter(MatchRedConfirmBillDTO dto) {
        // Combines the seller, the upload window and the confirm states and sources enabled in the
        // config, then keeps only confirmations with issue status "2" that are not occupied.
        QFilter baseFilter = new QFilter("salertaxno", "=", dto.getSalerTaxNo());
        DynamicObject matchRedConfirmConfig = dto.getMatchConfig();
        String uploadTime = matchRedConfirmConfig.getString("uploadtime");
        baseFilter.and(getUploadFilter(uploadTime));
        baseFilter.and(getConfirmStateFilter(matchRedConfirmConfig));
        baseFilter.and(getSourceFilter(matchRedConfirmConfig));
        //是否需要过滤申请方
        if (!"1".equals(ImcConfigUtil.getValue("matchRedConfirm", "containsBuyerApply"))) {
            // Limited to applicant "1" unless the containsBuyerApply config value is "1".
            baseFilter.and("applicant", "=", "1");
        }
        baseFilter.and("issuestatus", "=", "2");
        //未被占用
        baseFilter.and("occupystatus", "=", "0");
        return baseFilter;
    }

    /**
     * Appends one confirmation sub-entry to a bill item from a match result and marks it with
     * confirmation issue status "2". The "confirminfocode" value set here is what
     * countMatchBillAmountAndStatus counts to decide whether anything matched.
     */
    private void createRedConfirmItem(DynamicObjectCollection oriInvoices, MatchRedConfirmResultDTO dto) {
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("confirmoriinvoicecode", dto.getBlueInvoiceCode());
        oriInvoice.set("confirmoriinvoiceno", dto.getBlueInvoiceNo());
        oriInvoice.set("confirmoriitemseq", dto.getConfirmOriItemSeq());
        oriInvoice.set("redconfirmitempk", dto.getRedConfirmItemPk());
        oriInvoice.set("redconfirmpk", dto.getRedConfirmPk());
        oriInvoice.set("confirmoriitemseq", dto.getConfirmOriItemSeq());
        oriInvoice.set("confirmoriitemamount", dto.getOriItemAmount());
        oriInvoice.set("confirmoriitemtax", dto.getOriItemTax());
        oriInvoice.set("confirmoritaxrate", dto.getOriTaxRate());
        oriInvoice.set("confirmoriitemnum", dto.getOriItemNum());
        oriInvoice.set("confirmoriitemunitprice", dto.getOriItemUnitprice());
        oriInvoice.set("confirminfocode", dto.getInfocode());
        oriInvoice.set("confiroriitemtaxunitprice", dto.getOriItemTaxUnitprice());
        oriInvoice.set("confirmoriitemgoodsname", dto.getOriitemGoodsName());
        oriInvoice.set("conforiitemspecification", dto.getOriItemSpecification());
        oriInvoice.set("confirmoriitemunit", dto.getOriItemUnit());
        oriInvoice.set("confirmissuestatus", "2");
    }

    /**
     * Builds a batch number as "400_", today's date as yyyyMMdd, and 15 random characters, for
     * example "400_" + "20240101" + 15 characters, which is 27 characters in all.
     */
    private static String createMatchBatch() {
        String matchBatchNum = "400_";
        LocalDate date = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        matchBatchNum += date.format(formatter);
        matchBatchNum += RandomString.getRandom(15);
        return matchBatchNum;
    }


    /**
     * 初始化明细单数量,设置总剩余待匹配金额和合计待匹配税额
     *
     * @param dtos 匹配单
     */
    private void prepareAndCheckDtos(List<MatchRedConfirmBillDTO> dtos) {
        // Resets each item's remaining amount, tax and quantity to its full value minus every
        // value already recorded in its results, and sums the bill totals. Because it always
        // recomputes from the item values, calling it twice gives the same result.
        for (MatchRedConfirmBillDTO dto : dtos) {
            // A bill without a match config is rejected because both the candidate queries and the
            // key fields depend on it.
            if (dto.getMatchConfig() == null) {
                throw new KDBizException(ResManager.loadKDString("红字确认单匹配规则不能为空", "RedConfirmMatchHelper_1", "imc-sim-service"));
            }
            List<MatchRedConfirmBillItemDTO> items = dto.getItems();
            BigDecimal totalRemainAmount = BigDecimal.ZERO;
            BigDecimal totalRemainTax = BigDecimal.ZERO;
            for (MatchRedConfirmBillItemDTO item : items) {
                List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
                // Quantity has its own remaining value that is reduced by results but not counted
                // in the bill totals.
                item.setRemainAmount(item.getAmount());
                item.setRemainNum(item.getNum());
                item.setRemainTax(item.getTax());
                // Results that were already on the item shrink what is left. For example, an
                // amount of -100 with an earlier result of -60 leaves -40; null parts of a result
                // are ignored.
                if (null != matchResult && matchResult.size() > 0) {
                    for (MatchRedConfirmResultDTO resultDTO : matchResult) {
                        if (null != resultDTO.getOriItemAmount()) {
                            item.setRemainAmount(item.getRemainAmount().subtract(resultDTO.getOriItemAmount()));
                        }
                        if (null != resultDTO.getOriItemTax()) {
                            item.setRemainTax(item.getRemainTax().subtract(resultDTO.getOriItemTax()));
                        }
                        if (null != resultDTO.getOriItemNum()) {
                            item.setRemainNum(item.getRemainNum().subtract(resultDTO.getOriItemNum()));
                        }
                    }
                }
                // Items with no results add their full amount and tax to the totals.
                totalRemainAmount = totalRemainAmount.add(item.getRemainAmount());
                totalRemainTax = totalRemainTax.add(item.getRemainTax());
                // A blank item status starts as failed; setMatchStatusCode recomputes statuses
                // later.
                if (StringUtils.isBlank(item.getItemMatchStatus())) {
                    item.setItemMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }
            dto.setTotalRemainAmount(totalRemainAmount);
            dto.setTotalRemainTax(totalRemainTax);
        }
    }

    private void compareAndMatch(MatchRedConfirmBillDTO dto, List<DynamicObject> sortedList, Map<Long, DynamicObject> occupiedRedConfirmPkMap, JSONObject process) {
        List<MatchRedConfirmBillItemDTO> items = dto.getItems();
        // The distinct tax rates on the bill; a confirmation with any other rate on any line is
        // rejected before the costlier line check.
        Set<String> dtoTaxRateSet = items.stream().map(MatchRedConfirmBillItemDTO::getTaxRate).collect(Collectors.toSet());
        process.put("redConfirmSize", sortedList.size());
        JSONArray matchProcess = new JSONArray();
        process.put("matchRedConfirmProcess", matchProcess);
        process.put("billno", dto.getBillNo());
        int matchSeq = 0;
        for (DynamicObject redConfirm : sortedList) {
            JSONObject redConfirmMatchProcess = new JSONObject();
            redConfirmMatchProcess.put("matchSeq", matchSeq);
            redConfirmMatchProcess.put("matchStatus", "fail");
            redConfirmMatchProcess.put("number", redConfirm.getString("number"));
            matchProcess.add(redConfirmMatchProcess);
            // Cheap total-level check on signed values. A confirmation whose amount or tax is
            // further below zero than the bill's remaining amount or tax cannot be fully absorbed,
            // and is skipped with a logged reason.
            if (redConfirm.getBigDecimal("invoiceamount").compareTo(dto.getTotalRemainAmount()) < 0 || redConfirm.getBigDecimal("totaltax").compareTo(dto.getTotalRemainTax()) < 0) {
                redConfirmMatchProcess.put("failReason", String.format(ResManager.loadKDString("匹配单剩余可匹配金额%1$s，税额%2$s超过红字确认单金额%3$s,税额%4$s", "RedConfirmMatchHelper_3", "imc-sim-service")
                        , dto.getTotalRemainAmount(), dto.getTotalRemainTax(), redConfirm.getBigDecimal("invoiceamount"),
                        redConfirm.getBigDecimal("totaltax")));
                continue;
            }
            // Example: a bill with rates {A, B} accepts a confirmation with {A} and rejects one
            // with {A, C}.
            Set<String> redConfirmTaxRateSet = redConfirm.getDynamicObjectCollection("items").stream().map(item -> item.getString("taxrate")).collect(Collectors.toSet());
            //如果红字确认单中的存在不存在于匹配单的税率,该确认单舍弃
            if (!isRedConfirmTaxRateContains(dtoTaxRateSet, redConfirmTaxRateSet)) {
                redConfirmMatchProcess.put("failReason", ResManager.loadKDString("红字确认单税率比匹配单税率种类更多，该确认单舍弃", "RedConfirmMatchHelper_4", "imc-sim-service"));
                continue;
            }
            // checkRedConfirmCanUsed rewrites line amounts while checking, so it works on a
            // throwaway copy and leaves the loaded confirmation unchanged.
            DynamicObject copyRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm, true);
            //检查红字确认单是否可以用来匹配
            CheckRedConfirmDTO checkResult = checkRedConfirmCanUsed(dto, copyRedConfirm);
            if (checkResult.isCanUsed()) {
                redConfirmMatchProcess.put("matchStatus", "success");
                // Allocation also reduces line amounts, so it runs on a second fresh copy rather
                // than on the copy already altered by the check.
                DynamicObject copyRedConfirm2 = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm2, true);
                // Only the in-memory flag is set here; match saves it in one batch after all bills
                // are done.
                redConfirm.set("occupystatus", "1");
                //数据是干净的，开始进行匹配
                //设置明细匹配关系
                matchDtoItemFromRedConfirm(dto, copyRedConfirm2);
                //记录占用的红字确认单,匹配结束后统一保存占用状态
                occupiedRedConfirmPkMap.put(redConfirm.getLong("id"), redConfirm);
                //更新匹配单中剩余金额和税额
                calculateTotalRemainInfo(dto);
            } else {
                redConfirmMatchProcess.put("failReason", checkResult.getErrorMsg());
                redConfirmMatchProcess.put("matchBillGroupInfo", checkResult.getMatchBillsOnlyKeyMap());
                redConfirmMatchProcess.put("redConfirmGroupInfo", checkResult.getRedConfirmOnlyKeyMap());
            }
            //残余金额和税额都为0的情况下匹配结束
            if (BigDecimalUtil.compareZero(dto.getTotalRemainAmount()) && BigDecimalUtil.compareZero(dto.getTotalRemainTax())) {
                // Marks which confirmation completed the bill; any confirmations after it are not
                // tried or logged.
                redConfirmMatchProcess.put("lastOne", "lastOne");
                break;
            }
        }
    }

    /**
     * Performs the line check and the allocation for one chosen confirmation without locking,
     * occupying or saving anything. The returned check result holds the filled DTO only when the
     * confirmation is usable.
     */
    public CheckRedConfirmDTO checkRedConfirmCanUsedByMatchBill(DynamicObject matchBill, DynamicObject redConfirm) {
        MatchRedConfirmBillDTO dto = DynamicObjectUtil.dynamicObject2Bean(MatchRedConfirmBillDTO.class, matchBill);
        dto.setMatchConfig(matchBill.getDynamicObject("matchconfig"));
        List<MatchRedConfirmBillDTO> list = new ArrayList<>();
        list.add(dto);
        // Called before orgId is set, which does not matter because prepareAndCheckDtos reads only
        // the match config and the items.
        prepareAndCheckDtos(list);
        dto.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        dto.setMatchConfig(matchBill.getDynamicObject("matchconfig"));
        // Same two-copy pattern as compareAndMatch: one copy is consumed by the check and a clean
        // one is used for allocation, so the caller's confirmation is left as it was.
        DynamicObject copyRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm, true);
        DynamicObject copyRedConfirm2 = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm2, true);
        //检查红字确认单是否可以用来匹配
        CheckRedConfirmDTO result = checkRedConfirmCanUsed(dto, copyRedConfirm);
        if (result.isCanUsed()) {
            matchDtoItemFromRedConfirm(dto, copyRedConfirm2);
            result.setResult(dto);
        }
        return result;
    }

    /**
     * 计算合计的匹配单剩余金额和合计剩余税额
     */
    private void calculateTotalRemainInfo(MatchRedConfirmBillDTO dto) {
        // Recomputes bill totals from the item remainders after an allocation, so the next
        // confirmation is compared against what is truly left.
        List<MatchRedConfirmBillItemDTO> items = dto.getItems();
        BigDecimal totalRemainAmount = BigDecimal.ZERO;
        BigDecimal totalRemainTax = BigDecimal.ZERO;
        for (MatchRedConfirmBillItemDTO item : items) {
            totalRemainAmount = totalRemainAmount.add(item.getRemainAmount());
            totalRemainTax = totalRemainTax.add(item.getRemainTax());
        }
        dto.setTotalRemainAmount(totalRemainAmount);
        dto.setTotalRemainTax(totalRemainTax);
    }

    /**
     * Returns true when every rate on the confirmation also appears on the bill; an empty
     * confirmation set is accepted.
     */
    private boolean isRedConfirmTaxRateContains(Set<String> dtoTaxRateSet, Set<String> redConfirmTaxRateSet) {
        for (String taxRate : redConfirmTaxRateSet) {
            if (!dtoTaxRateSet.contains(taxRate)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 根据匹配结果设置合计的匹配状态
     *
     * @param dto 匹配单数据
     */
    private void setMatchStatusCode(MatchRedConfirmBillDTO dto) {
        // An item without results keeps the status set earlier. An item with results compares the
        // summed result amount and tax with its full values, and the bill compares its grand sums
        // with its invoice amount and total tax.
        BigDecimal invoiceAmount = dto.getInvoiceAmount();
        BigDecimal totalTax = dto.getTotalTax();
        List<MatchRedConfirmBillItemDTO> items = dto.getItems();
        BigDecimal totalMatchAmount = BigDecimal.ZERO;
        BigDecimal totalMatchTax = BigDecimal.ZERO;
        for (MatchRedConfirmBillItemDTO item : items) {
            BigDecimal itemAmount = item.getAmount();
            BigDecimal itemTax = item.getTax();
            BigDecimal itemTotalAmount = BigDecimal.ZERO;
            BigDecimal itemTotalTax = BigDecimal.ZERO;
            List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
            // Such an item also adds nothing to the bill sums.
            if (null == matchResult) {
                continue;
            }
            for (MatchRedConfirmResultDTO matchRedConfirmResultDTO : matchResult) {
                // A result with a null amount is left out entirely, including its tax.
                if (null != matchRedConfirmResultDTO.getOriItemAmount()) {
                    totalMatchAmount = totalMatchAmount.add(matchRedConfirmResultDTO.getOriItemAmount());
                    totalMatchTax = totalMatchTax.add(matchRedConfirmResultDTO.getOriItemTax());
                    itemTotalTax = itemTotalTax.add(matchRedConfirmResultDTO.getOriItemTax());
                    itemTotalAmount = itemTotalAmount.add(matchRedConfirmResultDTO.getOriItemAmount());
                }
            }
            // Example: an item of -100/-13 with results -60/-7.8 and -40/-5.2 sums to -100/-13 and
            // becomes success; with only the first result it is partial.
            item.setItemMatchStatus(getMatchStatus(itemTotalAmount, itemAmount, itemTotalTax, itemTax));
        }
        dto.setMatchStatusCode(getMatchStatus(totalMatchAmount, invoiceAmount, totalMatchTax, totalTax));
    }

    /**
     * Both totals zero gives failed; both equal to the reference values gives success; anything
     * else, such as only the amount matching, gives partial.
     */
    private String getMatchStatus(BigDecimal totalAmount, BigDecimal compareAmount, BigDecimal totalTax, BigDecimal compareTax) {
        if (BigDecimalUtil.compareZero(totalAmount) && BigDecimalUtil.compareZero(totalTax)) {
            return MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode();
        } else if (totalAmount.compareTo(compareAmount) == 0 && totalTax.compareTo(compareTax) == 0) {
            return MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode();
        } else {
            return MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
        }

    }

    /**
     * 根据红字确认单明细匹配匹配单明细,生成明细匹配结果
     *
     * @param dto        匹配单数据
     * @param redConfirm 红字确认单
     */
    private void matchDtoItemFromRedConfirm(MatchRedConfirmBillDTO dto, DynamicObject redConfirm) {
        // Each confirmation line is paired with every bill item whose key matches while both still
        // have an open (below zero) amount, so one line can spread over several items and one item
        // can draw from several lines. Each pairing adds a result to the item.
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        List<MatchRedConfirmBillItemDTO> dtoItems = dto.getItems();
        // Whether keys include the original line number is decided by the first bill item alone; a
        // first item with an original sequence of 0 turns it off for every item and confirmation
        // line.
        boolean containsOriginalSeq = 0L != dtoItems.get(0).getOriginalSeq();
        // The same field list is used on both sides so that keys can be compared directly.
        List<String> fieldSet = getItemMatchFields(dto);
        for (DynamicObject redConfirmItem : redConfirmItems) {
            String redConfirmOnlyKey = getRedConfirmOnlyKey(fieldSet, containsOriginalSeq, redConfirmItem);
            for (MatchRedConfirmBillItemDTO dtoItem : dtoItems) {
                //只匹配还没有完全匹配得dto明细
                if (BigDecimalUtil.lessZero(dtoItem.getRemainAmount())) {
                    //只匹配还没有完全匹配得红字确认单明细
                    if (BigDecimalUtil.lessZero(redConfirmItem.getBigDecimal("amount"))) {
                        // Reuses the key cached by checkRedConfirmCanUsed when it exists;
                        // otherwise builds it the same way.
                        String  dtoItemOnlyKey = dtoItem.getDtoItemOnlyKey();
                        if (StringUtils.isBlank(dtoItem.getDtoItemOnlyKey())) {
                            dtoItemOnlyKey = getDtoOnlyKey(fieldSet, containsOriginalSeq, dtoItem);
                        }
                        // Example with fields taxrate and goodsname and no original sequence: both
                        // sides produce "@<taxrate>@pen@" for the goods name "*tag*pen", and only
                        // equal keys are paired.
                        if (redConfirmOnlyKey.equals(dtoItemOnlyKey)) {
                            BigDecimal usedAmount;
                            BigDecimal usedTax;
                            BigDecimal usedNum;
                            //如果和匹配单剩余金额相同.则完全匹配,红字确认单金额及税额全部使用
                            if (dtoItem.getRemainAmount().compareTo(redConfirmItem.getBigDecimal("amount")) == 0) {
                                usedAmount = dtoItem.getRemainAmount();
                                usedTax = dtoItem.getRemainTax();
                                // Exact fit: the bill item and the confirmation line are both
                                // emptied, and the line's own quantity is used.
                                usedNum = redConfirmItem.getBigDecimal("num");
                                dtoItem.setRemainAmount(BigDecimal.ZERO);
                                dtoItem.setRemainNum(BigDecimal.ZERO);
                                dtoItem.setRemainTax(BigDecimal.ZERO);
                                redConfirmItem.set("amount", BigDecimal.ZERO);
                                redConfirmItem.set("tax", BigDecimal.ZERO);
                                redConfirmItem.set("num", BigDecimal.ZERO);
                            } else if (dtoItem.getRemainAmount().compareTo(redConfirmItem.getBigDecimal("amount")) > 0) {
                                //如果匹配单剩余金额大于红字确认单金额,
                                usedAmount = dtoItem.getRemainAmount();
                                usedTax = dtoItem.getRemainTax();
                                // The bill item needs less than the line holds, so quantity is
                                // prorated to two decimals. For example, a line of -100 with
                                // quantity -10 and a remaining item amount of -60 gives -10 × -60
                                // / -100 = -6.00, which leaves the line at -40 and quantity -4.
                                usedNum = redConfirmItem.getBigDecimal("num").multiply(dtoItem.getRemainAmount()).divide((redConfirmItem.getBigDecimal("amount")), 2, RoundingMode.HALF_UP);
                                dtoItem.setRemainAmount(BigDecimal.ZERO);
                                dtoItem.setRemainNum(BigDecimal.ZERO);
                                dtoItem.setRemainTax(BigDecimal.ZERO);
                                // The line keeps the unused part, so later bill items with the
                                // same key can still draw from it.
                                redConfirmItem.set("amount", redConfirmItem.getBigDecimal("amount").subtract(usedAmount));
                                redConfirmItem.set("tax", redConfirmItem.getBigDecimal("tax").subtract(usedTax));
                                redConfirmItem.set("num", redConfirmItem.getBigDecimal("num").subtract(usedNum));
                            } else {
                                //红字确认单该行全部使用,匹配单剩余金额和税额进入下一次匹配
                                usedAmount = redConfirmItem.getBigDecimal("amount");
                                usedTax = redConfirmItem.getBigDecimal("tax");
                                usedNum = redConfirmItem.getBigDecimal("num");
                                // The item needs more than the line holds, so the whole line is
                                // used. For example, a remaining -150 against a line of -100
                                // leaves the item at -50, which waits for another line or
                                // confirmation.
                                dtoItem.setRemainAmount(dtoItem.getRemainAmount().subtract(usedAmount));
                                dtoItem.setRemainNum(dtoItem.getRemainNum().subtract(usedNum));
                                dtoItem.setRemainTax(dtoItem.getRemainTax().subtract(usedTax));
                                redConfirmItem.set("amount", BigDecimal.ZERO);
                                redConfirmItem.set("tax", BigDecimal.ZERO);
                                redConfirmItem.set("num", BigDecimal.ZERO);
                            }
                            // The result takes its identifiers and descriptive values from the
                            // confirmation and the line, and its used amount, tax and quantity
                            // from this pairing.
                            MatchRedConfirmResultDTO matchResult = generateBaseResultFromRedConfirm(redConfirm, dtoItem, redConfirmItem);
                            fillItemMatchResultInfo(redConfirmItem, matchResult, usedAmount, usedTax, usedNum);
                            // The list is created on the first result, so items that never match
                            // keep a null list, which later callers check for.
                            List<MatchRedConfirmResultDTO> matchResultList = dtoItem.getMatchResult();
                            if (null == matchResultList) {
                                matchResultList = new ArrayList<>();
                            }
                            matchResultList.add(matchResult);
                            dtoItem.setMatchResult(matchResultList);
                        }
                    }
                }
            }
        }
    }


    /**
     * Decides whether the confirmation can be used in full. Lines sharing a key are merged, each
     * merged line is reduced by the remaining values of every bill item with the same key, and
     * each merged line must then have nothing open left. The confirmation passes only when every
     * merged line clears. The per-key index lists are returned for diagnostics, and each bill
     * item's key is cached for matchDtoItemFromRedConfirm.
     */
    private CheckRedConfirmDTO checkRedConfirmCanUsed(MatchRedConfirmBillDTO dto, DynamicObject redConfirm) {
        CheckRedConfirmDTO checkResult = new CheckRedConfirmDTO();
        Map<String, List<Long>> matchBillsOnlyKeyMap = checkResult.getMatchBillsOnlyKeyMap();
        Map<String, List<Long>> redConfirmOnlyKeyMap = checkResult.getRedConfirmOnlyKeyMap();
        // Any early return below leaves the result unusable, with its message set.
        checkResult.setCanUsed(false);
        List<String> fieldSet = getItemMatchFields(dto);
        List<MatchRedConfirmBillItemDTO> dtoItems = dto.getItems();
        boolean containsOriginalSeq = 0L != dtoItems.get(0).getOriginalSeq();
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        // Line numbers in messages are shown from 1; a confirmation whose first line has seq 0
        // gets 1 added to every reported line.
        DynamicObject firstRedConfirmItem = redConfirmItems.get(0);
        //判断明细行是否是以0开始
        boolean isStartZero = 0L == firstRedConfirmItem.getLong("seq");
        //通过唯一关键字分别将红字确认单明细和匹配单明细合并
        HashMap<String, DynamicObject> redConfirmOnlyOneKeyMap = new HashMap<>();
        // Running counters give each confirmation line and each bill item a position for the
        // diagnostic key maps; these are list positions, not the stored seq values.
        Long redConfirmSeq = 0L;
        Long matchBillItemSeq = 0L;
        // Merging writes into the first line object seen for each key, which is why callers pass a
        // copy.
        for (DynamicObject redConfirmItem : redConfirmItems) {
            String redConfirmOnlyKey = getRedConfirmOnlyKey(fieldSet, containsOriginalSeq, redConfirmItem);
            DynamicObject valueRedConfirmItem = redConfirmOnlyOneKeyMap.get(redConfirmOnlyKey);
            // Example: two lines of -60/-7.8 and -40/-5.2 with the same key merge into one line of
            // -100/-13.
            if (null != valueRedConfirmItem) {
                valueRedConfirmItem.set("amount", valueRedConfirmItem.getBigDecimal("amount").add(redConfirmItem.getBigDecimal("amount")));
                valueRedConfirmItem.set("tax", valueRedConfirmItem.getBigDecimal("tax").add(redConfirmItem.getBigDecimal("tax")));
                valueRedConfirmItem.set("num", valueRedConfirmItem.getBigDecimal("num").add(redConfirmItem.getBigDecimal("num")));
            } else {
                redConfirmOnlyOneKeyMap.put(redConfirmOnlyKey, redConfirmItem);
            }
            // Records which line positions fell under each key for the failure log.
            List<Long> seqList = redConfirmOnlyKeyMap.get(redConfirmOnlyKey);
            if (null == seqList) {
                seqList = new ArrayList<>();
                redConfirmOnlyKeyMap.put(redConfirmOnlyKey, seqList);
            }
            seqList.add(redConfirmSeq++);
        }

        // Every bill item adds its position to the key map whether or not any confirmation line
        // shares its key.
        for (MatchRedConfirmBillItemDTO dtoItem : dtoItems) {
            String dtoOnlyKey = getDtoOnlyKey(fieldSet, containsOriginalSeq, dtoItem);
            // Cached for the allocation step that follows.
            dtoItem.setDtoItemOnlyKey(dtoOnlyKey);
            DynamicObject redConfirmItem = redConfirmOnlyOneKeyMap.get(dtoOnlyKey);
            if (null != redConfirmItem) {
                BigDecimal redConfirmItemAmount = redConfirmItem.getBigDecimal("amount");
                // Subtracting the item's remaining values from the merged line: a line of -100/-13
                // against an item with -100/-13 left ends at 0/0.
                redConfirmItem.set("amount", redConfirmItemAmount.subtract(dtoItem.getRemainAmount()));
                redConfirmItem.set("tax", redConfirmItem.getBigDecimal("tax").subtract(dtoItem.getRemainTax()));
                redConfirmItem.set("num", redConfirmItem.getBigDecimal("num").subtract(dtoItem.getRemainNum()));
            }
            List<Long> dtoSeqList = matchBillsOnlyKeyMap.get(dtoOnlyKey);
            if (null == dtoSeqList) {
                dtoSeqList = new ArrayList<>();
                matchBillsOnlyKeyMap.put(dtoOnlyKey, dtoSeqList);
            }
            dtoSeqList.add(matchBillItemSeq++);
        }
        // Each merged line is judged on its remainder after all items were subtracted.
        for (Map.Entry<String, DynamicObject> entry : redConfirmOnlyOneKeyMap.entrySet()) {
            DynamicObject redConfirmItem = entry.getValue();
            long rowSeq = redConfirmItem.getLong("seq");
            // Only the first line's seq decides whether the displayed numbers are shifted by one.
            if (isStartZero) {
                rowSeq = rowSeq + 1;
            }

            // An amount still below zero means the bill cannot absorb the whole line. For example,
            // a line of -100 against an item with -60 left remains at -40 and rejects the
            // confirmation.
            if (BigDecimalUtil.lessZero(redConfirmItem.getBigDecimal("amount"))) {
                checkResult.setErrorMsg(String.format(ResManager.loadKDString("红字确认单第%1$s行明细未能匹配到匹配单的明细行,红字确认单该行金额匹配之后存在剩余," + "该行红字确认单明细剩余金额:%2$s", "RedConfirmMatchHelper_2", "imc-sim-service"), rowSeq, redConfirmItem.getBigDecimal("amount")));
                return checkResult;
            }
            // Same rule for tax, for example a line tax of -13 against -7.8 left.
            if (BigDecimalUtil.lessZero(redConfirmItem.getBigDecimal("tax"))) {
                checkResult.setErrorMsg(String.format(ResManager.loadKDString("红字确认单第%1$s行明细未能匹配到匹配单的明细行,红字确认单该行税额匹配之后存在剩余," + "该行红字确认单明细剩余税额:%2$s", "RedConfirmMatchHelper_7", "imc-sim-service"), rowSeq, redConfirmItem.getBigDecimal("tax")));
                return checkResult;
            }
            String taxRateStr = redConfirmItem.getString("taxrate");
            // These mismatch checks run unless the ignore-small-difference config value is "1".
            if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_IGNORE_SMALL_DIFFERENCE_CONFIG))) {
                // For lines whose rate is not the zero-percent rate, a tax that is fully used
                // while an amount difference remains is rejected, such as a remainder of 0.5 in
                // amount and 0 in tax.
                if (!TaxRate.ZERO_PERCENT.getRateValue().equals(taxRateStr) && !BigDecimalUtil.compareZero(redConfirmItem.getBigDecimal("amount")) && BigDecimalUtil.compareZero(redConfirmItem.getBigDecimal("tax"))) {
                    checkResult.setErrorMsg(String.format(ResManager.loadKDString("红字确认单第%1$s行明细未能匹配到匹配单的明细行，该行税额匹配完，" + "但是金额不能完全被匹配或者金额超额," + "该行红字确认单金额剩余:%2$s,税额剩余:%3$s", "RedConfirmMatchHelper_9", "imc-sim-service"), rowSeq, redConfirmItem.getBigDecimal("amount"), redConfirmItem.getBigDecimal("tax")));
                    return checkResult;
                }
                // Applies to every rate: the amount fully used while a tax difference remains is
                // rejected, such as a remainder of 0 in amount and 0.01 in tax.
                if (BigDecimalUtil.compareZero(redConfirmItem.getBigDecimal("amount")) && !BigDecimalUtil.compareZero(redConfirmItem.getBigDecimal("tax"))) {
                    checkResult.setErrorMsg(String.format(ResManager.loadKDString("红字确认单第%1$s行明细未能匹配到匹配单的明细行，该行金额匹配完，" + "但是税额不能完全被匹配或者税额超额," + "该行红字确认单金额剩余:%2$s,税额剩余:%3$s", "RedConfirmMatchHelper_8", "imc-sim-service"), rowSeq, redConfirmItem.getBigDecimal("amount"), redConfirmItem.getBigDecimal("tax")));
                    return checkResult;
                }
            }
        }
        // Reached only when no merged line has a remainder below zero or a one-sided mismatch.
        checkResult.setCanUsed(true);
        return checkResult;
    }

    /**
     * Reads the comma-separated key fields from the match config and drops blank entries.
     */
    private List<String> getItemMatchFields(MatchRedConfirmBillDTO dto) {
        DynamicObject matchConfig = dto.getMatchConfig();
        String fields = matchConfig.getString("matchfields");
        String[] fieldArray = fields.split(",");
        List<String> fieldSet = Arrays.stream(fieldArray).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // When the config lists no field, lines match on tax rate and goods name.
        if (fieldSet.isEmpty()) {
            //默认判断名称和税率是否相同
            fieldSet.add("taxrate");
            fieldSet.add("goodsname");
        }
        return fieldSet;
    }

    private String getDtoOnlyKey(List<String> fieldSet, boolean containsOriginalSeq, MatchRedConfirmBillItemDTO dtoItem) {
        StringBuilder key = new StringBuilder();
        // With original sequences the key starts with "@<seq>@", for example "@3@"; otherwise it
        // starts with "@" only.
        if (containsOriginalSeq) {
            key.append('@').append(dtoItem.getOriginalSeq()).append('@');
        } else {
            key = new StringBuilder("@");
        }
        for (String field : fieldSet) {
            //获取dto声明的所有字段
            Class<? extends MatchRedConfirmBillItemDTO> clazz = dtoItem.getClass();
            Field[] clazzFields = clazz.getDeclaredFields();
            Object value = null;
            for (Field clazzField : clazzFields) {
                // Configured names must equal the lower-cased field name, so a field named taxRate
                // is found through the name "taxrate".
                if (field.equals(clazzField.getName().toLowerCase())) {
                    //设置私有属性可以访问
                    ReflectionUtils.makeAccessible(clazzField);
                    try {
                        value = clazzField.get(dtoItem);
                        // Goods names in the form "*category*name" are cut to the part after the
                        // second star, so "*tag*pen" becomes "pen", matching the confirmation
                        // side. A name that starts with a star but has no second star loses only
                        // the leading star.
                        if ("goodsname".equals(field)) {
                            String goodsName = String.valueOf(value);
                            if (goodsName.charAt(0) == '*') {
                                String subValue = goodsName.substring(1, goodsName.length() - 1);
                                int i = subValue.indexOf('*') + 2;
                                value = goodsName.substring(i, goodsName.length());
                            }
                        }
                        // Numbers become plain strings without trailing zeros, so 13.00 and 13
                        // give the same key text "13".
                        if (value instanceof BigDecimal) {
                            value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                        }
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
            // Each value is followed by "@", so fields [taxrate, goodsname] with no original
            // sequence give "@<taxrate>@pen@".
            key.append(simpleValue(value)).append('@');
        }
        return key.toString();
    }

    private String getRedConfirmOnlyKey(List<String> fieldSet, boolean containsOriginalSeq, DynamicObject redConfirmItem) {
        StringBuilder key = new StringBuilder();
        // Uses the confirmation's "originseq" where the bill side uses its original sequence, so
        // both keys carry the same prefix when the bill carries sequences.
        if (containsOriginalSeq) {
            key.append('@').append(redConfirmItem.getLong("originseq")).append('@');
        } else {
            key = new StringBuilder("@");
        }
        for (String field : fieldSet) {
            // The configured name "price" is read from the confirmation's "unitprice" column.
            if ("price".equals(field)) {
                field = "unitprice";
            }
            // The name "policycontants", in any case, is read from the "zzstsgl" column.
            if ("policycontants".equalsIgnoreCase(field)) {
                field = "zzstsgl";
            }
            Object value = redConfirmItem.get(field);
            if ("goodsname".equals(field)) {
                String goodsName = String.valueOf(value);
                // Same star-prefix trimming as getDtoOnlyKey, so both sides build the same key
                // text for the same goods.
                if (goodsName.charAt(0) == '*') {
                    String subValue = goodsName.substring(1, goodsName.length() - 1);
                    int i = subValue.indexOf('*') + 2;
                    value = goodsName.substring(i, goodsName.length());
                }
            }
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            // Must stay in step with getDtoOnlyKey: same separator, same order of fields and same
            // number formatting, or no line will ever match.
            key.append(simpleValue(value)).append('@');
        }
        return key.toString();
    }

    /**
     * Last normalisation before values enter a key; both key builders already turn BigDecimals
     * into strings, so their values pass through unchanged.
     */
    private Object simpleValue(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        return value;
    }


    /**
     * 单张查询红字确认单时的过滤条件
     *
     * @param dto 匹配单数据
     * @return 查询条件
     */
    private List<QFilter> getqFilters(MatchRedConfirmBillDTO dto) {
        List<QFilter> qFilters = new ArrayList<>();
        //发票相关
        String blueInvoiceCode = dto.getBlueInvoiceCode();
        if (StringUtils.isNotBlank(blueInvoiceCode)) {
            qFilters.add(new QFilter("originalinvoicecode", "=", blueInvoiceCode));
        }
        String blueInvoiceNo = dto.getBlueInvoiceNo();
        if (StringUtils.isNotBlank(blueInvoiceNo)) {
            qFilters.add(new QFilter("originalinvoiceno", "=", blueInvoiceNo));
        }
        String buyerName = dto.getBuyerName();
        // The buyer name is always part of the filter, while invoice code, invoice number and
        // buyer tax number are added only when non-blank.
        qFilters.add(new QFilter("buyername", "=", buyerName));
        String buyerTaxNo = dto.getBuyerTaxNo();
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            qFilters.add(new QFilter("buyertaxno", "=", buyerTaxNo));
        }
        qFilters.add(new QFilter("salertaxno", "=", dto.getSalerTaxNo()));
        //判断发票种类,数电普通发票或者数电专用发票
        String invoiceType = dto.getInvoiceType();
        // Same mapping from invoice type to confirmation type as in filterQueriedConfirms and
        // logFilter.
        if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            qFilters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode()));
        } else {
            qFilters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode()));
        }
        //判断价税合计
        BigDecimal totalAmount = dto.getTotalAmount();
        // Compares the confirmation's price-plus-tax total with the bill's total, whereas the
        // batch path compares invoice amount and total tax with the remaining values.
        qFilters.add(new QFilter("totalamount", "<=", totalAmount));
        //拿到该匹配方案对应的匹配配置
        DynamicObject matchRedConfirmConfig = dto.getMatchConfig();
        String uploadTime = matchRedConfirmConfig.getString("uploadtime");
        QFilter uploadTimeFilter = getUploadFilter(uploadTime);
        QFilter confirmStateFilter = getConfirmStateFilter(matchRedConfirmConfig);
        QFilter sourceFilter = getSourceFilter(matchRedConfirmConfig);
        // Same applicant rule as generateQFilter, controlled by the containsBuyerApply config
        // value.
        if (!"1".equals(ImcConfigUtil.getValue("matchRedConfirm", "containsBuyerApply"))) {
            qFilters.add(new QFilter("applicant", "=", "1"));
        }
        // Excludes occupied confirmations by "not 1", where the batch query requires "0".
        final QFilter occupyFilter = new QFilter("occupystatus", "!=", "1");
        final QFilter notIssueFilter = new QFilter("issuestatus", "=", "2");
        // The bill's red reason is converted to the confirmation's code and used only when the
        // result is non-blank.
        String redReason = InvoiceUtils.matchRedConfirmRedReason(dto.getRedreason());
        if (StringUtils.isNotBlank(redReason)) {
            qFilters.add(new QFilter("redreason", "=", redReason));
        }
        // The upload window, confirm states, sources, occupancy and issue status are always added;
        // the list is combined as an AND by BusinessDataServiceHelper.load.
        Collections.addAll(qFilters, uploadTimeFilter, confirmStateFilter, sourceFilter, occupyFilter, notIssueFilter);
        return qFilters;
    }

    /**
     * Maps the three source switches on the config to source codes; with no switch on, the "in"
     * list is empty.
     */
    private QFilter getSourceFilter(DynamicObject matchRedConfirmConfig) {
        List<String> sources = new ArrayList<>(8);
        if (matchRedConfirmConfig.getBoolean("taxdownload")) {
            //2:税务下载
            sources.add("2");
        }
        if (matchRedConfirmConfig.getBoolean("new")) {
            //1:手动新增
            sources.add("1");
        }
        if (matchRedConfirmConfig.getBoolean("apiinterface")) {
            //4:接口
            sources.add("4");
        }
        return new QFilter("source", "in", sources);
    }

    /**
     * Each enabled confirm-state switch on the config adds the matching RedConfirmStatusEnum bill
     * code; the "salerconfrim" key is read exactly as it is stored.
     */
    private QFilter getConfirmStateFilter(DynamicObject matchRedConfirmConfig) {
        List<String> confirmStates = new ArrayList<>(8);
        if (matchRedConfirmConfig.getBoolean("noneedconfirm")) {
            confirmStates.add(RedConfirmStatusEnum.NO_CONFIRM.getBillCode());
        }
        if (matchRedConfirmConfig.getBoolean("bothconfirm")) {
            confirmStates.add(RedConfirmStatusEnum.ALL_CONFIRM.getBillCode());
        }
        if (matchRedConfirmConfig.getBoolean("buyerconfirm")) {
            confirmStates.add(RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode());
        }
        if (matchRedConfirmConfig.getBoolean("salerconfrim")) {
            confirmStates.add(RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode());
        }
        return new QFilter("confirmstatus", "in", confirmStates);
    }

    /**
     * Upload window counted back from now: "1" gives the last 7 days, "2" the last month, and any
     * other value, including null, the last 3 days.
     */
    private QFilter getUploadFilter(String uploadTime) {
        Calendar calendar = Calendar.getInstance();
        if ("1".equals(uploadTime)) {
            calendar.add(Calendar.DATE, -7);
            return new QFilter("uploaddate", ">=", calendar.getTime());
        } else if ("2".equals(uploadTime)) {
            calendar.add(Calendar.MONTH, -1);
            return new QFilter("uploaddate", ">=", calendar.getTime());
        } else {
            calendar.add(Calendar.DATE, -3);
            return new QFilter("uploaddate", ">=", calendar.getTime());
        }
    }

    /**
     * 拼接红字确认单编号匹配相关查询条件
     *
     * @param dtos                    匹配单列表
     * @param matchedMatchBillPks     红字确认单已经匹配的单据内码
     * @param occupiedRedConfirmPkMap 占用的红字确认单内码信息
     */
    private void matchRedConfirmByRedConfirmBillNo(List<MatchRedConfirmBillDTO> dtos, Set<Long> matchedMatchBillPks, Map<Long, DynamicObject> occupiedRedConfirmPkMap) {
        // Bills that already name a confirmation number bypass auto matching. A single OR query,
        // with each number limited by its bill's organisation filter, loads the named
        // confirmations, and all of them are recorded as occupied so that no other bill can take
        // them.
        QFilter redConfirmFilter = null;
        for (MatchRedConfirmBillDTO dto : dtos) {
            if (StringUtils.isNotBlank(dto.getRedConfirmNumber())) {
                // Builds "(number = A AND org filter) OR (number = B AND org filter)"; the first
                // such bill starts the chain.
                if (redConfirmFilter != null) {
                    redConfirmFilter = redConfirmFilter.or(new QFilter("number", "=", dto.getRedConfirmNumber()).and(ImcBaseDataHelper.getRedConfirmFilter(dto.getOrgId())));
                } else {
                    redConfirmFilter = new QFilter("number", "=", dto.getRedConfirmNumber()).and(ImcBaseDataHelper.getRedConfirmFilter(dto.getOrgId()));
                }
                // The bill counts as handled even if its number finds no confirmation, so match
                // still removes it from auto matching.
                matchedMatchBillPks.add(dto.getMergebillId());
            }
        }
        if (null != redConfirmFilter) {
            // Loads only header columns and item goods names; the objects are used only to be
            // flagged and saved as occupied. The "number" column is listed twice.
            String loadFields = String.join(",", "number", "originalinvoicecode", "originalinvoiceno", "originalissuetime", "totalamount", "invoiceamount", "number", "occupystatus");
            loadFields += getItemFields("items", "goodsname");
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", loadFields, redConfirmFilter.toArray());
            for (DynamicObject redConfirm : redConfirms) {
                // A confirmation named by several bills is stored once because the map is keyed by
                // id.
                occupiedRedConfirmPkMap.put(redConfirm.getLong("id"), redConfirm);
            }
        }
    }


    /**
     * 在一对一原始关联关系创建后,把剩余信息补全到匹配结果中
     *
     * @param copyRedConfirmItem 红字确认单明细
     * @param matchResult        匹配结果
     * @param usedAmount         使用金额
     * @param usedTax            使用税额
     * @param usedNum            使用数量
     */
    private void fillItemMatchResultInfo(DynamicObject copyRedConfirmItem, MatchRedConfirmResultDTO matchResult, BigDecimal usedAmount, BigDecimal usedTax, BigDecimal usedNum) {
        // Sets the confirmation line id again, so it holds the same value that
        // generateBaseResultFromRedConfirm already set.
        matchResult.setRedConfirmItemPk(copyRedConfirmItem.getLong("id"));
        matchResult.setOriItemNum(usedNum);
        matchResult.setOriItemAmount(usedAmount);
        matchResult.setOriItemTax(usedTax);
    }


    /**
     * Header values come from the confirmation and line values from the line copy in use; amount,
     * tax and quantity are added afterwards by fillItemMatchResultInfo.
     */
    private MatchRedConfirmResultDTO generateBaseResultFromRedConfirm(DynamicObject redConfirm, MatchRedConfirmBillItemDTO item, DynamicObject copyRedConfirmItem) {
        MatchRedConfirmResultDTO dto = new MatchRedConfirmResultDTO();
        dto.setRedConfirmPk(redConfirm.getLong("id"));
        dto.setBlueInvoiceCode(redConfirm.getString("originalinvoicecode"));
        dto.setBlueInvoiceNo(redConfirm.getString("originalinvoiceno"));
        dto.setRedConfirmItemPk(copyRedConfirmItem.getLong("id"));
        dto.setInfocode(redConfirm.getString("number"));
        // The confirmation's original line number is recorded so that the sub-entry can point back
        // to the blue invoice line.
        dto.setConfirmOriItemSeq(copyRedConfirmItem.getLong("originseq"));
        dto.setOriItemTaxUnitprice(copyRedConfirmItem.getBigDecimal("taxunitprice"));
        dto.setOriItemUnitprice(copyRedConfirmItem.getBigDecimal("unitprice"));
        dto.setOriitemGoodsName(copyRedConfirmItem.getString("goodsname"));
        dto.setOriItemUnit(copyRedConfirmItem.getString("unit"));
        dto.setOriTaxRate(copyRedConfirmItem.getString("taxrate"));
        dto.setOriItemSpecification(copyRedConfirmItem.getString("specification"));
        dto.setConfirmIssueStatus("2");
        // Flags the result as produced in this run and confirms issue status "2", the same value
        // that createRedConfirmItem writes.
        dto.setNewMatchInfo(true);
        return dto;
    }

    /**
     * Builds a prefixed list of item columns for a load call, for example ("items", "goodsname",
     * "unit") gives ",items.goodsname,items.unit"; with no fields it returns ",".
     */
    private String getItemFields(String itemKey, String... itemFields) {
        StringBuilder builder = new StringBuilder(",");
        int length = itemFields.length;
        for (int i = 0; i < length; i++) {
            if (i != length - 1) {
                builder.append(itemKey).append('.').append(itemFields[i]).append(',');
            } else {
                builder.append(itemKey).append('.').append(itemFields[i]);
            }
        }
        return builder.toString();
    }

    /**
     * 根据合并单生成匹配单
     *
     * @param mergeBill 合并单
     * @param dto       匹配结果
     * @return 匹配单
     */
    public DynamicObject createMatchBillFromOriginalBill(DynamicObject mergeBill, MatchRedConfirmBillDTO dto) {
        // Builds an unsaved match bill from the merged original bill and the DTO filled by
        // matching.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // Copies the header values first; the header fields and the item rows set afterwards
        // override or replace what was copied.
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        // The new bill reuses the merged bill's id carried in the DTO, so both share one primary
        // key.
        matchBill.set("id", dto.getMergebillId());
        // A merged bill number may list several numbers separated by commas, and only the first is
        // kept.
        matchBill.set("billno", getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the user of the current request, parsed as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        // Requested amounts come from the merged bill's invoice amount, tax and price-plus-tax
        // total; countMatchBillAmountAndStatus compares the matched amount with the requested
        // amount.
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("matchconfig", dto.getMatchConfig());
        matchBill.set("redreason", dto.getRedreason());
        matchBill.set("matchtype", "1");
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        matchBill.set("matchbatch", createMatchBatch());
        matchBill.set("matchtime", new Date());
        //下面分录设置
        List<MatchRedConfirmBillItemDTO> matchItems = dto.getItems();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Copied rows are discarded so that the items are rebuilt only from the DTO in DTO order.
        items.clear();
        for (int i = 0; i < matchItems.size(); i++) {
            MatchRedConfirmBillItemDTO matchItem = matchItems.get(i);
            DynamicObject item = items.addNew();
            item.set("id", matchItem.getMatchOrMergeItemId());
            // Rows are renumbered from 1 in DTO order, and each keeps its DTO item id.
            item.set("seq", (i + 1));
            item.set("goodsname", matchItem.getGoodsname());
            item.set("spbm", matchItem.getSpbm());
            item.set("goodscode", matchItem.getGoodscode());
            item.set("specification", matchItem.getSpecification());
            item.set("unit", matchItem.getUnit());
            item.set("num", matchItem.getNum());
            item.set("taxrate", matchItem.getTaxRate());
            item.set("unitprice", matchItem.getUnitprice());
            item.set("taxunitprice", matchItem.getTaxUnitPrice());
            item.set("amount", matchItem.getAmount());
            item.set("tax", matchItem.getTax());
            item.set("itemmatchstatus", matchItem.getItemMatchStatus());
            DynamicObjectCollection subEntryEntitys = item.getDynamicObjectCollection("confirmsubentryentity");
            List<MatchRedConfirmResultDTO> matchResult = matchItem.getMatchResult();
            if (null != matchResult) {
                for (MatchRedConfirmResultDTO resultDto : matchResult) {
                    createRedConfirmItem(subEntryEntitys, resultDto);
                }
            }
        }
        // Bill-level amounts and statuses are derived from the sub-entries just created,
        // overriding the item statuses copied from the DTO.
        countMatchBillAmountAndStatus(matchBill);
        return matchBill;
    }


    /**
     * Recomputes the matched totals and the statuses of a match bill purely from its confirmation
     * sub-entries, so it can be rerun at any time after sub-entries change.
     */
    public void countMatchBillAmountAndStatus(DynamicObject matchBill) {
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal totalMatchAmount = BigDecimal.ZERO;
        BigDecimal totalMatchTax = BigDecimal.ZERO;
        HashSet<String> redConfirmNumSet = new HashSet<>();
        // Each item is judged on its own sub-entries, while the bill totals and the set of
        // distinct confirmation numbers accumulate across all items.
        for (DynamicObject item : items) {
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("tax");
            DynamicObjectCollection subColletion = item.getDynamicObjectCollection("confirmsubentryentity");
            BigDecimal totalItemMatchAmount = BigDecimal.ZERO;
            BigDecimal totalItemMatchTax = BigDecimal.ZERO;
            for (DynamicObject subItem : subColletion) {
                totalMatchAmount = totalMatchAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                totalMatchTax = totalMatchTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                totalItemMatchAmount = totalItemMatchAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                totalItemMatchTax = totalItemMatchTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                if (StringUtils.isNotBlank(subItem.getString("confirminfocode"))) {
                    redConfirmNumSet.add(subItem.getString("confirminfocode"));
                }
            }
            // Example: an item of -100/-13 with sub-entries summing to -100/-13 becomes success;
            // one summing to 0/0 becomes failed; one summing to -60/-7.8 becomes partial.
            if (amount.compareTo(totalItemMatchAmount) == 0 && tax.compareTo(totalItemMatchTax) == 0) {
                item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else if (BigDecimalUtil.compareZero(totalItemMatchAmount) && BigDecimalUtil.compareZero(totalItemMatchTax)) {
                item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            } else {
                item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            }
        }
        matchBill.set("matchamount", totalMatchAmount);
        matchBill.set("matchtax", totalMatchTax);
        // The matched price-plus-tax total is the matched amount plus the matched tax, for example
        // -100 + -13 = -113.
        matchBill.set("matchtotalamount", totalMatchAmount.add(totalMatchTax));
        matchBill.set("matchtarget", "1");
        matchBill.set("matchtype", "1");
        // Counts distinct confirmation numbers, so several lines from one confirmation count once.
        matchBill.set("matchinvoicenum", redConfirmNumSet.size());
        // With no numbered confirmation the bill fails; otherwise it succeeds only when the
        // requested amount equals the matched amount, and tax is not compared at this level.
        if (redConfirmNumSet.size() == 0) {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
        } else if (matchBill.getBigDecimal("applyamount").compareTo(matchBill.getBigDecimal("matchamount")) == 0) {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
    }


    /**
     * Runs the same write-back as the batch path for one bill and its DTO, with the same duplicate
     * skipping and status recount.
     */
    public void updateMatchBillFromMatchDTO(DynamicObject matchBill, MatchRedConfirmBillDTO dto) {
        List<MatchRedConfirmBillDTO> dtos = new ArrayList<>();
        dtos.add(dto);
        List<DynamicObject> matchBills = new ArrayList<>();
        matchBills.add(matchBill);
        fillMatchBillFromMatchResult(matchBills, dtos);
    }

    /**
     * 汇总的单据可能存在多张单据的编号,取第一个
     *
     * @param billNo 单据编号
     * @return 第一个单据编号
     */
    private String getMergeBillNoFirst(String billNo) {
        // "A,B,C" gives "A", and a number without commas is returned whole; a null number causes
        // an exception that is caught, and null is returned.
        try {
            return billNo.split(",")[0];
        } catch (Exception e) {
            return billNo;
        }
    }
}
