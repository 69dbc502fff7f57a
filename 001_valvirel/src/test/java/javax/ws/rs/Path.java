/* Test only: the application's annotation javax.ws.rs.Path, by name, for the API discovery test. */
package javax.ws.rs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    String value();
}
