package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method, {@code "owner/Name.method(descriptor)"}, first calls the annotated static method with
 * a tag, the receiver (the class for a static method) and the arguments. It returns
 * {@code Action.NOP} to let the method run, or a {@code ReturnAction} whose value the method returns.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface EnterHookFor {

    String method();

    /** Operating systems (AIX, LINUX, SOLARIS, WINDOWS, MAC) the hook is for; empty for all. */
    String[] os() default {};

    /** {@code JREInfo.isCompatible} names the hook is for; empty for all. */
    String[] jre() default {};
}
