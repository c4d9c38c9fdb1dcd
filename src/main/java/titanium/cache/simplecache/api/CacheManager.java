/*
 * Hands out the Cache for a cache name and configuration name.
 */
package titanium.cache.simplecache.api;

import titanium.cache.simplecache.cache.Cache;

public interface CacheManager {
    Cache createCache(String cacheName, String cacheConfigName);
}
