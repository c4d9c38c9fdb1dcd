package titanium.cache.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cache {
    /** String.format pattern filled with the arguments; blank joins all the arguments with "_". */
    String keyGenerator() default "";

    /** 1: read through the cache, 2: evict the key, 3: clear the whole cache. */
    int op() default 1;
}
