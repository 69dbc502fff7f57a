package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static trampoline method that replaces calls of a method: the recompiler rewrites each
 * call site of the method to call the hook instead, with the receiver (for an instance method) as
 * the first argument, then the call's arguments; the hook returns what the method returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {

    /**
     * The hooked method: "owner/Name.name(descriptor)", for example
     * "java/lang/String.trim()Ljava/lang/String;".
     */
    String method();

    /**
     * Whether call sites inside the hooked method's own class are rewritten too.
     */
    boolean appliesToSelf() default false;
}
