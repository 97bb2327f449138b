package com.garlavo.common.parser.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How XMLAutoFill and JSONAutoFill fill a field: {@code key} is the element or JSON key name (the
 * field's own name when empty), {@code path} the direct child to descend into first, and
 * {@code ignore} leaves the field alone.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoFill {
    String key() default "";

    String path() default "";

    boolean ignore() default false;
}
