/* Stand-in for the platform's serialization utilities, on fastjson. A data object is written as the map
 * of its fields (entries as lists of such maps). */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String name : object.names()) {
                fields.put(name, plain(object.get(name)));
            }
            return fields;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
