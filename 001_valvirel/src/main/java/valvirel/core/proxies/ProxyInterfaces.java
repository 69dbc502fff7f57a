package valvirel.core.proxies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyInterfaces
{
	/**
	 * Returns the interfaces directly implemented by {@code clazz} whose names appear in
	 * {@code relevantInterfaceNames}, in the order of those names.
	 */
	public static List<Class<?>> onlyRelevantInterfaces(final Class<?> clazz,
			final String[] relevantInterfaceNames)
	{
		// An empty name list returns at once without reading the class's interfaces.
		if (relevantInterfaceNames.length == 0)
		{
			return Collections.emptyList();
		}

		final Class<?>[] allInterfaces = clazz.getInterfaces();
		final List<Class<?>> filtered = new ArrayList<Class<?>>(relevantInterfaceNames.length);

		// Names matching no directly implemented interface are skipped, and inherited interfaces
		// are never considered. A repeated name adds its interface twice.
		for (String relevantName : relevantInterfaceNames)
		{
			for (Class<?> candidate : allInterfaces)
			{
				if (relevantName.equals(candidate.getName()))
				{
					filtered.add(candidate);
					break;
				}
			}
		}

		return filtered;
	}
}
