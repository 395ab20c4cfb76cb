/*
 * Stand-in for JBoss AS 5's org.jboss.ejb3.annotation.SecurityDomain (not served by Maven Central):
 * the security domain of a bean; org.jboss.Main has the one domain "satis".
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecurityDomain {
	String value();
	String unauthenticatedPrincipal() default "";
}
