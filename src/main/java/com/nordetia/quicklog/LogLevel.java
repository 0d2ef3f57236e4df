/*
 * Runtime-visible class annotation from which QuickLog reads the severity for calls made inside
 * that class.
 */
package com.nordetia.quicklog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface LogLevel {
    Level level() default Level.VERBOSE;
}
