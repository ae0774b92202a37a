/*
 * Request bean that carries the relations from original bills to the new match bill and the
 * original bills taking part in the match. Both lists start empty and setters can replace them, so
 * callers can add to the returned lists directly.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 保存新匹配单：原始单到匹配单的关联与参与匹配的原始单
 */
public class MatchBillRequest {

    private List<BillRelationDTO> relations = new ArrayList<>();
    private List<DynamicObject> noMatchOriginalBills = new ArrayList<>();

    public List<BillRelationDTO> getRelations() { return relations; }
    public void setRelations(List<BillRelationDTO> relations) { this.relations = relations; }
    public List<DynamicObject> getNoMatchOriginalBills() { return noMatchOriginalBills; }
    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) { this.noMatchOriginalBills = noMatchOriginalBills; }
}
