package titanium.cache.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean whose @Cache methods are cached. Not @Inherited: the CGLIB proxy, a subclass of the
 * bean's class, must not be taken for a @CacheConfig bean and wrapped again.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheConfig {
    /** Bean name of the CacheManager. */
    String cacheManagerName() default "cacheManager";

    /** Blank means the bean class's name. */
    String cacheName() default "";

    String cacheConfigName() default "";
}
