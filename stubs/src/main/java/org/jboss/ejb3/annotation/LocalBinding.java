/*
 * Stand-in for JBoss AS 5's org.jboss.ejb3.annotation.LocalBinding (not served by Maven Central):
 * the JNDI name under which org.jboss.Main binds a bean's local interface.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LocalBinding {
	String jndiBinding();
}
