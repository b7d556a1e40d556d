/*
 * Stand-in for the host kernel's documentation annotation: the message format of a reporter method.
 */
package org.neo4j.annotations.documented;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
public @interface Documented {
    String value();
}
