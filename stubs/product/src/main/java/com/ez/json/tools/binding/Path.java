// Stand-in for the product's JSON tools: reads a value from parsed JSON (maps and lists) by a dotted path.
package com.ez.json.tools.binding;

import java.util.List;
import java.util.Map;

public final class Path {
    private Path() {}

    /** Walks maps by key and lists by numeric index along "a.b.0.c"; null when a step is missing. */
    public static Object getObject(Object root, String dottedPath) {
        Object o = root;
        for (String seg : dottedPath.split("\\.")) {
            if (o instanceof Map) {
                o = ((Map<?, ?>) o).get(seg);
            } else if (o instanceof List && seg.matches("\\d+")) {
                List<?> l = (List<?>) o;
                int i = Integer.parseInt(seg);
                o = i < l.size() ? l.get(i) : null;
            } else {
                return null;
            }
            if (o == null) return null;
        }
        return o;
    }
}
