/*
 * Stand-in for the host kernel's marker of members that are wider than they need to be, for tests.
 */
package org.neo4j.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {}
