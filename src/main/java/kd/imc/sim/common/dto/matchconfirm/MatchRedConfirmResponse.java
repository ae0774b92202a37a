/*
 * Holds the result of one match run. matchSuccess and errorMsg report the outcome, relations holds
 * the bill relations, and matchBills and dto carry the match bills with their results filled in.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 匹配红字确认单的结果：是否成功、错误信息、关联关系、填好匹配结果的匹配单（单张匹配时为 dto）
 */
public class MatchRedConfirmResponse {

    /**
     * Defaults to false, so a response that is never updated reads as a failure.
     */
    private boolean matchSuccess;
    private String errorMsg;
    private List<BillRelationDTO> relations;
    private List<DynamicObject> matchBills;
    private MatchRedConfirmBillDTO dto;

    public boolean isMatchSuccess() { return matchSuccess; }
    public void setMatchSuccess(boolean matchSuccess) { this.matchSuccess = matchSuccess; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public List<BillRelationDTO> getRelations() { return relations; }
    public void setRelations(List<BillRelationDTO> relations) { this.relations = relations; }
    public void setMatchBills(List<DynamicObject> matchBills) { this.matchBills = matchBills; }
    public void setDto(MatchRedConfirmBillDTO dto) { this.dto = dto; }
}
