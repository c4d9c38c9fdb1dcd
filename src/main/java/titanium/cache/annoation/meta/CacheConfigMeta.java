/*
 * Copies a @CacheConfig's three values into a plain holder. A blank cache name is replaced by the
 * bean class's fully qualified name, so each such class gets its own cache.
 */
package titanium.cache.annoation.meta;

import titanium.cache.annoation.CacheConfig;

public class CacheConfigMeta {
    private String cacheManagerName;
    private String cacheName;
    private String cacheConfigName;

    public static CacheConfigMeta getInstance(CacheConfig cacheConfig, Class beanClass) {
        CacheConfigMeta meta = new CacheConfigMeta();
        meta.cacheManagerName = cacheConfig.cacheManagerName();
        // Whitespace-only counts as blank, but a non-blank name is kept untrimmed: " s " stays " s
        // ".
        meta.cacheName = cacheConfig.cacheName().trim().length() == 0 ? beanClass.getName() : cacheConfig.cacheName();
        meta.cacheConfigName = cacheConfig.cacheConfigName();
        return meta;
    }

    public String getCacheManagerName() {
        return cacheManagerName;
    }

    public String getCacheName() {
        return cacheName;
    }

    public String getCacheConfigName() {
        return cacheConfigName;
    }
}
