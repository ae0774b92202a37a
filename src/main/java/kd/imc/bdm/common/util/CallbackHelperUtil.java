/*
 * Judges upstream write-back conditions from the source system field.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 上游系统回写相关
 */
public class CallbackHelperUtil {

    /** 单据由上游业务系统下推（带来源系统） */
    public static boolean isSystemSourceFi(String systemSource) {
        // Any non-blank source counts, whatever its value.
        return StringUtils.isNotBlank(systemSource);
    }
}
