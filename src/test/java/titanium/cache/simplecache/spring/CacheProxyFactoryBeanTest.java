/*
 * Exercises the caching proxy end to end in a Spring context: read-through, eviction, clearing,
 * key building, null checks, exception passing, cache sharing and a missing manager. Each test
 * gets a fresh context from start and has it closed in stop, so caches and counters begin empty.
 * Store's counter shows whether a call reached the target or was answered from the cache.
 */
package titanium.cache.simplecache.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Embeddable;

import net.sf.cglib.proxy.Enhancer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericApplicationContext;

import titanium.cache.annoation.Cache;
import titanium.cache.annoation.CacheConfig;
import titanium.cache.annoation.meta.CacheConfigMeta;
import titanium.cache.simplecache.cache.SimpleCacheManager;

public class CacheProxyFactoryBeanTest {

    @CacheConfig
    public static class Store {
        /**
         * Package-private, which lets proxiesExactlyTheMappedMethods read the target's count
         * directly, past the proxy.
         */
        int calls = 0;

        @Cache(keyGenerator = "user_%s_%s")
        public String read(Integer id, String name) {
            calls++;
            return name + id;
        }

        @Cache(keyGenerator = "user_%s_%s", op = 2)
        public void evict(Integer id, String name) {
        }

        @Cache(keyGenerator = "all", op = 3)
        public void clear() {
        }

        /**
         * Always returns null, to show that a null result is not stored.
         */
        @Cache(keyGenerator = "none_%s")
        public String none(Integer id) {
            calls++;
            return null;
        }

        /**
         * The tests expect the Pk argument's fields, id then type, to fill the single %s.
         */
        @Cache(keyGenerator = "pk_%s")
        public String byPk(Pk pk) {
            return "pk";
        }

        /**
         * With a blank keyGenerator the arguments joined with "_" form the key, e.g. (7, "a")
         * gives "7_a".
         */
        @Cache
        public String plain(Integer id, String name) {
            calls++;
            return name + id;
        }

        @Cache
        public String noArgs() {
            calls++;
            return "n";
        }

        @Cache(keyGenerator = "fail")
        public String fail() throws IOException {
            throw new IOException("cached");
        }

        /**
         * Not annotated, so it checks that plain methods also pass checked exceptions through
         * unchanged.
         */
        public void failUncached() throws IOException {
            throw new IOException("uncached");
        }

        /**
         * Not annotated: every call runs and bumps the counter, showing unannotated methods are
         * not cached.
         */
        public int touch(Integer id) {
            return ++calls;
        }

        public int getCalls() {
            return calls;
        }
    }

    @Embeddable
    public static class Pk {
        private Integer id;
        private String type;

        public Pk(Integer id, String type) {
            this.id = id;
            this.type = type;
        }

        public Integer getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * SharedA and SharedB name the same manager, cache and key pattern, so whichever fills a key
     * first answers for both.
     */
    @CacheConfig(cacheManagerName = "otherManager", cacheName = "shared")
    public static class SharedA {
        @Cache(keyGenerator = "k%s")
        public String get(Integer id) {
            return "A" + id;
        }
    }

    @CacheConfig(cacheManagerName = "otherManager", cacheName = "shared")
    public static class SharedB {
        @Cache(keyGenerator = "k%s")
        public String get(Integer id) {
            return "B" + id;
        }
    }

    private GenericApplicationContext context;
    private Store store;

    private static GenericApplicationContext context(String... managerNames) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(CacheBeanPostProcessor.class);
        for (String name : managerNames) {
            context.registerBean(name, SimpleCacheManager.class);
        }
        context.registerBean("store", Store.class);
        context.registerBean("sharedA", SharedA.class);
        context.registerBean("sharedB", SharedB.class);
        context.refresh();
        return context;
    }

    @Before
    public void start() {
        context = context("cacheManager", "otherManager");
        store = context.getBean(Store.class);
    }

    @After
    public void stop() {
        context.close();
    }

    @Test
    public void swapsCacheConfigBeansForTheirProxy() {
        // The bean under "store" is a CGLIB subclass, while "&store" returns the factory bean that
        // produced it; the manager keeps its own class.
        assertTrue(Enhancer.isEnhanced(store.getClass()));
        assertSame(store, context.getBean("store"));
        assertTrue(context.getBean("&store") instanceof CacheProxyFactoryBean);
        assertSame(SimpleCacheManager.class, context.getBean("cacheManager").getClass());
        assertEquals(1, store.touch(1));
        assertEquals(2, store.touch(1));
    }

    @Test
    public void readsThroughAndStoresNoNull() {
        assertEquals("a7", store.read(7, "a"));
        assertEquals("a7", store.read(7, "a"));
        assertEquals(1, store.getCalls());
        store.read(8, "a");
        assertEquals(2, store.getCalls());
        // none returns null each time and both calls reach it (2 to 4), so null results are not
        // stored.
        assertNull(store.none(1));
        assertNull(store.none(1));
        assertEquals(4, store.getCalls());
    }

    @Test
    public void evictsOnlyTheKey() {
        store.read(7, "a");
        store.read(8, "a");
        // Only user_7_a goes: 7 reloads (3 calls) while 8 is still served from the cache.
        store.evict(7, "a");
        store.read(7, "a");
        store.read(8, "a");
        assertEquals(3, store.getCalls());
    }

    @Test
    public void clearsEveryKey() {
        store.read(7, "a");
        store.read(8, "a");
        // Both keys go, so both reads run again: 2 + 2 = 4 calls.
        store.clear();
        store.read(7, "a");
        store.read(8, "a");
        assertEquals(4, store.getCalls());
    }

    @Test
    public void buildsKeysInTheCacheNamedAfterTheClass() {
        SimpleCacheManager manager = context.getBean("cacheManager", SimpleCacheManager.class);
        store.read(7, "a");
        store.byPk(new Pk(3, "x"));
        // createCache returns the existing Cache for that name, so it can inspect stored entries;
        // Store's cache is named after its class because cacheName is blank.
        assertEquals("a7", manager.createCache(Store.class.getName(), "").get("user_7_a"));
        assertEquals("pk", manager.createCache(Store.class.getName(), "").get("pk_3_x"));
        assertEquals("n", store.noArgs());
        assertEquals("n", store.noArgs());
        assertEquals("a7", store.plain(7, "a"));
        assertEquals("b7", store.plain(7, "b"));
        assertEquals("a7", manager.createCache(Store.class.getName(), "").get("7_a"));
        // Count: read 1, noArgs 1 (its second call cached), plain 2 for two distinct keys; byPk
        // does not count.
        assertEquals(4, store.getCalls());
    }

    @Test
    public void rejectsNullKeyParts() {
        try {
            store.read(7, null);
            fail();
        } catch (RuntimeException e) {
            // Argument indexes are zero-based: index 1 is name.
            assertEquals("Arg 1 can not be null.", e.getMessage());
        }
        try {
            store.byPk(new Pk(3, null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Pk field can not be null.", e.getMessage());
        }
    }

    @Test
    public void throwsTheTargetsOwnException() {
        // The checked IOException arrives as thrown, neither wrapped nor swallowed, whether the
        // method is cached or not.
        try {
            store.fail();
            fail();
        } catch (IOException e) {
            assertEquals("cached", e.getMessage());
        }
        try {
            store.failUncached();
            fail();
        } catch (IOException e) {
            assertEquals("uncached", e.getMessage());
        }
    }

    @Test
    public void sharesTheCacheOfTheNamedManager() {
        // SharedA runs first and stores "A1" under k1; SharedB's call finds it and returns "A1"
        // instead of "B1".
        assertEquals("A1", context.getBean(SharedA.class).get(1));
        assertEquals("A1", context.getBean(SharedB.class).get(1));
        assertEquals("A1", context.getBean("otherManager", SimpleCacheManager.class).createCache("shared", "").get("k1"));
    }

    @Test(expected = BeanCreationException.class)
    public void failsWithoutTheNamedManager() {
        // Only otherManager exists, but Store's default @CacheConfig names "cacheManager", so
        // refresh fails.
        context("otherManager");
    }

    @Test
    public void proxiesExactlyTheMappedMethods() throws Exception {
        Store target = new Store();
        Map<String, Cache> cacheMap = new HashMap<String, Cache>();
        // The map, keyed by method name, decides what is cached: touch gets none's annotation (key
        // none_%s), while read, though annotated, is left out.
        cacheMap.put("touch", Store.class.getMethod("none", Integer.class).getAnnotation(Cache.class));
        CacheConfigMeta meta = CacheConfigMeta.getInstance(Store.class.getAnnotation(CacheConfig.class), Store.class);
        Store proxy = (Store) new CacheProxyFactoryBean(target, meta, new SimpleCacheManager(), cacheMap).getObject();
        // The second touch(5) returns the cached 1 instead of running.
        assertEquals(1, proxy.touch(5));
        assertEquals(1, proxy.touch(5));
        proxy.read(7, "a");
        proxy.read(7, "a");
        // One touch plus two uncached reads make 3.
        assertEquals(3, target.calls);
    }
}
