/*
 * Resolution runs through three levels: the single most recently returned ProxyImpl in lastImpl,
 * then implementations cached by the super type's dot name, then implementations cached by the
 * loaded super class. Only after all of these miss does it generate bytecode with
 * ObjectProxyGenerator and define it in a fresh ProxyLoader. Creation is serialized on the
 * ObjectProxyFactory class monitor, with a check both before and after the lock is taken. Each new
 * instance gets the calling ObjectProxy written into its proxy field at an offset recorded once
 * per implementation class.
 */
package valvirel.core.proxies;

import java.lang.reflect.Field;
import java.util.List;

import valvirel.core.cache.ConcurrentMultimap;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.UnsafeUtils;

/**
 * Builds and caches generated implementation classes keyed by class loader, super type, extra
 * interfaces and ObjectProxy child class, and instantiates them for ObjectProxy instances.
 */
final class ObjectProxyFactory
{
	/**
	 * Keyed by the loaded super class; entries are added only by injectProxy, when a new
	 * implementation class is defined.
	 */
	@SuppressWarnings("StaticNonFinalField")
	private static ConcurrentMultimap<Class<?>, ProxyImpl>
			PREV_PROXIES_BY_CLASS = new ConcurrentMultimap<Class<?>, ProxyImpl>();
	/**
	 * Keyed by the super type's dot name so a repeat lookup can skip Class.forName;
	 * proxyImplByLookup adds an entry after each miss of the faster levels.
	 */
	@SuppressWarnings("StaticNonFinalField")
	private static ConcurrentMultimap<String, ProxyImpl>
			PREV_PROXIES_BY_NAME = new ConcurrentMultimap<String, ProxyImpl>();

	/**
	 * One-entry cache of the last implementation returned, checked before either map.
	 */
	@SuppressWarnings("StaticVariableMayNotBeInitialized")
	private static ProxyImpl lastImpl;

	static final class ProxyImpl
	{
		/**
		 * Resolves the generated class's proxy field once so every later instance can be filled by
		 * offset; a generated class without a field named PROXY_FIELD_NAME raises
		 * NoSuchFieldException.
		 */
		static ProxyImpl make(final ClassLoader loader, final Class<?> superType,
				final List<Class<?>> proxyInterfaces, final Class<?> implType)
				throws NoSuchFieldException
		{
			Field field = implType.getDeclaredField(ObjectProxyGenerator.PROXY_FIELD_NAME);
			final long fieldOffset = UnsafeUtils.objectFieldOffset(field);
			// The field is typed as the ObjectProxy child class the implementation forwards to.
			return new ProxyImpl(loader, superType, proxyInterfaces, implType, fieldOffset, field.getType());
		}

		ProxyImpl(ClassLoader loader, final Class<?> superType,
				final List<Class<?>> proxyInterfaces, final Class<?> implType,
				final long proxyFieldOffset, final Class<?> proxyType)
		{
			this.loader = loader;
			this.superType = superType;
			this.proxyInterfaces = proxyInterfaces;
			this.implType = implType;
			this.proxyFieldOffset = proxyFieldOffset;
			this.proxyType = proxyType;
		}

		/**
		 * Lets the defining ProxyLoader hand back the exact Class objects this implementation was
		 * built against instead of loading them by name again; null for any other name sends the
		 * caller on to the parent loader.
		 */
		private Class<?> loadClass(final String name)
		{
			if (name.equals(superType.getName()))
			{
				return superType;
			}
			else if (name.equals(implType.getName()))
			{
				return implType;
			}
			else
			{
				for (Class<?> proxyInterface : proxyInterfaces)
				{
					if (name.equals(proxyInterface.getName()))
					{
						return proxyInterface;
					}
				}
				return null;
			}
		}

		private boolean equals(final ClassLoader loader, final Class<?> superType,
				final List<Class<?>> proxyInterfaces, final Class<?> proxyType)
		{
			// Loaders are compared by identity, so the same super type under another loader gets a
			// separate implementation. Interface lists must match in order as well as content, and
			// each ObjectProxy child class gets its own.
			return this.loader == loader
					&&
					this.proxyType == proxyType
					&&
					this.superType == superType
					&&
					this.proxyInterfaces.equals(proxyInterfaces);
		}

		/**
		 * Variant used before the super type is loaded: the super class is matched by comparing
		 * its binary name with the ClassName's dot name.
		 */
		private boolean equals(final ClassLoader loader, final ClassName superType,
				final List<Class<?>> proxyInterfaces, final Class<?> proxyType)
		{
			return this.loader == loader
					&&
					this.proxyType == proxyType
					&&
					this.superType.getName().equals(superType.getDotName())
					&&
					this.proxyInterfaces.equals(proxyInterfaces);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj) { return true; }
			if (obj == null || getClass() != obj.getClass()) { return false; }

			final ProxyImpl other = (ProxyImpl) obj;

			return loader == other.loader
					&&
					proxyType == other.proxyType
					&&
					superType == other.superType
					&&
					proxyInterfaces.equals(other.proxyInterfaces);
		}

		@Override
		public int hashCode()
		{
			// Uses the same four fields as equals; implType and the field offset take no part in
			// equality or hashing.
			int result = loader != null ? loader.hashCode() : 0;
			result = 31 * result + (superType != null ? superType.hashCode() : 0);
			result = 31 * result + proxyInterfaces.hashCode();
			result = 31 * result + proxyType.hashCode();
			return result;
		}

		private final ClassLoader loader;
		private final Class<?> superType;
		private final List<Class<?>> proxyInterfaces;
		private final Class<?> implType;
		private final long proxyFieldOffset;
		private final Class<?> proxyType;
	}

	static Object newProxy(final ObjectProxy proxy, final Namespace namespace,
			final ClassName superType, final List<Class<?>> proxyInterfaces)
	{
		return newProxyInstance(proxy, findProxyImpl(proxy.getClass(),
				namespace.getClassLoader(), superType, proxyInterfaces));
	}

	static <OP extends ObjectProxy> ProxyImpl findProxyImpl(final Class<OP> objectProxyChildClass,
			final ClassLoader loader, final ClassName superType, final List<Class<?>> proxyInterfaces)
	{
		// Reads the shared field once into a local so the check and the return see the same value.
		ProxyImpl impl = lastImpl;
		if (impl != null && impl.equals(loader, superType, proxyInterfaces, objectProxyChildClass))
		{
			return impl;
		}

		// Two ObjectProxy subclasses over the same super type and loader share one name key here
		// and are told apart by proxyType.
		for (ProxyImpl candidate : PREV_PROXIES_BY_NAME.getValues(superType.getDotName()))
		{
			if (candidate.equals(loader, superType, proxyInterfaces, objectProxyChildClass))
			{
				lastImpl = candidate;
				return candidate;
			}
		}

		return proxyImplByLookup(objectProxyChildClass, loader, superType, proxyInterfaces);
	}

	@SuppressWarnings("MagicNumber")
	private static <OP extends ObjectProxy>
	ProxyImpl proxyImplByLookup(final Class<OP> objectProxyChildClass, final ClassLoader loader,
			final ClassName superType, final List<Class<?>> proxyInterfaces)
	{
		final Class<?> superClass;
		// initialize is false, so loading the super type here does not run its static
		// initializers.
		try { superClass = Class.forName(superType.getDotName(), false, loader);
		} catch (ClassNotFoundException missing)
		{
			// If failIfEnabled returns, the caller still gets UnsupportedOperationException naming
			// the type.
			BuiltInSelfTest.REFLECTION.failIfEnabled(missing);
			throw new UnsupportedOperationException("Unable to load object proxy for "
					+ superType.getDotName());
		}

		final ProxyImpl impl = lookupProxy(objectProxyChildClass, loader, superClass, proxyInterfaces);
		// Cached under the name so later calls with the same ClassName are served at the map step
		// without Class.forName.
		PREV_PROXIES_BY_NAME.put(superType.getDotName(), impl);
		return impl;
	}

	private static Object newProxyInstance(final ObjectProxy proxy, final ProxyImpl impl)
	{
		// The field written here is the one the generated forwarding methods and getProxy read, at
		// the offset ProxyImpl.make recorded.
		final Object instance = UnsafeUtils.allocateInstance(impl.implType);
		UnsafeUtils.putObject(instance, impl.proxyFieldOffset, proxy);
		return instance;
	}

	private static <OP extends ObjectProxy>
	ProxyImpl lookupProxy(final Class<OP> objectProxyChildClass,
			final ClassLoader loader, final Class<?> superType,
			final List<Class<?>> interfaces)
	{
		// The first check runs without the lock; the second, inside it, finds an implementation
		// that another thread defined while this one waited, so no duplicate class is generated.
		ProxyImpl impl = getProxyImpl(objectProxyChildClass, loader, superType, interfaces);
		if (impl == null)
		{
			synchronized (ObjectProxyFactory.class)
			{
				impl = getProxyImpl(objectProxyChildClass, loader, superType, interfaces);
				if (impl == null)
				{
					impl = makeProxy(objectProxyChildClass, loader, superType, interfaces);
				}
			}
		}

		// Set on both the found and the newly made paths, so the next request for the same
		// combination returns at the first level.
		lastImpl = impl;
		return impl;
	}

	private static ProxyImpl getProxyImpl(final Class<?> objectProxyChildClass,
			final ClassLoader loader, final Class<?> superType, final List<Class<?>> interfaces)
	{
		for (final ProxyImpl candidate : PREV_PROXIES_BY_CLASS.getValues(superType))
		{
			if (candidate.equals(loader, superType, interfaces, objectProxyChildClass))
			{
				return candidate;
			}
		}

		return null;
	}

	private static <OP extends ObjectProxy> ProxyImpl makeProxy(final Class<OP> objectProxyChildClass,
			ClassLoader loader, final Class<?> superType,
			final List<Class<?>> interfaces)
	{
		ProxyImpl impl = getProxyImpl(objectProxyChildClass, loader, superType, interfaces);
		if (impl == null)
		{
			try
			{
				final ObjectProxyGenerator<OP> generator = new ObjectProxyGenerator<OP>(loader,
						superType, interfaces, objectProxyChildClass);
				impl = injectProxy(loader, superType, interfaces, objectProxyChildClass, generator);
			}
			catch (final Throwable failed)
			{
				BuiltInSelfTest.REFLECTION.failIfEnabled(failed);
				throw new UnsupportedOperationException("Object proxy generator failed for type '"
						+ superType.getName() + "'");
			}
		}

		return impl;
	}

	private static <OP extends ObjectProxy> ProxyImpl injectProxy(final ClassLoader loader,
			final Class<?> superType, final List<Class<?>> interfaces,
			final Class<OP> objectProxyChildClass, final ObjectProxyGenerator<OP> generator)
			throws Exception
	{
		// Each implementation gets its own ProxyLoader whose parent is the requested loader; the
		// ProxyImpl records that parent rather than the ProxyLoader, so lookups keyed by the
		// caller's loader match it.
		final ProxyImpl proxyImpl = new ProxyLoader<OP>(loader, objectProxyChildClass)
		.defineProxy(generator.getProxyName(), generator.getProxyCode(), superType, interfaces);
		ObjectProxyFactory.PREV_PROXIES_BY_CLASS.put(superType, proxyImpl);
		return proxyImpl;
	}

	/**
	 * Child loader that defines exactly one generated class; it resolves ObjectProxy,
	 * ObjectProxyImpl and the ObjectProxy child class to the Class objects already loaded here,
	 * then the classes recorded in its ProxyImpl, and delegates every other name to the parent.
	 */
	private static final class ProxyLoader<OP extends ObjectProxy> extends ClassLoader
			implements ValvirelClassLoader
	{
		private ProxyLoader(ClassLoader parent, final Class<OP> objectProxyChildClass)
		{
			super(parent);
			this.objectProxyChildClass = objectProxyChildClass;
		}

		@Override
		public Class<?> loadClass(final String name) throws ClassNotFoundException
		{
			// Routes the one-argument form through the two-argument override so the name checks
			// below apply to both.
			return this.loadClass(name, false);
		}

		@Override
		public Class<?> loadClass(final String name, final boolean resolve)
				throws ClassNotFoundException
		{
			if (name.equals(ObjectProxy.class.getName()))
			{
				return ObjectProxy.class;
			}
			else if (name.equals(ObjectProxyImpl.class.getName()))
			{
				return ObjectProxyImpl.class;
			}
			else if (name.equals(objectProxyChildClass.getName()))
			{
				return objectProxyChildClass;
			}
			else if (proxyImpl != null)
			{
				final Class<?> clazz = proxyImpl.loadClass(name);
				if (clazz != null)
				{
					return clazz;
				}
				else
				{
					return super.loadClass(name, resolve);
				}
			}
			else
			{
				return super.loadClass(name, resolve);
			}
		}

		private ProxyImpl defineProxy(final ClassName name, final byte[] code, final Class<?> superT,
				final List<Class<?>> proxyInterfaces) throws Exception
		{
			// Refuses a second definition, which keeps one implementation class per ProxyLoader.
			if (proxyImpl != null) { throw new UnsupportedOperationException(); }
			final Class<?> proxyClass = super.defineClass(name.getDotName(), code, 0, code.length);
			proxyImpl = ProxyImpl.make(getParent(), superT, proxyInterfaces, proxyClass);
			return proxyImpl;
		}

		private final Class<OP> objectProxyChildClass;
		/**
		 * Null until defineProxy runs; while null, loadClass skips the ProxyImpl step.
		 */
		private ProxyImpl proxyImpl;
	}
}
