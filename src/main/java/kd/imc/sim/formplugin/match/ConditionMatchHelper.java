/*
 * Decides whether an invoicing item applies to a bill. Each key of the JSON filter tag names a
 * bill field, and every value must equal that field's string value.
 */
package kd.imc.sim.formplugin.match;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 开票项的适用条件（filter_tag）：JSON 对象，字段名到取值，单据的每个字段都相等时适用；空条件总是适用
 */
public class ConditionMatchHelper {

    public static boolean verify(String filterTag, DynamicObject bill) {
        if (StringUtils.isBlank(filterTag)) {
            return true;
        }
        for (Map.Entry<String, Object> condition : JSONObject.parseObject(filterTag).entrySet()) {
            // Values are compared as strings, so a JSON number 1 matches a field whose string
            // value is "1". The first mismatch ends the check.
            if (!String.valueOf(condition.getValue()).equals(bill.getString(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
