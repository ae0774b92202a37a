/*
 * Handles only the no-split rule code. It reuses the limit split with no limit, so every remaining
 * row lands in a single invoice.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

/**
 * 不拆分：整张单据开一张发票
 */
public class NoSplitServiceImpl extends SplitByRuleServiceImpl {

    @Override
    public boolean support(SplitRequestDTO splitRequest) {
        return "imc_no_split".equals(splitRequest.getRuleCode());
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO splitRequest) {
        return splitByLimit(splitRequest, null);
    }
}
