/*
 * Stand-in for JBoss AS 5's org.jboss.ejb3.annotation.Pool (not served by Maven Central):
 * instance pool settings; org.jboss.Main does not pool and ignores it.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Pool {
	String value();
	int maxSize() default 30;
	long timeout() default Long.MAX_VALUE;
}
