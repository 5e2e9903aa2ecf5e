/*
 * Runtime method annotation whose values the aspect sends as one JSON message instead of running
 * the method; an empty key sets no keys and an empty hashKey sends unordered.
 */
package com.x.configure.rocketmq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MqProvider {

    String topic() default "";

    String tag() default "";

    String message() default "";

    String hashKey() default "";

    String key() default "";

}
