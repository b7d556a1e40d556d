/*
 * Stand-in for the host kernel's marker of reporter methods that report a warning, not an error.
 */
package org.neo4j.annotations.documented;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Warning {}
