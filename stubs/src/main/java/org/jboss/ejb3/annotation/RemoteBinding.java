/*
 * Stand-in for JBoss AS 5's org.jboss.ejb3.annotation.RemoteBinding (not served by Maven Central):
 * the JNDI name under which org.jboss.Main binds a bean's remote interface. Only jndiBinding is
 * used by the stand-in; the other members are kept so the code compiles.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteBinding {
	String jndiBinding() default "";
	String interceptorStack() default "";
	String clientBindUrl() default "";
	String invokerName() default "";
	String factory() default "";
}
