/*
 * Converts platform data packages to and from Maps and beans, and copies them field by field.
 * dynamicObjectToMap walks names() recursively: entries become lists of row Maps, and base data
 * becomes a nested Map plus a "_id" key. json2DynamicObjectContainItems reverses this, skipping
 * tableName and those "_id" keys and reducing base data Maps to their id. dynamicObject2Bean and
 * bean2DynamicObject match fields by reflection through fields() and names(), and convert() turns
 * entries into lists and base data into keys. Every copy into an entry clears the target entry
 * first.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据包与 Map、JSON、Bean 之间的转换和复制。
 * Map 形式：字段名到值；基础资料为其字段的 Map，另有 "字段_id" 为主键；分录为行 Map 的列表；
 * 每层带 "tableName"（实体或分录标识）。读回时跳过 tableName 与 "字段_id"，基础资料取 Map 的 id，保留主键。
 */
public class DynamicObjectUtil {

    /**
     * Key added to every Map level by dynamicObjectToMap and skipped on the way back.
     */
    private static final String TABLE_NAME = "tableName";

    /** 主键值：数据包取主键，数字取值，文本解析，Map 取 id，空为 0 */
    public static long getDynamicObjectLongValue(Object value) {
        // Each branch unwraps one layer and recurses. For example, a data package whose key is the
        // text "12" yields 12L, and a Number's decimals are dropped by longValue.
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Map) {
            return getDynamicObjectLongValue(((Map<?, ?>) value).get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text that is not a whole number throws NumberFormatException. A Map without id resolves
        // to 0 through this blank check.
        return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        // A null obj gives false instead of throwing.
        return obj != null && obj.containsProperty(field);
    }

    /** 全部复制，含主键与分录 */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, true, true, true);
    }

    /** 含分录复制，copyId 决定是否带主键（含分录行主键） */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyId) {
        copyDynamicObject(source, target, copyId, true, true);
    }

    /** 只复制表头字段（含主键） */
    public static void copyDynamicObjectWithOutItems(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, true, false, false);
    }

    /**
     * 按字段名复制
     *
     * @param copyId         是否复制主键（表头与分录行）
     * @param copyEntries    是否复制分录（目标同名分录先清空）
     * @param copySubEntries 是否复制分录行下的子分录
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyId,
                                         boolean copyEntries, boolean copySubEntries) {
        for (String name : source.names()) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (copyEntries) {
                    // The target entry is emptied before rows are appended, so its existing rows
                    // are replaced, not merged.
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        // One level down, copySubEntries takes the place of copyEntries. Passing
                        // false therefore skips entries inside rows while still copying the row
                        // fields.
                        copyDynamicObject(row, rows.addNew(), copyId, copySubEntries, copySubEntries);
                    }
                }
            } else if (copyId || !"id".equalsIgnoreCase(name)) {
                target.set(name, value);
            }
        }
    }

    /**
     * 把数据包（同一实体或分录的行）的字段值写到界面：isEntry 时写到该分录第 row 行，否则写表头
     */
    public static void copyDynamicObject2View(DynamicObject source, AbstractFormPlugin plugin, boolean isEntry, int row) {
        IDataModel model = plugin.getModel();
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Entry properties, the key and the row sequence are left to the view; everything else
            // goes through setValue. When isEntry is true, row must be an existing row of that
            // entry.
            if (property instanceof EntryProp || "id".equals(name) || "seq".equals(name)) {
                continue;
            }
            if (isEntry) {
                model.setValue(name, source.get(name), row);
            } else {
                model.setValue(name, source.get(name));
            }
        }
    }

    /** 含分录转 Map */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return dynamicObjectToMap(obj, true);
    }

    /**
     * @param containEntries 是否包含分录
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj, boolean containEntries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : obj.names()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (containEntries) {
                    // Rows keep their own entries too, since true is passed down.
                    map.put(name, dynamicObjects2ListMap((DynamicObjectCollection) value, true));
                }
            } else if (value instanceof DynamicObject) {
                // Base data becomes a nested Map without entries, plus a sibling key holding its
                // primary key. For example, field org gives "org" and "org_id".
                map.put(name, dynamicObjectToMap((DynamicObject) value, false));
                map.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else {
                map.put(name, value);
            }
        }
        // Added after the fields; it names the entity or entry type of this level.
        map.put(TABLE_NAME, obj.getDynamicObjectType().getName());
        return map;
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(List<DynamicObject> objs, boolean containEntries) {
        List<Map<String, Object>> list = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            list.add(dynamicObjectToMap(obj, containEntries));
        }
        return list;
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs, boolean containEntries) {
        return dynamicObjects2ListMap(Arrays.asList(objs), containEntries);
    }

    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> objs) {
        return dynamicObjects2ListMap(objs, true);
    }

    /** 含分录从 Map 写回数据包 */
    public static void map2DynamicObject(Map<String, ?> map, DynamicObject obj) {
        json2DynamicObjectContainItems(map, obj, true);
    }

    /**
     * 从 Map（或 JSON）写回数据包，空 Map 不处理
     *
     * @param containItems 是否写分录（目标同名分录先清空）
     */
    @SuppressWarnings("unchecked")
    public static void json2DynamicObjectContainItems(Map<String, ?> json, DynamicObject obj, boolean containItems) {
        // A null map returns at once; an empty map simply loops zero times.
        if (json == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // && binds before ||, so a name_id key is skipped only when name itself is also
            // present. A real field ending in _id that has no such partner is still written.
            if (TABLE_NAME.equals(key) || key.endsWith("_id") && json.containsKey(key.substring(0, key.length() - 3))) {
                continue;
            }
            // A list counts as rows if it is empty or its first element is a Map, so an empty list
            // clears the target entry.
            if (isRows(value)) {
                if (containItems) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                    rows.clear();
                    for (Object row : (List<?>) value) {
                        json2DynamicObjectContainItems((Map<String, ?>) row, rows.addNew(), true);
                    }
                }
            } else {
                // A Map value stands for base data and is reduced to its id, matching the nested
                // Maps made by dynamicObjectToMap. Other values, null included, are set as they
                // are.
                obj.set(key, value instanceof Map ? ((Map<?, ?>) value).get("id") : value);
            }
        }
    }

    /** 分录行列表：空列表或由 Map 组成的列表 */
    private static boolean isRows(Object value) {
        return value instanceof List && (((List<?>) value).isEmpty() || ((List<?>) value).get(0) instanceof Map);
    }

    /** Bean 字段（名称取 JSONField.name，否则字段名）写到数据包的同名字段，空值跳过 */
    public static void bean2DynamicObject(Object bean, DynamicObject obj) {
        try {
            for (Field field : fields(bean.getClass())) {
                Object value = field.get(bean);
                if (value != null) {
                    // The target name is the first from names(): the JSONField name, else the
                    // first alternate name, else the Java field name.
                    obj.set(names(field).get(0), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /**
     * 数据包转 Bean：按字段名（含 JSONField 的 name 与 alternateNames，不区分大小写）取值；
     * 基础资料给数据包类型的字段原样赋值，否则取主键；分录转为元素类型的列表
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject obj) {
        try {
            // The bean class needs a no-argument constructor. Reflection failures are rethrown as
            // KDException.
            T bean = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                for (String name : names(field)) {
                    // Names are tried in names() order and the first non-null value wins, so a
                    // missing property or a null value falls through to the next alias.
                    Object value = obj.containsProperty(name) ? obj.get(name) : null;
                    if (value != null) {
                        field.set(bean, convert(value, field));
                        break;
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    private static Object convert(Object value, Field field) {
        // An entry on a List field becomes a list. The generic element type decides whether rows
        // stay data packages or become beans recursively, so the field must declare its element
        // type.
        if (value instanceof DynamicObjectCollection && List.class.isAssignableFrom(field.getType())) {
            Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(element == DynamicObject.class ? row : dynamicObject2Bean((Class<?>) element, row));
            }
            return list;
        }
        // A value already of the field's type passes through, such as a data package going into a
        // DynamicObject field.
        if (field.getType().isInstance(value)) {
            return value;
        }
        // Otherwise base data is reduced to its key and fastjson's TypeUtils casts it. For
        // example, base data with key 5 going into a String field gives "5".
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return TypeUtils.cast(plain, field.getGenericType(), ParserConfig.getGlobalInstance());
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up to but not including Object, taking subclass fields first. A name declared in
        // both a subclass and its parent appears twice, and both fields are filled.
        for (Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static and synthetic fields are excluded, and setAccessible lets private fields
                // be read and written.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static List<String> names(Field field) {
        List<String> names = new ArrayList<>();
        JSONField json = field.getAnnotation(JSONField.class);
        // The order is the JSONField name, then its alternate names, then the Java name; a blank
        // JSONField name is ignored.
        if (json != null && StringUtils.isNotBlank(json.name())) {
            names.add(json.name());
        }
        if (json != null) {
            names.addAll(Arrays.asList(json.alternateNames()));
        }
        names.add(field.getName());
        return names;
    }
}
