// Stand-in for the product's JSON tools: tells whether a text is one well-formed JSON object or array.
package com.ez.json.tools.validator;

import java.io.StringReader;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;

public final class JsonValidator {
    private JsonValidator() {}

    public static boolean validate(String text) {
        if (text == null) return false;
        try (JsonParser parser = Json.createParser(new StringReader(text))) {
            if (!parser.hasNext()) return false;
            Event first = parser.next();
            if (first != Event.START_OBJECT && first != Event.START_ARRAY) return false;
            int depth = 1;
            while (depth > 0) {
                Event e = parser.next();
                if (e == Event.START_OBJECT || e == Event.START_ARRAY) depth++;
                else if (e == Event.END_OBJECT || e == Event.END_ARRAY) depth--;
            }
            return !parser.hasNext(); // nothing may follow the value
        } catch (JsonException | IllegalStateException | java.util.NoSuchElementException e) {
            return false;
        }
    }
}
