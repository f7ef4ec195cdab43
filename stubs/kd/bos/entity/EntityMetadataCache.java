/*
 * Stand-in for the Cosmic platform (kd.bos): entity metadata, read from the module's resources entities/{name}.json:
 * {"table", "fields": {name: column}, "refs": {field: entity or "@typeField"}, "locale": {name: column of table_l},
 *  "entries": {name: {"table", "parent": column of the parent id, "fields", "refs", ...}}}. A multi-valued reference is
 * an entry whose rows hold the reference: {"table", "parent": "fid", "fields": {"id": "fpkid", "fbasedataid": ...}, "refs"}.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entities/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException("no metadata for entity " + entityName);
            }
            return build(entityName, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType build(String name, JSONObject json, String parentColumn) {
        DynamicObjectType type = new DynamicObjectType(name, json.getString("table"), parentColumn);
        JSONObject refs = json.containsKey("refs") ? json.getJSONObject("refs") : new JSONObject();
        for (Map.Entry<String, Object> field : json.getJSONObject("fields").entrySet()) {
            boolean ref = refs.containsKey(field.getKey());
            type.addProperty(field.getKey(), ref ? Kind.REF : Kind.FIELD, (String) field.getValue())
                    .setRefEntity(ref ? refs.getString(field.getKey()) : null);
        }
        if (json.containsKey("locale")) {
            for (Map.Entry<String, Object> field : json.getJSONObject("locale").entrySet()) {
                type.addProperty(field.getKey(), Kind.LOCALE, (String) field.getValue());
            }
        }
        if (json.containsKey("entries")) {
            for (Map.Entry<String, Object> entry : json.getJSONObject("entries").entrySet()) {
                JSONObject entryJson = (JSONObject) entry.getValue();
                type.addProperty(entry.getKey(), Kind.ENTRY, entryJson.getString("table"))
                        .setEntryType(build(entry.getKey(), entryJson, entryJson.getString("parent")));
            }
        }
        return type;
    }
}
