package titanium.cache.simplecache.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory, thread-safe cache from key to value.
 */
public class Cache {
    private final Map<String, Object> store = new ConcurrentHashMap<String, Object>();

    /** Returns null when the key is absent. */
    public Object get(String key) {
        return store.get(key);
    }

    public void put(String key, Object value) {
        store.put(key, value);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void clearCache() {
        store.clear();
    }
}
