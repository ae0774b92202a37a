package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;

/**
 * 红字信息表（sim_red_info）
 */
public class RedInfoHelper {

    /** 申请流水号：设备编号 + 申请时间（yyMMddHHmmss）+ 4 位随机串 */
    public static String generateRedInfoSerialNo(String jqbh) {
        return jqbh + DateUtils.format(new Date(), "yyMMddHHmmss") + RandomString.getRandom(4);
    }

    /** 税号所属的组织（其企业信息的税号为 taxNo），没有时为 0 */
    public static Long getTaxOrgId(String taxNo) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray());
        return org == null ? 0L : org.getLong("id");
    }
}
