/*
 * Turns an entity's metadata into a comma-separated select list for loads and queries, optionally
 * descending into entry collections. Both public overloads end in collect, which walks the
 * property list recursively and appends to one shared list before it is joined.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段列表，用作查询字段
 */
public class PropertieUtil {

    /** 表头字段，逗号分隔 */
    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }

    /**
     * @param withEntries 是否包含分录字段（分录标识.字段）
     */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(entity), "", withEntries, fields);
        return String.join(",", fields);
    }

    /**
     * An entry property never adds its own name. With withEntries its item fields are added under
     * "entry." and nested entries stack their prefixes: header billno plus entry items holding
     * name gives "billno,items.name". Without withEntries every field under an entry is dropped.
     * Output order follows getProperties.
     */
    private static void collect(DynamicObjectType type, String prefix, boolean withEntries, List<String> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(prefix + property.getName());
            } else if (withEntries) {
                collect(((EntryProp) property).getDynamicCollectionItemPropertyType(), prefix + property.getName() + ".", true, fields);
            }
        }
    }
}
