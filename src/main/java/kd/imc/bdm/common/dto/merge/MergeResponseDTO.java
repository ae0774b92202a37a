/*
 * Holds the three merge outputs in mutable collections that start empty, so callers may add to
 * them in place or replace them wholesale through the setters.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 合并结果：合并后的单据、原单到合并单的关系、原单号到合并单号
 */
public class MergeResponseDTO {

    private List<DynamicObject> bills = new ArrayList<>();
    private List<BillRelationDTO> relations = new ArrayList<>();
    /**
     * Keyed by original bill number; putting a second value for the same number replaces the
     * first.
     */
    private Map<String, String> billNoMap = new HashMap<>();

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
