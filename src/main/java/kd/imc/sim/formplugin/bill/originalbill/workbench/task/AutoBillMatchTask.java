/*
 * Runs the background job that auto-matches bills for one organisation. execute takes a per-org
 * distributed lock, checks that both rule keys are present, loads the red-confirmation and
 * blue-invoice rules, and rebuilds the bills from JSON, dropping fully matched ones. It then hands
 * them to autoMatchDataFormat, which sends bills through red-confirmation matching and then
 * blue-invoice matching, sharing already-matched invoice items and original invoice ids across
 * bills. Progress goes out through feedbackProgress, and the outcome through feedbackCustomdata as
 * a map with "success", "errMsg" and, on success, "matchBillList". Every early exit reports
 * success false with a message.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

/**
 * @Description 单据自动匹配后台任务
 */
public class AutoBillMatchTask extends AbstractJobTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("开始自动匹配", "AutoBillMatchTask_0", "imc-sim-formplugin", new Object[0]), null);
        // This is the object AbstractJobTask stored under "request"; the cast assumes the
        // dispatching plugin passed a map.
        Map<String, Object> request = (Map<String, Object>) map.get("request");
        Object redPK, bluePK;
        // The lock name carries the org id, so only one auto-match per org runs at a time.
        // try-with-resources releases it on every return path below. tryLock gives up after its
        // 1000 wait, and the second request is answered with an "org is matching" error instead of
        // blocking.
        try (DLock lock = DLock.create("AutoMatchLock" + RequestContext.get().getOrgId())) {
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("组织%s正在自动匹配，请匹配完成后再进行操作",
                        "AutoBillMatchTask_1", "imc-sim-formplugin", new Object[0]),
                        RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }
            redPK = request.get("redConfig");
            bluePK = request.get("blueConfig");
            // Both rule keys are required before any loading happens; either being blank ends the
            // job with a "configure the rules first" message.
            if (StringUtils.isBlank(redPK) || StringUtils.isBlank(bluePK)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("未找到匹配蓝票/匹配红字确认单规则，请先配置",
                        "AutoBillMatchTask_5", "imc-sim-formplugin", new Object[0]),
                        RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }
            //查询出匹配规则
            DynamicObject redConfig = BusinessDataServiceHelper.loadSingle(redPK, "bdm_match_redconfirm");
            DynamicObject blueConfig = BusinessDataServiceHelper.loadSingle(bluePK, "bdm_match_ori_inv_setting");
            String redReason = (String) request.get("redReason");

            //查询出需要自动匹配的单据
            List<String> matchBillListStr = (List<String>) request.get("matchBills");
            List<DynamicObject> matchBillList = Lists.newArrayListWithCapacity(0);
            for (String matchBillStr : matchBillListStr) {
                DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
                // Bills already in MATCH_SUCCESS are skipped; partially matched ones stay in the
                // list to be matched again.
                if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                    matchBillList.add(matchBill);
                }
            }

            // Reached when the input is empty or every bill was already fully matched, so there is
            // nothing left to do.
            if (matchBillList.size() == 0) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("匹配完成，无需再次匹配",
                        "AutoBillMatchTask_4", "imc-sim-formplugin", new Object[0]),
                        RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }

            //执行自动匹配
            this.autoMatchDataFormat(redConfig, blueConfig, redReason, matchBillList);
        }
    }

    private void autoMatchDataFormat(DynamicObject redConfig, DynamicObject blueConfig, String redReason, List<DynamicObject> matchBillList) {
        // num counts bills handled so far and drives the percentage; the first report for 4 bills
        // is 1 * 100 / 4 = 25.
        int num = 1;
        this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String.format(ResManager.loadKDString(
                "共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]),
                matchBillList.size(), num), null);
        List<DynamicObject> matchBillBlueList = Lists.newArrayListWithCapacity(0);
        List<DynamicObject> matchBillRedList = Lists.newArrayListWithCapacity(0);
        List<DynamicObject> matchBillSuccessList = Lists.newArrayListWithCapacity(0);
        //设置匹配规则
        for (DynamicObject matchBill : matchBillList) {
            // Every bill gets the red rule as its matchconfig. redreason is only filled when
            // blank, so a bill's own reason takes precedence over the request-wide one.
            matchBill.set("matchconfig", redConfig);
            if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                matchBill.set("redreason", redReason);
            }
        }
        //部分匹配成功且匹配目标为"0"的单据放入蓝票匹配，其余先走红字确认单匹配
        for (DynamicObject matchBill : matchBillList) {
            // A bill goes straight to blue matching only when it is partly matched and matchtarget
            // is "0". For example, a part-success bill with target "1" and an unmatched bill both
            // try red-confirmation first.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                    || !"0".equals(matchBill.getString("matchtarget"))) {
                matchBillRedList.add(matchBill);
            } else {
                matchBillBlueList.add(matchBill);
            }
        }
        //先走红字确认单匹配逻辑
        if (redConfig != null) {
            // After red matching the status is re-read. Success or partial success moves the bill
            // to the result list, and anything else falls through to blue matching.
            new RedConfirmMatchHelper().matchRedConfirm(matchBillRedList);
            //成功信息栈
            for (DynamicObject matchBill : matchBillRedList) {
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        || MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                    matchBillSuccessList.add(matchBill);
                } else {
                    matchBillBlueList.add(matchBill);
                }
            }

        } else {
            //除部分匹配成功且匹配目标为"1"的单据外，放入蓝票栈，由后续进行蓝票匹配
            for (DynamicObject matchBill : matchBillRedList) {
                // With no red rule, part-success bills with target "1" are neither blue-matched
                // nor returned in the result; all other red-list bills go to blue matching.
                if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        || !"1".equals(matchBill.getString("matchtarget"))) {
                    matchBillBlueList.add(matchBill);
                }
            }
        }
        if (matchBillSuccessList.size() != 0) {
            //进度显示
            num = matchBillSuccessList.size();
            this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String.format(ResManager.loadKDString(
                    "共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]),
                    matchBillList.size(), num), null);
        }

        //根据匹配条件执行蓝票匹配
        if (blueConfig != null) {
            MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
            MinusBillMatchConfig minusBillMatchConfig = buildMatchConfigByDynamicObject(blueConfig);
            //用于缓存已匹配信息
            Set<String> matchInvoiceItems = new HashSet<>(matchBillBlueList.size());
            Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillBlueList.size());
            for (DynamicObject matchBillDynamic : matchBillBlueList) {
                //进度显示
                this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String.format(ResManager.loadKDString(
                        "共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]),
                        matchBillList.size(), num), null);
                num++;
                MinusBillDTO minusBillDTO = minusBillMatchHelper.createMinusBillByMatchBill(minusBillMatchConfig, matchBillDynamic);
                minusBillDTO.setMergebillId(matchBillDynamic.getLong("id"));
                // The DTO's config is replaced with a freshly built copy from blueConfig, separate
                // from the one used to create it.
                minusBillDTO.setConfig(buildMatchConfigByDynamicObject(blueConfig));
                if (StringUtils.isEmpty(minusBillDTO.getRedreason())) {
                    minusBillDTO.setRedreason(matchBillDynamic.getString("redreason"));
                }
                // Items claimed by earlier bills are copied into this DTO before matching, and its
                // resulting items, old and new, are merged back into the shared set after
                // matching.
                minusBillDTO.getMatchInvoiceItems().addAll(matchInvoiceItems);
                minusBillDTO.setMatchInvoiceIds(oriInvoiceIdSet);
                //执行蓝票匹配
                minusBillMatchHelper.match(minusBillDTO);
                matchInvoiceItems.addAll(minusBillDTO.getMatchInvoiceItems());
                //更新匹配到的单据
                matchBillDynamic.set("matchtarget", "0");
                matchBillDynamic.set("matchtype", "1");
                minusBillMatchHelper.updateMatchBill(minusBillDTO, matchBillDynamic, oriInvoiceIdSet);

                matchBillSuccessList.add(matchBillDynamic);
            }
            //更新原发票占用状态
            if (!CollectionUtils.isEmpty(oriInvoiceIdSet)) {
                minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet,
                        "1", "sim_vatinvoice");
            }
        }
        //把所有的成功实体传回前端
        Map<String, Object> result = new HashMap<>(3);
        List<String> matchBillSuccessListStr = Lists.newArrayListWithCapacity(0);
        for (DynamicObject matchBill : matchBillSuccessList) {
            matchBillSuccessListStr.add(SerializationUtils.toJsonString(matchBill));
        }
        result.put("success", Boolean.TRUE);
        result.put("matchBillList", matchBillSuccessListStr);
        result.put("errMsg", ResManager.loadKDString("匹配完成", "AutoBillMatchTask_3", "imc-sim-formplugin", new Object[0]));
        this.feedbackCustomdata(result);
    }

    /**
     * 计算现在是多少进度
     */
    private int calculateProcess(int num, int size) {
        // Integer division truncates, so 1 of 3 gives 33. size is never 0 here because execute
        // returns before calling with an empty list.
        return num * 100 / size;
    }

    /**
     * Maps the blue-invoice rule object field by field onto a MinusBillMatchConfig. matchstandard
     * "2" turns amountStandard off, and any other value, null included, turns it on.
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject blueConfig) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(blueConfig.getLong("id"));
        config.setStart(blueConfig.getInt("starttime"));
        config.setEnd(blueConfig.getInt("endtime"));
        config.setTimeType(blueConfig.getString("timerange"));
        config.setUnitPriceAffectType(blueConfig.getString("deviationtype"));
        config.setUnitPriceAffect(blueConfig.getBigDecimal("deviation"));
        config.setBlueOrder(blueConfig.getString("redrule"));
        config.setMatchSkp(blueConfig.getBoolean("canredtaxcontrol"));
        config.setIgnorePrice(blueConfig.getBoolean("ignoreprice"));
        config.setDiscountMatchPrice(blueConfig.getBoolean("discountmatchprice"));
        config.setMatchMultiRow(blueConfig.getBoolean("matchmulti"));
        config.setQuantityLimit(blueConfig.getInt("quantitylimit"));
        config.setHeadField(blueConfig.getString("invoicematchkey"));
        config.setItemField(blueConfig.getString("itemmatchkey"));
        config.setAmountStandard(!"2".equals(blueConfig.getString("matchstandard")));
        return config;
    }

}
