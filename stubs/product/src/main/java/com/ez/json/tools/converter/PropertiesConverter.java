// Stand-in for the product's JSON tools: flattens a JSON object into Properties with dotted keys.
package com.ez.json.tools.converter;

import java.util.Map;
import java.util.Properties;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public final class PropertiesConverter {
    private PropertiesConverter() {}

    /** {"a":{"b":1},"l":[true]} -> a.b=1, l.0=true; strings unquoted; JSON null skipped. */
    public static void writeToProperties(JsonValue json, Properties p) {
        if (json == null || json.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException("A JSON object is expected, not " + (json == null ? null : json.getValueType()));
        }
        write(null, json, p);
    }

    private static void write(String key, JsonValue v, Properties p) {
        switch (v.getValueType()) {
            case OBJECT:
                for (Map.Entry<String, JsonValue> e : ((JsonObject) v).entrySet()) write(join(key, e.getKey()), e.getValue(), p);
                break;
            case ARRAY:
                JsonArray a = (JsonArray) v;
                for (int i = 0; i < a.size(); i++) write(join(key, String.valueOf(i)), a.get(i), p);
                break;
            case STRING:
                p.setProperty(key, ((JsonString) v).getString());
                break;
            case NULL:
                break;
            default: // number, true, false
                p.setProperty(key, v.toString());
        }
    }

    private static String join(String prefix, String k) { return prefix == null ? k : prefix + "." + k; }
}
