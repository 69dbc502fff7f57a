package valvirel.core.proxies;

/**
 * The class loader through which a proxied object's types resolve; null stands for the bootstrap
 * loader.
 */
public final class Namespace
{
	private final ClassLoader classLoader;

	private Namespace(final ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	public static Namespace of(final Object object)
	{
		return new Namespace(object.getClass().getClassLoader());
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}
}
