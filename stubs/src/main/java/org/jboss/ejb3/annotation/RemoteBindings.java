/*
 * Stand-in for JBoss AS 5's org.jboss.ejb3.annotation.RemoteBindings (not served by Maven Central):
 * several remote JNDI names of one bean.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteBindings {
	RemoteBinding[] value();
}
