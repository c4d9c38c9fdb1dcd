/*
 * Wraps each bean whose class carries @CacheConfig in a CacheProxyFactoryBean once Spring has
 * initialized it, and leaves all other beans as they are. The application context set through
 * setApplicationContext has two uses. It looks up the named CacheManager, so it must be set before
 * beans are post-processed. It is also compared with refresh events, so that only this context's
 * own refresh sets the started flag.
 */
package titanium.cache.simplecache.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.PriorityOrdered;

import titanium.cache.annoation.CacheConfig;
import titanium.cache.annoation.meta.CacheConfigMeta;
import titanium.cache.simplecache.api.CacheManager;

public class CacheBeanPostProcessor implements BeanPostProcessor, PriorityOrdered, ApplicationListener,
        ApplicationContextAware {
    protected ApplicationContext currentApplicationContext;
    private boolean started = false;

    /**
     * Integer.MAX_VALUE is the lowest precedence, so this processor runs after the other
     * PriorityOrdered processors.
     */
    public int getOrder() {
        return Integer.MAX_VALUE;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        currentApplicationContext = applicationContext;
    }

    public void onApplicationEvent(ApplicationEvent event) {
        // The contexts are compared by identity, so a ContextRefreshedEvent from a parent or child
        // context is ignored; a second refresh of this context finds started already true and
        // returns.
        if (isCurrentApplicationContextRefresh(event)) {
            if (started) {
                return;
            }
            started = true;
        }
    }

    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {

        return bean;
    }

    /**
     * The returned object takes the bean's place in the container. The manager name from
     * CacheConfigMeta selects the CacheManager bean, which the proxy factory uses to create the
     * cache.
     */
    public Object postProcessAfterInitialization(final Object bean, String beanName) throws BeansException {

        if (bean.getClass().isAnnotationPresent(CacheConfig.class)) {
            CacheConfig cacheConfig = bean.getClass().getAnnotation(CacheConfig.class);
            CacheConfigMeta cacheConfigMeta = CacheConfigMeta.getInstance(cacheConfig, bean.getClass());
            CacheManager cacheManager = currentApplicationContext.getBean(
                    cacheConfigMeta.getCacheManagerName(), CacheManager.class);
            if (cacheManager == null) {
                throw new RuntimeException(String.format("Cache manager not find,cacheManagerName=%s",
                        cacheConfig.cacheManagerName()));
            }

            return new CacheProxyFactoryBean(bean, cacheConfigMeta, cacheManager);
        }

        return bean;
    }

    private boolean isCurrentApplicationContextRefresh(ApplicationEvent event) {
        return event instanceof ContextRefreshedEvent &&
                ((ContextRefreshedEvent) event).getApplicationContext() == currentApplicationContext;
    }

}
