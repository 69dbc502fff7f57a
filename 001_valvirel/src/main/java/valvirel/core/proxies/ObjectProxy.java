/*
 * Base for objects that each own a generated implementation instance, which ObjectProxyFactory
 * builds for the namespace's class loader and the named super type.
 */
package valvirel.core.proxies;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.ClassName;

public abstract class ObjectProxy
{
	public static final List<Class<?>> NO_SUPER_INTERFACES = Collections.emptyList();
	private final Object impl;
	protected ObjectProxy(Namespace namespace, ClassName superType)
	{
		// Passes this before subclass constructors finish, and the factory only stores it in the
		// new instance.
		impl = ObjectProxyFactory.newProxy(this, namespace, superType, NO_SUPER_INTERFACES);
	}

	protected ObjectProxy(Namespace namespace, ClassName superType,
			List<Class<?>> proxyInterfaces)
	{
		impl = ObjectProxyFactory.newProxy(this, namespace, superType, proxyInterfaces);
	}

	public final Object getImpl()
	{
		return impl;
	}
}
