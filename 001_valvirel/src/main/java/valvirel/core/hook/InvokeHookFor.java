package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls of the method, {@code "owner/Name.method(descriptor)"}, are sent to the annotated static
 * method instead: it takes the receiver (if any) and the arguments, and returns the result. Calls
 * inside the owner itself are left alone unless appliesToSelf.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {

    String method();

    boolean appliesToSelf() default false;

    /** Operating systems (AIX, LINUX, SOLARIS, WINDOWS, MAC) the hook is for; empty for all. */
    String[] os() default {};

    /** {@code JREInfo.isCompatible} names the hook is for; empty for all. */
    String[] jre() default {};
}
