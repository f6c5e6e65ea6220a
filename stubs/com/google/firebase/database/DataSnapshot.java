// Stand-in for Firebase Realtime Database: a copy of what was stored at one path.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return new DataSnapshot(node);
    }

    public <T> T getValue(Class<T> valueType) {
        // Only casts, so a stored map cannot become a bean class the way Firebase's mapping
        // allows.
        return valueType.cast(value);
    }
}
