/*
 * Carries per-batch check state: a cache switch fixed at construction and a mutable key-to-result
 * map that callers read and fill directly through getResults.
 */
package kd.imc.bdm.common.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量校验单据时的过程数据：cache 为真时缓存按键（如销方税号）算出的校验结果，供后续单据复用
 */
public class BillCheckProcessDto {

    private final boolean cache;
    private final Map<String, String> results = new HashMap<>();

    public BillCheckProcessDto(boolean cache) {
        this.cache = cache;
    }

    public boolean isCache() {
        return cache;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
