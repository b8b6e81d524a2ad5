/*
 * Converts between JSON text, Gson trees, org.json objects and Java objects through one shared
 * Gson instance. Plain types use Gson's own mapping, while classes extending BaseEntity are filled
 * member by member through setValue with string values, from a Gson array or an org.json object.
 */
package net.fentalio.framework.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils
{
    private static final Gson sGson = new Gson();

    public static String toJson(Object value)
    {
        return sGson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz)
    {
        return sGson.fromJson(json, clazz);
    }

    /**
     * The JSON read into an object of defaultValue's class; defaultValue when the JSON is empty.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, T defaultValue)
    {
        // defaultValue must be non-null, as its runtime class picks the type, so generic
        // parameters are lost; unlike the Type overload, unreadable JSON throws here.
        T lValue = (T) sGson.fromJson(json, defaultValue.getClass());
        return lValue == null ? defaultValue : lValue;
    }

    /**
     * The JSON read as type; defaultValue when the JSON is empty or unreadable.
     */
    public static <T> T fromJson(String json, Type type, T defaultValue)
    {
        try {
            T lValue = sGson.fromJson(json, type);
            return lValue == null ? defaultValue : lValue;
        } catch (JsonParseException e) {
            return defaultValue;
        }
    }

    /**
     * A JSON array of objects read as a list; an entity gets each member as a column value.
     * Empty text or "null" gives an empty list.
     */
    public static <T> List<T> fromJSONArray(String json, Class<T> clazz) throws Exception
    {
        List<T> lList = new ArrayList<>();
        // Blank text or the literal null returns early instead of reaching the parser.
        if (json == null || json.trim().isEmpty() || "null".equals(json.trim())) {
            return lList;
        }
        // Throws when the text is not an array, or, for an entity class, when an element is not an
        // object.
        for (JsonElement lElement : JsonParser.parseString(json).getAsJsonArray()) {
            if (!BaseEntity.class.isAssignableFrom(clazz)) {
                lList.add(sGson.fromJson(lElement, clazz));
                continue;
            }
            // The entity class needs an accessible no-argument constructor.
            T lEntity = clazz.newInstance();
            for (Map.Entry<String, JsonElement> lMember : lElement.getAsJsonObject().entrySet()) {
                // Primitives become their string form, so 5 gives "5" and true gives "true", while
                // nested objects and arrays are kept as their JSON text.
                JsonElement lValue = lMember.getValue();
                ((BaseEntity) lEntity).setValue(lMember.getKey(), lValue.isJsonNull() ? null
                        : lValue.isJsonPrimitive() ? lValue.getAsString() : lValue.toString());
            }
            lList.add(lEntity);
        }
        return lList;
    }

    public static <T> T fromJson(String json, Type type)
    {
        return sGson.fromJson(json, type);
    }

    /**
     * The value as a Gson element; org.json objects and arrays keep their content.
     */
    public static JsonElement convertObject2JsonElement(Object value)
    {
        if (value == null || value == JSONObject.NULL) {
            return JsonNull.INSTANCE;
        }
        // These are reparsed from their text so the result holds their keys and values rather than
        // what Gson would make of the classes' inner fields.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return JsonParser.parseString(value.toString());
        }
        return sGson.toJsonTree(value);
    }

    public static JsonObject convertJSONObject2JsonObject(JSONObject value)
    {
        return value == null ? null : JsonParser.parseString(value.toString()).getAsJsonObject();
    }

    /**
     * An entity holding each of the object's keys as a column; JSON null stays null.
     */
    public static <T extends BaseEntity> T fromJSONObject(JSONObject value, Class<T> clazz) throws Exception
    {
        T lEntity = clazz.newInstance();
        // isNull covers JSONObject.NULL, so such keys become null; other values, nested objects
        // included, are stored through toString.
        for (Iterator<String> lKeys = value.keys(); lKeys.hasNext(); ) {
            String lKey = lKeys.next();
            lEntity.setValue(lKey, value.isNull(lKey) ? null : value.get(lKey).toString());
        }
        return lEntity;
    }
}
