/*
 * Answers whether an organization has buyer phone checking switched on, querying the message auth
 * setting on each call.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的消息认证设置（bdm_msg_auth_setting：org、checkphone）
 */
public class MsgAuthSettingCacheHelper {

    /** 组织是否开启了购方手机号校验 */
    public static boolean isCheckPhone(long orgId) {
        // This is an exists query: it is true only if a row for the org has checkphone true, and
        // an org without a setting row gives false.
        return QueryServiceHelper.exists("bdm_msg_auth_setting",
                new QFilter("org", "=", orgId).and("checkphone", "=", Boolean.TRUE).toArray());
    }
}
