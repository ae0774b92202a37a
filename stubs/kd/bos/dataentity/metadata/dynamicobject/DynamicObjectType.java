/* Stand-in for the platform's entity type: the declared properties of an entity or entry,
 * looked up without regard to case. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        property.setParent(this);
    }

    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
