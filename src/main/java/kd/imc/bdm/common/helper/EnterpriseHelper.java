/*
 * Answers yes-or-no switches on an enterprise found by tax number, using an exists query.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业信息（bdm_enterprise_baseinfo，number 为税号）
 */
public class EnterpriseHelper {

    public static final String ENTITY = "bdm_enterprise_baseinfo";

    /** 企业是否走乐企开票渠道 */
    public static boolean isLqptChannel(String taxNo) {
        return hasFlag(taxNo, "lqptchannel");
    }

    /** 税号对应的企业是否打开了某个开关字段 */
    static boolean hasFlag(Object taxNo, String flagField) {
        // True only when a row with this number has the flag set; no such row, or the flag unset,
        // gives false.
        return QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", taxNo).and(flagField, "=", Boolean.TRUE).toArray());
    }
}
