/*
 * Supplies class facts for recompilation: it lists loaded classes through the Instrumentation
 * handle, reads a class's bytes back as a resource from its defining loader, and tests two
 * JVM-internal class kinds by reflection. getBytecodeForClass returns null rather than throwing in
 * five cases: the class is null, it belongs to the agent, it has no resource, its bytes fail
 * ClassFileInfo.isCompatible, or reading fails. The MagicAccessorImpl class is resolved once per
 * instance in the constructor. The ReflectUtil accessor is resolved once in a static field.
 */
package valvirel.core.recompiler;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public class DefaultClassInformationService implements ClassInformationService {

    private final Instrumentation inst;
    /**
     * Null when neither MagicAccessorImpl name resolves; isMagicAccessorClass then answers false
     * for every class.
     */
    private final Class<?> magicAccessorImpl;
    private final AgentClassChecker agentClassChecker;

    /** method access for sun.reflect.misc.ReflectUtil.isVMAnonymousClass(Class) */
    private static final MethodAccess<?> isVMAnonymousClass =
            new MethodAccess("sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");

    public DefaultClassInformationService(Instrumentation inst, AgentClassChecker agentClassChecker) {
        this.inst = inst;
        this.magicAccessorImpl = getMagicAccessor();
        this.agentClassChecker = agentClassChecker;
    }

    @Override
    public Class<?>[] getAllLoadedClasses() {
        return inst.getAllLoadedClasses();
    }

    @Override
    public ClassFileInfo getBytecodeForClass(final Class<?> clazz) {
        if (clazz == null) {
            return null;
        }

        if (agentClassChecker.isAgentClass(clazz)) {
            return null;
        }

        try {
            //Retrieve the class bytes using the ClassLoader
            ClassLoader loader = clazz.getClassLoader();
            String fileName = clazz.getName().replace('.', '/') + ".class";
            // A null loader means the bootstrap loader, so the lookup falls back to the system
            // resource lookup; java.util.List, for example, is looked up as java/util/List.class.
            InputStream input = loader != null ? loader.getResourceAsStream(fileName) : ClassLoader.getSystemResourceAsStream(fileName);
            if (input == null) {
                return null;
            }
            // The buffer is sized by available(), and the loop below fills it until it is full or
            // read reports end of stream with -1. A short stream is trimmed by copyOf: 100 slots
            // with 60 bytes read leaves a 60-byte array.
            byte[] bytecode = new byte[input.available()];
            int total, add;
            //InputStream.read may return fewer bytes than requested - we must use a loop
            for (total = 0; total < bytecode.length; total += add) {
                add = input.read(bytecode, total, bytecode.length - total);
                if (add < 0) {
                    break;
                }
            }
            if (total < bytecode.length) {
                bytecode = Arrays.copyOf(bytecode, total);
            }
            final ClassFileInfo info = new ClassFileInfo(bytecode);
            // Bytes that ClassFileInfo does not accept for this Class fall through to the null
            // return.
            if (info.isCompatible(clazz)) {
                return info;
            }
        } catch (Throwable failed) {
            // Any failure, including errors, goes to the self-test hook and then yields null like
            // the other miss cases.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
        }
        return null;
    }

    @Override
    public boolean isVMAnonymousClass(Class<?> clazz) {
        if (isVMAnonymousClass.isSupported()) {
            return isVMAnonymousClass.invokeBoolean(null, clazz);
        } else {
            // Fallback: VM anonymous classes have a "/" in their name
            return clazz.getName().indexOf("/") > -1;
        }
    }

    @Override
    public boolean isMagicAccessorClass(Class<?> clazz) {
        // MagicAccessorImpl may be missing on this platform
        return magicAccessorImpl != null && magicAccessorImpl.isAssignableFrom(clazz);
    }

    private static Class<?> getMagicAccessor() {
        final Class<?> magicAccessorImpl;
        try {
            magicAccessorImpl = Class.forName("sun.reflect.MagicAccessorImpl", false, null);
        } catch (ClassNotFoundException missing) {
            try {
                return Class.forName("jdk.internal.reflect.MagicAccessorImpl");
            } catch (ClassNotFoundException missing2) {
                return null;
            }
        }
        return magicAccessorImpl;
    }
}
