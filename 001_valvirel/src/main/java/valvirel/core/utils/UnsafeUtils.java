/*
 * Exposes the JDK's internal Unsafe through static methods for reading and writing fields by
 * offset, reading and writing raw memory by address, allocating objects without running
 * constructors, defining classes and rethrowing any Throwable unchecked. A static initializer
 * reads both the jdk.internal.misc and sun.misc singletons through ReflectionUtils, and class
 * initialization fails with InternalError if either cannot be obtained. It also resolves
 * arrayBaseOffset and arrayIndexScale reflectively and records whether each returns long or int.
 * Reference-typed accessors go through MethodHandles bound to whichever of two alternative method
 * names exists. Callers usually get an offset from getFieldOffset or getFieldOffsetOrFail and then
 * pass it to the matching get or put method.
 */
package valvirel.core.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

import valvirel.core.logging.BuiltInSelfTest;

@SuppressWarnings({"UnnecessaryInterfaceModifier", "unused", "rawtypes"})
public class UnsafeUtils {


	private final static sun.misc.Unsafe UNSAFE;
	// Backs every operation except getUnsafe; the sun.misc instance is kept only to hand out
	// through that deprecated accessor.
	private final static jdk.internal.misc.Unsafe UNSAFE_NEW;
	// Sentinel that getFieldOffset returns when the field is missing or its type does not match;
	// callers must compare against it before using the result as an offset.
	public static final long INVALID_FIELD_OFFSET = Long.MIN_VALUE;

	private static final Method ARRAY_BASE_OFFSET_METHOD;
	private static final Method ARRAY_INDEX_SCALE_METHOD;
	// Set from the declared return type of the reflected method, so arrayBaseOffset and
	// arrayIndexScale can pick invokeLong or invokeInt and work whichever type the running JDK
	// declares.
	private static final boolean BASE_OFFSET_RETURNS_LONG;
	private static final boolean INDEX_SCALE_RETURNS_LONG;

	static {
		try {
			UNSAFE_NEW = (jdk.internal.misc.Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(jdk.internal.misc.Unsafe.class, "theUnsafe").get(null);

			if (UNSAFE_NEW == null) {
				throw new UnsupportedOperationException("Unsafe API is null");
			}

			UNSAFE = (sun.misc.Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(sun.misc.Unsafe.class, "theUnsafe").get(null);

			if (UNSAFE == null) {
				throw new UnsupportedOperationException("sun.misc.Unsafe API is null");
			}

		}
		catch (Throwable t) {
			// initCause keeps the original reflective failure attached, so the InternalError shows
			// why the singleton could not be read.
			InternalError e = new InternalError("Unsafe API error");
			e.initCause(t);
			throw e;
		}

		try {
			ARRAY_BASE_OFFSET_METHOD = ReflectionUtils.getDeclaredMethodUnsafe(jdk.internal.misc.Unsafe.class, "arrayBaseOffset", Class.class);
			ARRAY_INDEX_SCALE_METHOD = ReflectionUtils.getDeclaredMethodUnsafe(jdk.internal.misc.Unsafe.class, "arrayIndexScale", Class.class);

			BASE_OFFSET_RETURNS_LONG = ARRAY_BASE_OFFSET_METHOD.getReturnType() == Long.TYPE;
			INDEX_SCALE_RETURNS_LONG = ARRAY_INDEX_SCALE_METHOD.getReturnType() == Long.TYPE;
		}
		catch (NoSuchMethodException e) {
			// The NoSuchMethodException is not attached as a cause, so only this message reaches
			// the caller.
			throw new InternalError("Unsafe array offset methods not found");
		}
	}

	// Returns the sun.misc instance, not the jdk.internal one that the rest of the class uses.
	@Deprecated
	public static sun.misc.Unsafe getUnsafe() {
		return UNSAFE;
	};

	public static void ensureClassInitialized(Class clazz) {
		UNSAFE_NEW.ensureClassInitialized(clazz);
	}

    // Initializes the class and then each class returned by getDeclaredClasses, which covers only
    // direct member classes and not classes nested more deeply.
    public static void ensureClassesInitialized(Class clazz) {
		UNSAFE_NEW.ensureClassInitialized(clazz);

		final Class[] innerClasses = clazz.getDeclaredClasses();
		for (final Class inner : innerClasses) {
			UNSAFE_NEW.ensureClassInitialized(inner);
		}
    }

	// Unlike getFieldOffset, never returns the sentinel: a missing field is first reported to
	// BuiltInSelfTest.ENVIRONMENT.failIfEnabled with the same message, then raised as
	// UnsupportedOperationException.
	public static long getFieldOffsetOrFail(Class type, String fieldName) {

		long offset = getFieldOffset(type, fieldName);
		if (offset != INVALID_FIELD_OFFSET) {
			return offset;
		}

		String msg = "Invalid field '" + fieldName + "' in class '" + type.getName() + "'";
		BuiltInSelfTest.ENVIRONMENT.failIfEnabled(msg);

		throw new UnsupportedOperationException(msg);
	}

	public static long getFieldOffset(Class type, String fieldName) {
		return getFieldOffset(type, fieldName, null);
	}

	// The type check is exact equality, so a field declared int with fieldType Integer.class
	// returns INVALID_FIELD_OFFSET; a null fieldType skips the check. For a static field the
	// offset is relative to staticFieldBase, which must then be passed as the target object.
	public static long getFieldOffset(Class type, String fieldName, Class fieldType) {

		Field field = ReflectionUtils.getDeclaringField(type, fieldName);

		if (field == null || (fieldType != null && !field.getType().equals(fieldType))) {
			return INVALID_FIELD_OFFSET;
		}

		if (Modifier.isStatic(field.getModifiers())) {
			return UNSAFE_NEW.staticFieldOffset(field);
		}

		return UNSAFE_NEW.objectFieldOffset(field);
	}

	// Unsafe.throwException raises t even when it is checked; the RuntimeException return type
	// lets callers write "throw UnsafeUtils.throwException(e)" so the compiler treats the path as
	// ending.
	public static RuntimeException throwException(Throwable t) {
		UNSAFE_NEW.throwException(t);
		throw new RuntimeException(t);	// SHOULD be never launched
	}

	// Creates the object without running any constructor, so fields hold their default values; an
	// InstantiationException becomes an InternalError without the original exception as its cause.
	public static Object allocateInstance(Class clazz) {
		try {
			return UNSAFE_NEW.allocateInstance(clazz);
		}
		catch (InstantiationException e) {
			throw new InternalError("Allocation error");
		}
	}

	// Same allocation, but the checked InstantiationException reaches the caller unchanged.
	public static Object allocateInstanceThrowsException(Class clazz) throws InstantiationException {
		return UNSAFE_NEW.allocateInstance(clazz);
	}

	public static Object staticFieldBase(Field f) {
		return UNSAFE_NEW.staticFieldBase(f);
	}

	public static boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
		return UNSAFE_NEW.compareAndSetInt(o, offset, expected, x);
	}

	// Resolved while the class is being initialized, after the static block above; the first name
	// in the array is tried first, and if neither name exists initialization fails with
	// InternalError.
	private static final MethodHandle COMPARE_AND_SWAP_OBJECT_MH = findMethodHandle(Unsafe.class, new String[] {"compareAndSetObject", "compareAndSetReference"},
		Object.class, long.class, Object.class, Object.class);

	private static final MethodHandle GET_OBJECT_MH = findMethodHandle(Unsafe.class, new String[] {"getObject", "getReference"},
		Object.class, long.class);

	private static final MethodHandle PUT_OBJECT_MH = findMethodHandle(Unsafe.class, new String[] {"putObject", "putReference"},
		Object.class, long.class, Object.class);

	public static boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {

		try {
			// invokeExact needs the call site's types to match the handle's exactly: the Unsafe
			// cast on the receiver, the long offset and the boolean cast on the result all matter,
			// and without them the call fails with WrongMethodTypeException.
			return (boolean)COMPARE_AND_SWAP_OBJECT_MH.invokeExact((Unsafe)UNSAFE_NEW, o, offset, expected, x);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}


	// The int-offset overloads widen the offset to long before delegating; they behave the same as
	// the long-offset overloads below.
	public static int getInt(Object target, int offset) {
		return UNSAFE_NEW.getInt(target, offset);
    }

 	public static void putInt(Object target, int offset, int value) {
		UNSAFE_NEW.putInt(target, offset, value);
	}

 	public static Object getObject(Object target, int offset) {
 		try {
			// The int offset is cast to long so the call site matches the handle's long parameter,
			// which invokeExact requires; the Object result already matches the return type.
			return GET_OBJECT_MH.invokeExact((Unsafe)UNSAFE_NEW, target, (long)offset);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

 	public static void putObject(Object target, int offset, Object value) {
		try {
			// Called as a statement, so the call site's return type is void, matching the void
			// handle.
			PUT_OBJECT_MH.invokeExact((Unsafe)UNSAFE_NEW, target, (long)offset, value);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

 	public static boolean getBoolean(Object target, int offset) {
		return UNSAFE_NEW.getBoolean(target, offset);
	}

 	public static void putBoolean(Object target, int offset, boolean value) {
		UNSAFE_NEW.putBoolean(target, offset, value);
	}

 	public static byte getByte(Object target, int offset) {
		return UNSAFE_NEW.getByte(target, offset);
	}

 	public static void putByte(Object target, int offset, byte value) {
		UNSAFE_NEW.putByte(target, offset, value);
	}

 	public static short getShort(Object target, int offset) {
		return UNSAFE_NEW.getShort(target, offset);
	}

 	public static void putShort(Object target, int offset, short value) {
		UNSAFE_NEW.putShort(target, offset, value);
	}

 	public static char getChar(Object target, int offset) {
		return UNSAFE_NEW.getChar(target, offset);
	}

 	public static void putChar(Object target, int offset, char value) {
		UNSAFE_NEW.putChar(target, offset, value);
	}

 	public static long getLong(Object target, int offset) {
		return UNSAFE_NEW.getLong(target, offset);
	}

 	public static void putLong(Object target, int offset, long value) {
		UNSAFE_NEW.putLong(target, offset, value);
	}

 	public static float getFloat(Object target, int offset) {
		return UNSAFE_NEW.getFloat(target, offset);
	}

 	public static void putFloat(Object target, int offset, float value) {
		UNSAFE_NEW.putFloat(target, offset, value);
	}

 	public static double getDouble(Object target, int offset) {
		return UNSAFE_NEW.getDouble(target, offset);
	}

 	public static void putDouble(Object target, int offset, double value) {
		UNSAFE_NEW.putDouble(target, offset, value);
	}

	// A null base object makes address an absolute native address; bytes bytes starting there are
	// filled with value.
	public static void setMemory(long address, long bytes, byte value) {
		UNSAFE_NEW.setMemory(null, address, bytes, value);
	}


	public static int getInt(Object target, long offset) {
		return UNSAFE_NEW.getInt(target, offset);
	}

 	public static void putInt(Object target, long offset, int value) {
		UNSAFE_NEW.putInt(target, offset, value);
	}

 	public static Object getObject(Object target, long offset) {
		try {
			return GET_OBJECT_MH.invokeExact((Unsafe)UNSAFE_NEW, target, offset);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
 	}

	public static void putObject(Object target, long offset, Object value) {
 		try {
			PUT_OBJECT_MH.invokeExact((Unsafe)UNSAFE_NEW, target, offset, value);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
 	}

 	public static boolean getBoolean(Object target, long offset) {
	    return UNSAFE_NEW.getBoolean(target, offset);
 	}

 	public static void putBoolean(Object target, long offset, boolean value) {
	    UNSAFE_NEW.putBoolean(target, offset, value);
 	}

 	public static byte getByte(Object target, long offset) {
	    return UNSAFE_NEW.getByte(target, offset);
 	}

 	public static void putByte(Object target, long offset, byte value) {
	    UNSAFE_NEW.putByte(target, offset, value);
 	}

 	public static short getShort(Object target, long offset) {
	    return UNSAFE_NEW.getShort(target, offset);
 	}

 	public static void putShort(Object target, long offset, short value) {
	    UNSAFE_NEW.putShort(target, offset, value);
 	}

 	public static char getChar(Object target, long offset) {
	    return UNSAFE_NEW.getChar(target, offset);
 	}

 	public static void putChar(Object target, long offset, char value) {
	    UNSAFE_NEW.putChar(target, offset, value);
 	}

 	public static long getLong(Object target, long offset) {
	    return UNSAFE_NEW.getLong(target, offset);
 	}

 	public static void putLong(Object target, long offset, long value) {
	    UNSAFE_NEW.putLong(target, offset, value);
 	}

 	public static float getFloat(Object target, long offset) {
	    return UNSAFE_NEW.getFloat(target, offset);
 	}

 	public static void putFloat(Object target, long offset, float value) {
	    UNSAFE_NEW.putFloat(target, offset, value);
 	}

 	public static double getDouble(Object target, long offset) {
	    return UNSAFE_NEW.getDouble(target, offset);
 	}

 	public static void putDouble(Object target, long offset, double value) {
	    UNSAFE_NEW.putDouble(target, offset, value);
 	}

 	// The address-only overloads read and write absolute native memory with no base object, so the
 	// address must point to memory the caller owns.
 	public static byte getByte(long address) {
	    return UNSAFE_NEW.getByte(address);
 	}

 	public static void putByte(long address, byte value) {
	    UNSAFE_NEW.putByte(address, value);
 	}

 	public static short getShort(long address) {
	    return UNSAFE_NEW.getShort(address);
 	}

 	public static void putShort(long address, short value) {
	    UNSAFE_NEW.putShort(address, value);
 	}

 	public static char getChar(long address) {
	    return UNSAFE_NEW.getChar(address);
 	}

 	public static void putChar(long address, char value) {
	    UNSAFE_NEW.putChar(address, value);
 	}

 	public static int getInt(long address) {
	    return UNSAFE_NEW.getInt(address);
 	}

 	public static void putInt(long address, int value) {
	    UNSAFE_NEW.putInt(address, value);
 	}

 	public static long getLong(long address) {
	    return UNSAFE_NEW.getLong(address);
 	}

 	public static void putLong(long address, long value) {
	    UNSAFE_NEW.putLong(address, value);
 	}

 	public static float getFloat(long address) {
	    return UNSAFE_NEW.getFloat(address);
 	}

 	public static void putFloat(long address, float value) {
	    UNSAFE_NEW.putFloat(address, value);
 	}

 	public static double getDouble(long address) {
	    return UNSAFE_NEW.getDouble(address);
 	}

 	public static void putDouble(long address, double value) {
	    UNSAFE_NEW.putDouble(address, value);
 	}

 	// Reads or writes a native pointer whose width is given by addressSize().
 	public static long getAddress(long address) {
	    return UNSAFE_NEW.getAddress(address);
 	}

 	public static void putAddress(long address, long value) {
	    UNSAFE_NEW.putAddress(address, value);
 	}

 	// Static offsets are meaningful only together with the object returned by staticFieldBase.
 	public static long staticFieldOffset(Field field) {
		return UNSAFE_NEW.staticFieldOffset(field);
	}

	public static long objectFieldOffset(Field field) {
		return UNSAFE_NEW.objectFieldOffset(field);
	}

	// Delegates to Unsafe.shouldBeInitialized, which tells whether the class still needs
	// initializing; ensureClassInitialized forces that step.
	public static boolean shouldBeInitialized(Class<?> clazz) {
		return UNSAFE_NEW.shouldBeInitialized(clazz);
	}

	// If the reflected method returns long, the value is narrowed to int; for example, a base
	// offset of 16L becomes 16.
	public static int arrayBaseOffset(Class clazz) {
		if (BASE_OFFSET_RETURNS_LONG) {
			return (int) ReflectionUtils.invokeLong(ARRAY_BASE_OFFSET_METHOD, UNSAFE_NEW, clazz);
		} else {
			return ReflectionUtils.invokeInt(ARRAY_BASE_OFFSET_METHOD, UNSAFE_NEW, clazz);
		}
	}

	// Same long-or-int dispatch as arrayBaseOffset; the element address is base offset plus index
	// times this scale.
	public static int arrayIndexScale(Class clazz) {
		if (INDEX_SCALE_RETURNS_LONG) {
			return (int) ReflectionUtils.invokeLong(ARRAY_INDEX_SCALE_METHOD, UNSAFE_NEW, clazz);
		} else {
			return ReflectionUtils.invokeInt(ARRAY_INDEX_SCALE_METHOD, UNSAFE_NEW, clazz);
		}
	}

 	public static int addressSize() {
	    return UNSAFE_NEW.addressSize();
 	}

 	public static Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader,
 				ProtectionDomain protectionDomain) {

	    return UNSAFE_NEW.defineClass(name, b, off, len, loader, protectionDomain);
    }

    // Unlike putInt, this store has volatile semantics, so it is ordered with respect to other
    // volatile accesses.
    public static void putIntVolatile(Object target, long offset, int value) {
		UNSAFE_NEW.putIntVolatile(target, offset, value);
	}

	// Returns null only when the method is not declared, so findMethodHandle can go on to the next
	// candidate name; an access failure is thrown as RuntimeException instead.
	private static MethodHandle getMethodHandle(Class<?> clazz, String methodName, Class<?>... parameterTypes) {

		try {
			Method method = ReflectionUtils.getDeclaredMethodUnsafe(clazz, methodName, parameterTypes);
			return MethodHandles.lookup().unreflect(method);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	// Returns the handle of the first method name that exists on the class
	private static MethodHandle findMethodHandle(Class<?> clazz, String[] methodNames, Class<?>... parameterTypes) {

		for (String methodName : methodNames) {
			MethodHandle mh = getMethodHandle(clazz, methodName, parameterTypes);
			if (mh != null) {
				return mh;
			}
		}

		// All candidate names are joined into the message, for example "getObject/getReference",
		// showing which lookups failed.
		throw new InternalError("MethodHandle for methods " + String.join("/", methodNames) + " not found");
	}
}
