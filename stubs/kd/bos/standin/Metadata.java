/* Part of the platform stand-in (not a platform API): reads src/main/resources/metadata/<id>.json, the
 * plainest metadata that works: "fields" (name to kind: text, decimal, integer, long, boolean, date, or
 * the id of a referenced base-data entity), "entries" (nested the same way), "controls" (key to control
 * class), "plugins", "listPlugins", "operations" (key to its operation plug-ins), "entryOperations" (a
 * form's delete-row operation key to its entry), "convert" and
 * "writeback" rules, and "entity" for a list form that shows another entity's rows. An entity with no file has an
 * empty type. */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Metadata {

    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "text", "decimal", "integer", "long", "boolean", "date"));
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static JSONObject file(String id) {
        return FILES.computeIfAbsent(id, Metadata::read);
    }

    public static boolean exists(String id) {
        return !file(id).isEmpty();
    }

    public static MainEntityType type(String id) {
        return TYPES.computeIfAbsent(id, key -> {
            MainEntityType type = new MainEntityType(key);
            fill(type, file(key), false);
            return type;
        });
    }

    private static void fill(DynamicObjectType type, JSONObject node, boolean entry) {
        type.addProperty(new DynamicProperty("id", "long", null));
        if (entry) {
            type.addProperty(new DynamicProperty("seq", "integer", null));
        }
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String kind = String.valueOf(field.getValue());
                type.addProperty(KINDS.contains(kind) ? new DynamicProperty(field.getKey(), kind, null)
                        : new DynamicProperty(field.getKey(), "basedata", kind));
            }
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> item : entries.entrySet()) {
                DynamicObjectType itemType = new DynamicObjectType(item.getKey());
                fill(itemType, (JSONObject) item.getValue(), true);
                type.addProperty(new EntryProp(item.getKey(), itemType));
            }
        }
    }

    private static JSONObject read(String id) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata " + id, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
