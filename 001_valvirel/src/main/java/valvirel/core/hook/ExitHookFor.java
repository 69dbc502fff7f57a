package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On each normal return the method, {@code "owner/Name.method(descriptor)"}, passes a tag, the
 * receiver (the class for a static method), the arguments and its result to the annotated static
 * method, and returns what that returns.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExitHookFor {

    String method();

    /** Operating systems (AIX, LINUX, SOLARIS, WINDOWS, MAC) the hook is for; empty for all. */
    String[] os() default {};

    /** {@code JREInfo.isCompatible} names the hook is for; empty for all. */
    String[] jre() default {};
}
