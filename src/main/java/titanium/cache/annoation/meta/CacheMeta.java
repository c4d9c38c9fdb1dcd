/*
 * Snapshots a @Cache annotation's key pattern and operation code into a plain holder; neither
 * value is checked or normalised here.
 */
package titanium.cache.annoation.meta;

import titanium.cache.annoation.Cache;

public class CacheMeta {
    private String keyGenerator;
    private int op;

    public static CacheMeta createInstance(Cache cache) {
        CacheMeta meta = new CacheMeta();
        meta.keyGenerator = cache.keyGenerator();
        meta.op = cache.op();
        return meta;
    }

    public String getKeyGenerator() {
        return keyGenerator;
    }

    public int getOp() {
        return op;
    }
}
