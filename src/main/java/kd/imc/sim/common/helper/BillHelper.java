package kd.imc.sim.common.helper;

import kd.imc.bdm.common.constant.BillStatusEnum;

/**
 * 单据公共处理
 */
public class BillHelper {

    /**
     * 新建单据的单据状态：手工新增（来源 1）的单据为暂存 A，系统生成的单据（下载、接口、匹配单等）直接为已审核
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        return "1".equals(source) ? "A" : BillStatusEnum.AUDIT_SUCCESS.getCode();
    }
}
