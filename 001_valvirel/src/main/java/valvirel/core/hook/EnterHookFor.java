package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static trampoline method called on entry of a method: it takes a tag, the receiver (the
 * class for a static method) and the method's arguments, and returns the action to take: run the
 * method's body, or return a value instead.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnterHookFor {

    /**
     * The hooked method: "owner/Name.name(descriptor)".
     */
    String method();

    /**
     * The operating systems the hook applies to ("AIX", "LINUX", "SOLARIS", "WINDOWS"); all when
     * empty.
     */
    String[] os() default {};

    /**
     * The JREs the hook applies to (for example "ANY_7_PLUS"); all when empty.
     */
    String[] jre() default {};
}
