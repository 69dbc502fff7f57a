package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static trampoline method called when a method returns: it takes a tag, the receiver (the
 * class for a static method), the method's arguments and its result, and returns the result the
 * caller gets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExitHookFor {

    /**
     * The hooked method: "owner/Name.name(descriptor)".
     */
    String method();

    /**
     * The JREs the hook applies to (for example "ANY_9_PLUS"); all when empty.
     */
    String[] jre() default {};
}
