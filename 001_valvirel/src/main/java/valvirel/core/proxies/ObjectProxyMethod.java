package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an ObjectProxy method that the generated class forwards to. The values are the proxied
 * methods as name plus descriptor, optionally after an owner and '.'; with none, the method's own
 * name and descriptor are proxied.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectProxyMethod
{
	String[] value() default {};
}
