package renlera.java;

import java.util.ArrayList;
import java.util.Arrays;

import valvirel.core.Packages;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.JvmInternalNotation;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * Interface used by ARMR apps to call Java methods or constructors.
 */
public abstract class JavaMethod {

	private static final String JAVA_LANG_ABSTRACT_STRING_BUILDER = "java.lang.AbstractStringBuilder";

	static final ClassMatcher TAINTED_CLASSES;
	static final ClassNameMatcher TAINTED_CLASS_NAMES;
	static {
		// String-like classes whose members can not be loaded through this API.
		ArrayList<Class<?>> charsequenceClasses =
			new ArrayList<>(Arrays.asList(String.class, StringBuffer.class, StringBuilder.class));
		// AbstractStringBuilder is not public, so it is loaded by name without initializing it,
		// through the bootstrap loader. It is left out if absent.
		try {
			charsequenceClasses.add(Class.forName( JAVA_LANG_ABSTRACT_STRING_BUILDER, false, null));
		} catch (ClassNotFoundException e) {}
		// The same array feeds both matchers, so the check by Class and the check by slash name
		// refuse the same set.
		Class<?>[] taintedClasses = charsequenceClasses.toArray( new Class [charsequenceClasses.size()]);
		TAINTED_CLASSES = new ClassMatcher(taintedClasses);
		TAINTED_CLASS_NAMES = ClassNameMatcher.forClasses( taintedClasses);
	}

	private static JavaMethod NO_ACCESS = new JavaMethod() {
		public boolean isSupported() {
			return false;
		}
		public Object call(Object target, Object... params) {
			return null;
		}
	};

	/**
	 * Cache of loaded methods and constructors.
	 */
	private static CachedMembers<JavaMethod> cachedMethods = new CachedMembers<JavaMethod>();

	/**
	 * @param symbol A method symbol in JVM internal notation: owner class, '.', method name and descriptor.
	 */
	public static JavaMethod load(String symbol) {
		if( symbol == null) return NO_ACCESS;
		JvmInternalNotation.validateMethodSymbol(symbol);
		int dotIndex = symbol.indexOf('.');

		// Refused symbols return before the cache lookup, so they are never stored.
		if( Packages.isAgentPackage(symbol) ||
			TAINTED_CLASS_NAMES.containsSlashName( symbol.substring(0, dotIndex)))
			return NO_ACCESS;

		JavaMethod method = cachedMethods.findMember( symbol);
		if( method == null) {
			// A method name of <init> marks a constructor; any other name is a plain method.
			method = symbol.contains(".<init>(") ?
				new ConstructorImpl( symbol) :
				new MethodImpl( symbol);
			cachedMethods.saveMember( symbol, method);
		}
		return method;
	}

	/**
	 * @param descriptor The method name followed by its descriptor.
	 */
	public static JavaMethod load(Class<?> clazz, String descriptor) {
		if( clazz == null || descriptor == null || Packages.isAgentPackage( clazz.getName()) ||
			TAINTED_CLASSES.contains( clazz))
			return NO_ACCESS;

		JavaMethod method = cachedMethods.findMember( clazz, descriptor);
		if( method == null) {
			method = descriptor.startsWith("<init>(") ?
				new ConstructorImpl( clazz, descriptor) :
				new MethodImpl( clazz, descriptor);
			cachedMethods.saveMember( clazz, descriptor, method);
		}
		return method;
	}

	/**
	 * Returns whether this access to a Java method is supported (otherwise its call method is a
	 * no-op).
	 */
	public abstract boolean isSupported();

	/**
	 * Invokes the underlying method or constructor represented by this object, with the specified object and arguments.
	 */
	public abstract Object call(Object target, Object... params);

	/**
	 * @return The code implementation class loader, or the caller's class loader if there is none.
	 */
	static ClassLoader getClassLoader() {
		ClassLoader loader = CodeBlockTrampoline.currentCodeImplLoader();

		if( loader == null) {
			Class<?> callerClass = ReflectionUtils.getCallerClass(2);
			if( callerClass != null)
				return callerClass.getClassLoader();
		}

		// Null when there is no code loader and no caller class. JavaField.load then caches
		// NO_ACCESS; MethodImpl and ConstructorImpl pass the null on.
		return loader;
	}

	/**
	 * Implementation for ARMR method access.
	 */
	private static class MethodImpl extends JavaMethod {

		private final MethodAccess<?> access;

		private MethodImpl(String descriptor) {
			this.access = new MethodAccess<>(BuiltInSelfTest.ARMR, getClassLoader(), descriptor);
		}

		private MethodImpl(Class<?> clazz, String descriptor) {
			this.access = new MethodAccess<>( BuiltInSelfTest.ARMR, clazz.getClassLoader(),
				ClassSlashName.convert( clazz) + "." + descriptor );
		}

		public boolean isSupported() {
			return access.isSupported();
		}

		/**
		 * Null is returned both when access is unsupported and when the method itself returns
		 * null; check isSupported to tell them apart.
		 */
		public Object call(Object target, Object... params) {
			if( access.isSupported())
				return access.invoke( target, params);
			return null;
		}
	}

	/**
	 * Implementation for ARMR constructor access.
	 */
	private static class ConstructorImpl extends JavaMethod {

		private final ConstructorAccess<?> access;

		private ConstructorImpl(String descriptor) {
			this.access = new ConstructorAccess<>(BuiltInSelfTest.ARMR, getClassLoader(), descriptor);
		}

		private ConstructorImpl(Class<?> clazz, String descriptor) {
			this.access = new ConstructorAccess<>(BuiltInSelfTest.ARMR, clazz.getClassLoader(),
				ClassSlashName.convert(clazz) + "." + descriptor);
		}

		public boolean isSupported() {
			return access.isSupported();
		}

		/**
		 * target is ignored, because a constructor needs only the arguments.
		 */
		public Object call(Object target, Object... params) {
			if( access.isSupported())
				return access.newInstance(params);
			return null;
		}
	}
}
