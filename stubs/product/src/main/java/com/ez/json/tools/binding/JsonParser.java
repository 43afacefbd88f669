// Stand-in for the product's JSON tools: parses JSON (through javax.json) into plain Java values.
package com.ez.json.tools.binding;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

public final class JsonParser {
    private JsonParser() {}

    /** Object -> Map (LinkedHashMap), array -> List, string, Long or Double, Boolean, null; JsonException when invalid. */
    public static Object parseJson(Reader r) {
        try (JsonReader jr = Json.createReader(r)) {
            return toJava(jr.readValue());
        }
    }

    static Object toJava(JsonValue v) {
        switch (v.getValueType()) {
            case OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                ((JsonObject) v).forEach((k, x) -> map.put(k, toJava(x)));
                return map;
            case ARRAY:
                List<Object> list = new ArrayList<>();
                for (JsonValue x : (JsonArray) v) list.add(toJava(x));
                return list;
            case STRING:
                return ((JsonString) v).getString();
            case NUMBER:
                JsonNumber n = (JsonNumber) v;
                if (!n.isIntegral()) return n.doubleValue();
                try {
                    return n.longValueExact();
                } catch (ArithmeticException tooBig) {
                    return n.bigDecimalValue();
                }
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
