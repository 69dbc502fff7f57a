package renlera.java;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of loaded members, by symbol or by class and name. Members keyed by class are
 * held through a ClassValue, so they do not keep the class's loader alive.
 */
final class CachedMembers<T> {
	private final ConcurrentHashMap<String, T> bySymbol = new ConcurrentHashMap<>();
	private final ClassValue<ConcurrentHashMap<String, T>> byClass = new ClassValue<ConcurrentHashMap<String, T>>() {
		@Override
		protected ConcurrentHashMap<String, T> computeValue(final Class<?> type) {
			return new ConcurrentHashMap<>();
		}
	};

	T findMember(final String symbol) {
		return bySymbol.get(symbol);
	}

	T findMember(final Class<?> clazz, final String name) {
		return byClass.get(clazz).get(name);
	}

	void saveMember(final String symbol, final T member) {
		bySymbol.put(symbol, member);
	}

	void saveMember(final Class<?> clazz, final String name, final T member) {
		byClass.get(clazz).put(name, member);
	}
}
