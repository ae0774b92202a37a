/*
 * Pairs the invoices produced by a split with the relation records linking bill lines to them.
 * Both are fixed at construction, but the lists are the ones passed in and stay mutable.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 拆分结果：发票与单据到发票的关系
 */
public class SplitResponseDTO {

    private final List<DynamicObject> invoices;
    private final List<BillRelationDTO> relations;

    public SplitResponseDTO(List<DynamicObject> invoices, List<BillRelationDTO> relations) {
        this.invoices = invoices;
        this.relations = relations;
    }

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
