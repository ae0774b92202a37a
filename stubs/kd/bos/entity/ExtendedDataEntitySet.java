/* Stand-in for the platform's extended data entities of a conversion, listed by entity key (the target
 * entity's name for heads, an entry key for rows). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, Collections.emptyList()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return entities;
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> dataEntities) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(dataEntities);
    }
}
