/*
 * Generates bytecode for a final class that extends the super type, or implements it when it is an
 * interface. The class also implements ObjectProxyImpl and any extra interfaces, and forwards
 * selected methods to an ObjectProxy subclass instance held in a private transient field. The
 * constructor walks the subclass and its superclasses up to ObjectProxy and records each method
 * marked ObjectProxyMethod in implMethods. getProxyCode then emits one forwarding method per
 * supported mapping, plus getProxy, which returns the held instance.
 */
package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.ClassSlashName;

final class ObjectProxyGenerator<OP extends ObjectProxy> implements Opcodes
{
	static final String PROXY_FIELD_NAME = "proxy";

	/**
	 * Shared counter behind generated names; it is read and incremented only inside the
	 * synchronized generateName.
	 */
	private static int generatedCount;

	private final ClassLoader loader;
	private final Class superType;
	private final ClassSlashName superTypeClassSlashName;
	private final List<Class<?>> superInterfaces;
	private final Class<OP> objectProxyChildClass;
	private final ClassName proxyName;
	/**
	 * The key is a method the generated class declares and the value is the handler it calls, both
	 * written as name followed by JVM descriptor, such as size()I.
	 */
	private final HashMap<String, String> implMethods = new HashMap<String, String>();

	@SuppressWarnings({"unchecked", "unused"})
	ObjectProxyGenerator(final ClassLoader loader, final Class superType,
			final List<Class<?>> interfaces, final Class<OP> objectProxyChildClass)
	{
		this.loader = loader;
		this.superType = superType;
		this.superTypeClassSlashName = ClassSlashName.of(superType);
		superInterfaces = interfaces;
		this.objectProxyChildClass = objectProxyChildClass;
		proxyName = generateName(objectProxyChildClass);

		// Subclass methods are scanned before superclass ones, so when two handlers claim the same
		// key the superclass entry, put last, replaces the subclass one.
		for (Class nextClass = objectProxyChildClass;
				nextClass != ObjectProxy.class;
				nextClass = nextClass.getSuperclass())
		{
			Method[] methods = nextClass.getDeclaredMethods();
			for (Method method : methods)
			{
				final ObjectProxyMethod methodAnno = method.getAnnotation(ObjectProxyMethod.class);
				if (methodAnno != null)
				{
					if (!Modifier.isPublic(method.getModifiers())
							||
							Modifier.isStatic(method.getModifiers()))
					{
						BuiltInSelfTest.RECOMPILER.fail("Invalid ObjectProxyMethod '"
								+ method + "'");
						throw new UnsupportedOperationException("Invalid ObjectProxyMethod");
					}

					final String methodDesc = Type.getMethodDescriptor(method);
					String[] proxiedMethods = methodAnno.value();
					// A null or empty value means the handler proxies a method with its own name
					// and descriptor.
					if (proxiedMethods == null || proxiedMethods.length == 0)
					{
						proxiedMethods = new String[]{method.getName() + methodDesc};
					}

					else
					{
						// drop the owner prefix up to the last '.' before the descriptor
						for (int i = 0; i < proxiedMethods.length; ++i)
						{
							String proxMeth = proxiedMethods[i];
							// Searches backward from the '(' so dots inside the descriptor are
							// never considered; with no '(' the search starts at -1 and finds
							// nothing, leaving the entry as given.
							int dotIndex = proxMeth.lastIndexOf('.', proxMeth.indexOf('('));
							if (dotIndex >= 0)
							{
								// For example, "java.util.List.size()I" becomes "size()I".
								proxiedMethods[i] = proxMeth.substring(dotIndex + 1, proxMeth.length());
							}
						}
					}

					for (String proxMeth : proxiedMethods)
					{
						implMethods.put(proxMeth, method.getName() + methodDesc);
					}
				}
			}
		}
	}

	private static synchronized <OP extends ObjectProxy> ClassName generateName(
			final Class<OP> objectProxyChildClass)
	{
		// The counter is shared across all child classes: if two classes were generated before,
		// the next one for a.B is named a.B$Proxy3.
		return ClassName.fromDotName(objectProxyChildClass.getName() + "$Proxy"
				+ String.valueOf(++generatedCount));
	}

	ClassName getProxyName()
	{
		return proxyName;
	}

	@SuppressWarnings({"unchecked", "serial"})
	byte[] getProxyCode()
	{
		ClassWriter cv = new RecompilerClassWriter();
		final ArrayList<String> superIfaces = new ArrayList<String>();
		superIfaces.add(ObjectProxyImpl.class.getName().replace('.', '/'));

		final String superName;
		// An interface cannot be a superclass, so the class extends Object and lists the interface
		// among its implemented ones instead.
		if (superType.isInterface())
		{
			superName = "java/lang/Object";
			superIfaces.add(superTypeClassSlashName.slashName);
		}
		else
		{
			superName = superTypeClassSlashName.slashName;
		}

		for (Class<?> superInterface : superInterfaces)
		{
			superIfaces.add(superInterface.getName().replace('.', '/'));
		}

		cv.visit(V1_6, ACC_PUBLIC + ACC_FINAL + ACC_SUPER, getProxyName().getSlashName(),
				null, superName, superIfaces.toArray(new String[0]));

		final String typeProxyName = objectProxyChildClass.getName().replace('.', '/');
		FieldVisitor fv = cv.visitField(ACC_PRIVATE + ACC_TRANSIENT, PROXY_FIELD_NAME,
				"L" + typeProxyName + ";", null, null);
		fv.visitEnd();


		for (String addSig : implMethods.keySet())
		{
			String addName = getName(addSig);
			String addDesc = getDesc(addSig);

			// Mappings whose argument or return types do not load under the same name through
			// loader are skipped without error.
			if (!isMethodSupported(addDesc)) { continue; }

			MethodVisitor mv = cv.visitMethod(ACC_PUBLIC + ACC_FINAL, addName, addDesc, null, null);
			mv.visitCode();

			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, getProxyName().getSlashName(), PROXY_FIELD_NAME,
					"L" + typeProxyName + ";");

			// Slot 0 holds this, so arguments start at 1, and long and double take two slots each;
			// for (JI)V the long loads from slot 1, the int from slot 3, and varSlots ends at 4.
			int varSlots = 1;
			for (Type arg : Type.getArgumentTypes(addDesc))
			{
				mv.visitVarInsn(arg.getOpcode(ILOAD), varSlots);
				if (arg.getSort() == Type.LONG || arg.getSort() == Type.DOUBLE)
				{
					varSlots++;
				}

				varSlots++;
			}

			String implSig = implMethods.get(addSig);
			String implName = getName(implSig);
			String implDesc = getDesc(implSig);

			// Calls the handler with its own descriptor, so its parameters must accept the
			// arguments exactly as pushed.
			mv.visitMethodInsn(INVOKEVIRTUAL, typeProxyName, implName, implDesc, false);
			Type retType = Type.getReturnType(addDesc);
			// When the handler's reference return type differs from the proxied one, a CHECKCAST
			// narrows the value before returning.
			if ((retType.getSort() == Type.OBJECT
					||
					retType.getSort() == Type.ARRAY)
					&&
					!retType.equals(Type.getReturnType(implDesc)))
			{
				mv.visitTypeInsn(CHECKCAST, retType.getInternalName());
			}

			mv.visitInsn(retType.getOpcode(IRETURN));
			// The stack peaks at the receiver plus all argument slots, which equals varSlots,
			// unless the return value is larger; locals are exactly this plus the arguments.
			mv.visitMaxs(Math.max(varSlots, retType.getSize()), varSlots);
			mv.visitEnd();
		}

		MethodVisitor mv = cv.visitMethod(ACC_PUBLIC + ACC_FINAL, "getProxy",
				"()L" + ObjectProxy.class.getName().replace('.', '/') + ";", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, getProxyName().getSlashName(), PROXY_FIELD_NAME,
				"L" + typeProxyName + ";");
		mv.visitInsn(ARETURN);
		mv.visitMaxs(1, 1);
		mv.visitEnd();

		cv.visitEnd();

		return cv.toByteArray();
	}

	private boolean isMethodSupported(String desc)
	{
		for (final Type t : Type.getArgumentTypes(desc))
		{
			if (!isTypeSupported(t)) { return false; }
		}

		Type retType = Type.getReturnType(desc);
		return isTypeSupported(retType);
	}

	private boolean isTypeSupported(Type type)
	{
		while (type.getSort() == Type.ARRAY)
		{
			type = type.getElementType();
		}

		// Primitive types, and arrays of them, need no loading.
		if (type.getSort() != Type.OBJECT) { return true; }

		try
		{
			final String name = type.getInternalName().replace('/', '.');
			final Class clazz = Class.forName(name, false, loader);
			// A type counts as supported only when loader finds a class under exactly the
			// requested name.
			if (clazz != null && name.equals(clazz.getName()))
			{
				return true;
			}

			return false;
		}
		catch (final ClassNotFoundException missing)
		{
			return false;
		}
		catch (final Throwable error)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
			return false;
		}
	}

	/**
	 * Both helpers need a '(' in sig: the name is everything before it and the descriptor is
	 * everything from it on.
	 */
	private static String getName(final String sig)
	{
		return sig.substring(0, sig.indexOf('('));
	}

	private static String getDesc(final String sig)
	{
		return sig.substring(sig.indexOf('('), sig.length());
	}
}
