/*
 * Holds the result of checking one red confirmation bill against a match bill. canUsed and
 * errorMsg give the verdict, and result carries the match when the bill can be used.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 红字确认单能否用于匹配单：两边按匹配关键字分组的行号、不可用原因与可用时的匹配结果
 */
public class CheckRedConfirmDTO {

    private boolean canUsed;
    private String errorMsg;
    /**
     * Both key maps start empty and have no setters, so callers fill them through the returned
     * map. Each key maps to a list of Long values.
     */
    private Map<String, List<Long>> matchBillsOnlyKeyMap = new HashMap<>();
    private Map<String, List<Long>> redConfirmOnlyKeyMap = new HashMap<>();
    private MatchRedConfirmBillDTO result;

    public boolean isCanUsed() { return canUsed; }
    public void setCanUsed(boolean canUsed) { this.canUsed = canUsed; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public Map<String, List<Long>> getMatchBillsOnlyKeyMap() { return matchBillsOnlyKeyMap; }
    public Map<String, List<Long>> getRedConfirmOnlyKeyMap() { return redConfirmOnlyKeyMap; }
    public MatchRedConfirmBillDTO getResult() { return result; }
    public void setResult(MatchRedConfirmBillDTO result) { this.result = result; }
}
