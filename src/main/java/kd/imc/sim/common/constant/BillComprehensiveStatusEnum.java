package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 原始单综合状态
 */
public class BillComprehensiveStatusEnum {

    /** 负数单据停留在匹配（第二页）的状态：部分匹配蓝票、已匹配蓝票、匹配失败 */
    public static final List<String> SECOND_NEGATIVE_PAGE_STATUS = Collections.unmodifiableList(Arrays.asList("32", "33", "34"));
}
