/*
 * Reads system parameters from imc_config by type and key, either singly or as a whole type,
 * querying on every call.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 系统参数（imc_config：configtype、configkey、configvalue）
 */
public class ImcConfigUtil {

    private static final String ENTITY = "imc_config";

    /** 参数值，没有配置时为 null */
    public static String getValue(String type, String key) {
        // Only configvalue is read, and a missing row gives null.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "configvalue",
                new QFilter("configtype", "=", type).and("configkey", "=", key).toArray());
        return row == null ? null : row.getString("configvalue");
    }

    public static String getValue(CacheKeyEnum key) {
        // CacheKeyEnum supplies the type and key pair.
        return getValue(key.getConfigType(), key.getConfigKey());
    }

    /** 某类型下的全部参数：键到值 */
    public static Map<String, String> getValue(String type) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "configkey,configvalue",
                new QFilter("configtype", "=", type).toArray())) {
            // Rows are kept in query order, and a repeated key keeps its last value. An unknown
            // type gives an empty map.
            values.put(row.getString("configkey"), row.getString("configvalue"));
        }
        return values;
    }
}
