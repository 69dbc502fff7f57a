/* Test only: the application's annotation javax.servlet.annotation.WebServlet, by name, for the API discovery test. */
package javax.servlet.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebServlet {
    String[] value() default {};

    String[] urlPatterns() default {};
}
