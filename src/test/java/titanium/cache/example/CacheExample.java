/*
 * Runs the library in a Spring context and prints, after each call, what came back and how often
 * the target method body ran. Registering CacheBeanPostProcessor and a manager named
 * "cacheManager" lets the default @CacheConfig on UserService find its manager. The bean fetched
 * after refresh is the caching proxy, so its calls go through the cache.
 */
package titanium.cache.example;

import org.springframework.context.support.GenericApplicationContext;

import titanium.cache.annoation.Cache;
import titanium.cache.annoation.CacheConfig;
import titanium.cache.simplecache.cache.SimpleCacheManager;
import titanium.cache.simplecache.spring.CacheBeanPostProcessor;

/**
 * The library in a Spring context: read through, evict and clear on one @CacheConfig bean.
 */
public class CacheExample {

    @CacheConfig
    public static class UserService {
        /**
         * Grows only when a call reaches the target, so cache hits leave it unchanged.
         */
        private int calls = 0;

        @Cache(keyGenerator = "user_%s_%s")
        public String findUser(Integer id, String region) {
            calls++;
            return "user " + id + " in " + region + " (load " + calls + ")";
        }

        @Cache(keyGenerator = "user_%s_%s", op = 2)
        public void evictUser(Integer id, String region) {
        }

        @Cache(keyGenerator = "all", op = 3)
        public void clearAll() {
        }

        public int getCalls() {
            return calls;
        }
    }

    public static void main(String[] args) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(CacheBeanPostProcessor.class);
        context.registerBean("cacheManager", SimpleCacheManager.class);
        context.registerBean("userService", UserService.class);
        context.refresh();
        UserService users = context.getBean(UserService.class);

        // Expected trace: load 1, then the same cached string, then id 8 as load 2. After evicting
        // id 7 it reloads as load 3 while id 8 stays cached, and after clearAll id 8 reloads as
        // load 4.
        show("findUser(7, \"eu\")   ", users.findUser(7, "eu"), users);
        show("findUser(7, \"eu\")   ", users.findUser(7, "eu"), users);
        show("findUser(8, \"eu\")   ", users.findUser(8, "eu"), users);
        users.evictUser(7, "eu");
        show("evictUser(7, \"eu\")  ", "evicted", users);
        show("findUser(7, \"eu\")   ", users.findUser(7, "eu"), users);
        show("findUser(8, \"eu\")   ", users.findUser(8, "eu"), users);
        users.clearAll();
        show("clearAll()          ", "cleared", users);
        show("findUser(8, \"eu\")   ", users.findUser(8, "eu"), users);
        context.close();
    }

    private static void show(String call, Object returned, UserService users) {
        System.out.println(call + " -> " + returned + "; target reached " + users.getCalls() + " times");
    }
}
