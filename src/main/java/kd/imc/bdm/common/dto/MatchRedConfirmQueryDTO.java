/*
 * Carries prefetched red confirmation rows grouped under a Long key, plus a shared builder that
 * callers append a description of the query filter to.
 */
package kd.imc.bdm.common.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量匹配前预查的红字确认单（按匹配配置 id 分组）与查询条件的描述
 */
public class MatchRedConfirmQueryDTO {

    /**
     * Starts empty rather than null, so callers can put into it without a check; the setter can
     * replace it wholesale.
     */
    private Map<Long, List<DynamicObject>> prepareRedConfirmMap = new HashMap<>();
    private final StringBuilder filterDescription = new StringBuilder();

    public Map<Long, List<DynamicObject>> getPrepareRedConfirmMap() { return prepareRedConfirmMap; }
    public void setPrepareRedConfirmMap(Map<Long, List<DynamicObject>> prepareRedConfirmMap) { this.prepareRedConfirmMap = prepareRedConfirmMap; }
    public StringBuilder getFilterDescription() { return filterDescription; }
}
