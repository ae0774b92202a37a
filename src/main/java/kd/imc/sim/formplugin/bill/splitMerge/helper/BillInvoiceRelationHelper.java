/*
 * Chains two layers of relations into one. Original-row-to-merge-row relations are grouped by
 * merge row, and each merge-row-to-invoice relation is divided across those source rows in
 * proportion to their amounts. The result links original rows directly to invoice rows and carries
 * the invoice side's ids, unit price, table, relation type and organization.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 单据关联关系
 */
public class BillInvoiceRelationHelper {

    /**
     * 原单到合并单、合并单到发票的关系连成原单到发票：合并单行来自多条原单行时，
     * 发票行的金额、税额、数量按原单行金额占比分摊，余数给最后一条
     */
    public static List<BillRelationDTO> mergeRelation(List<BillRelationDTO> billToMerge, List<BillRelationDTO> mergeToInvoice) {
        Map<Long, List<BillRelationDTO>> sourcesByMergeRow = billToMerge.stream()
                .collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        List<BillRelationDTO> relations = new ArrayList<>(mergeToInvoice.size());
        for (BillRelationDTO split : mergeToInvoice) {
            // A merge row with no source relations yields no relation at all for that split.
            List<BillRelationDTO> sources = sourcesByMergeRow.getOrDefault(split.getsDetailId(), Collections.emptyList());
            BigDecimal whole = sources.stream().map(BillRelationDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal[] given = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            for (int i = 0; i < sources.size(); i++) {
                BillRelationDTO source = sources.get(i);
                BigDecimal[] values = {split.getAmount(), split.getTax(), split.getNum()};
                for (int k = 0; k < 3; k++) {
                    if (i < sources.size() - 1) {
                        // Example: source amounts 100 and 300 (whole 400) with a split of amount
                        // 200, tax 26, num 4 give the first source 50.00, 6.50 and 1. The last
                        // source gets the remainder, 150, 19.50 and 3, so the parts add back to
                        // the split. Amount and tax keep 2 decimals, num keeps 8. A zero whole
                        // gives zero to every source but the last.
                        values[k] = whole.signum() == 0 ? BigDecimal.ZERO
                                : values[k].multiply(source.getAmount()).divide(whole, k == 2 ? 8 : 2, RoundingMode.HALF_UP);
                    } else {
                        values[k] = values[k].subtract(given[k]);
                    }
                    given[k] = given[k].add(values[k]);
                }
                relations.add(new BillRelationDTO(source.getsBillId(), source.getsBillNo(), source.getsDetailId(),
                        split.gettBillId(), split.gettBillNo(), split.gettDetailId(), values[0], values[1], values[2],
                        split.getUnitPrice(), split.gettTable(), split.getRelationType(), split.getOrgId()));
            }
        }
        return relations;
    }
}
