package titanium.cache.simplecache.cache;

import java.util.concurrent.ConcurrentHashMap;

import titanium.cache.simplecache.api.CacheManager;

/**
 * In-memory CacheManager: one Cache per cacheName, shared by every bean naming it. It has no
 * settings, so cacheConfigName selects nothing.
 */
public class SimpleCacheManager implements CacheManager {
    private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

    public Cache createCache(String cacheName, String cacheConfigName) {
        return caches.computeIfAbsent(cacheName, name -> new Cache());
    }
}
