/*
 * Intercepts every call on a CGLIB subclass of a target bean and, for methods annotated with
 * @Cache, reads, evicts or clears entries in a cache obtained from a CacheManager. Construction
 * builds the proxy, creates the cache from the names in CacheConfigMeta, and turns each annotation
 * into a CacheOperation stored by method name. intercept looks the called method up in that map,
 * builds a key from its arguments through buildKey and argToStr, and calls the real target
 * reflectively. getObject hands out the proxy.
 */
package titanium.cache.simplecache.spring;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Embeddable;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.FactoryBean;

import titanium.cache.annoation.meta.CacheConfigMeta;
import titanium.cache.annoation.meta.CacheMeta;
import titanium.cache.simplecache.api.CacheManager;
import titanium.cache.simplecache.cache.Cache;

public class CacheProxyFactoryBean implements MethodInterceptor, FactoryBean {
    private static final Logger logger = Logger.getLogger(CacheProxyFactoryBean.class);
    private Object targetBean;
    private Object proxyBean;
    private Cache cache;
    /**
     * Keyed by method name only, so overloaded methods share one operation; filled during
     * construction and read by intercept and buildKey.
     */
    private Map<String, CacheOperation> cacheOperationMap = new HashMap<String, CacheProxyFactoryBean.CacheOperation>();
    private boolean isDebug = false;

    /**
     * keyExpress is a String.format pattern, or null to join the arguments with "_"; op takes the
     * codes listed in intercept.
     */
    static class CacheOperation {
        public String keyExpress;
        public int op;
    }

    public CacheProxyFactoryBean(Object targetBean, CacheConfigMeta cacheConfigMeta, CacheManager cacheManager) {
        this.targetBean = targetBean;
        buildProxyBean();
        buildCache(targetBean, cacheConfigMeta, cacheManager);
        Map<String, titanium.cache.annoation.Cache> cacheMap = new HashMap<String, titanium.cache.annoation.Cache>();
        // getDeclaredMethods covers only methods declared on the target's own class, not inherited
        // ones; among same-named annotated overloads, whichever is put last wins.
        for (Method m : targetBean.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(titanium.cache.annoation.Cache.class)) {
                titanium.cache.annoation.Cache cacheAnnotation = m.getAnnotation(titanium.cache.annoation.Cache.class);
                cacheMap.put(m.getName(), cacheAnnotation);
            }
        }
        buildCacheOperations(cacheMap);
    }

    public CacheProxyFactoryBean(Object targetBean, CacheConfigMeta cacheConfigMeta, CacheManager cacheManager,
            Map<String, titanium.cache.annoation.Cache> cacheMap) {
        this.targetBean = targetBean;
        buildProxyBean();
        buildCache(targetBean, cacheConfigMeta, cacheManager);
        buildCacheOperations(cacheMap);
    }

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {

        // The proxy routes all calls here, including ones such as toString. Unmapped methods go
        // straight to the target, and the target's own exception is rethrown unwrapped from
        // InvocationTargetException.
        CacheOperation cacheOperation = cacheOperationMap.get(method.getName());
        if (cacheOperation == null) {

            try {
                return method.invoke(targetBean, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        // The key is built before any branch on op, so a null argument raises an exception even
        // for evict and clear operations, before the target runs.
        String key = buildKey(method, args);
        if (isDebug) {
            logger.debug(String.format("intercept class=%s,method=%s", obj.getClass(), method.getName()));
        }
        // op 1: read through the cache, 2: evict the key, 3: clear the whole cache
        if (cacheOperation.op == 1) {
            Object value = cache.get(key);
            if (value != null) {
                return value;
            }
        }

        Object rtn;
        try {
            rtn = method.invoke(targetBean, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // Eviction and clearing happen only after the target returns normally; a thrown exception
        // skips them. A null result is not stored, so such calls reach the target every time.
        if (rtn != null && cacheOperation.op == 1) {
            cache.put(key, rtn);
        } else if (cacheOperation.op == 2) {
            cache.remove(key);
        } else if (cacheOperation.op == 3) {
            cache.clearCache();
        }
        return rtn;
    }

    public Object getObject() throws Exception {
        return proxyBean;
    }

    /**
     * The proxy is a subclass of this type, so it can stand in for the target.
     */
    public Class getObjectType() {
        return targetBean.getClass();
    }

    public boolean isSingleton() {
        return true;
    }

    /**
     * The cache name and config name both come from the class-level CacheConfigMeta, so all
     * methods of one bean share a single cache.
     */
    protected void buildCache(Object targetBean, CacheConfigMeta cacheConfigMeta, CacheManager cacheManager) {
        cache = cacheManager.createCache(cacheConfigMeta.getCacheName(),
                cacheConfigMeta.getCacheConfigName());
    }

    protected void buildCacheOperations(Map<String, titanium.cache.annoation.Cache> cacheMap) {

        for (Map.Entry<String, titanium.cache.annoation.Cache> entry : cacheMap.entrySet()) {

            CacheMeta cacheMeta = CacheMeta.createInstance(entry.getValue());
            String keyExpress = buildKeyExpress(cacheMeta);
            CacheOperation cacheOperation = new CacheOperation();
            cacheOperation.keyExpress = keyExpress;
            cacheOperation.op = cacheMeta.getOp();
            cacheOperationMap.put(entry.getKey(), cacheOperation);
        }

    }

    /**
     * Build cache key
     */
    protected String buildKey(Method method, Object[] args) {
        // This is only reached from intercept after a mapping was found, so cacheOperation is
        // non-null here. Per String.format, arguments beyond the pattern's %s count are ignored,
        // and too few arguments raise an exception.
        CacheOperation cacheOperation = cacheOperationMap.get(method.getName());

        // A String[] is passed as the varargs array, so each argument fills the next %s in order.
        // With "user_%s_%s" and arguments (7, "a"), the key is "user_7_a"; without a pattern,
        // every argument is joined with "_": "7_a", or "" for none.
        String[] strArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strArgs[i] = argToStr(args[i], i);
        }
        if (cacheOperation.keyExpress == null) {
            return String.join("_", strArgs);
        }
        return String.format(cacheOperation.keyExpress, strArgs);
    }

    protected String argToStr(Object arg, int argIndex) {
        if (arg == null) {
            throw new RuntimeException(String.format("Arg %s can not be null.", argIndex));
        }
        StringBuilder sb = new StringBuilder();
        if (arg.getClass().isAnnotationPresent(Embeddable.class)) {
            try {
                BeanInfo info = Introspector.getBeanInfo(arg.getClass());
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    if ("class".equals(pd.getName())) {
                        continue;
                    }
                    Method m = pd.getReadMethod();
                    if (m == null) {
                        continue;
                    }
                    Object value = m.invoke(arg);
                    if (value == null) {
                        // A null property value rejects the whole argument, as a null argument
                        // does.
                        throw new RuntimeException("Pk field can not be null.");
                    }
                    sb.append(String.valueOf(value)).append("_");
                }
            } catch (IntrospectionException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            // Drops the "_" appended after the last property value.
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append(arg);
        }
        return sb.toString();
    }

    protected String buildKeyExpress(CacheMeta cacheMeta) {
        String keyExpress;
        // A missing or blank generator leaves no pattern: buildKey joins all the arguments.
        if (cacheMeta.getKeyGenerator() == null || cacheMeta.getKeyGenerator().trim().length() == 0) {
            keyExpress = null;
        } else {
            keyExpress = cacheMeta.getKeyGenerator();
        }

        return keyExpress;

    }

    /**
     * Enhancer.create() with no arguments calls the target class's no-argument constructor, so
     * that class needs one and must not be final. The proxy gets its own fields, and every call
     * goes to intercept, which forwards to targetBean.
     */
    private void buildProxyBean() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(targetBean.getClass());
        enhancer.setCallback(this);
        proxyBean = enhancer.create();
    }

}
