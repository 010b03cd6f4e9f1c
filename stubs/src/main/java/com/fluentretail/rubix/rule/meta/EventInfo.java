// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.rule.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventInfo {
    String eventName();

    String entityType() default "";

    String entitySubtype() default "";

    String status() default "";
}
