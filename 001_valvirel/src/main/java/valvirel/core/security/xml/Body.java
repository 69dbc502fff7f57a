package valvirel.core.security.xml;

/**
 * The document text after the DOCTYPE.
 */
public final class Body {

   static final Body EMPTY = new Body("");

   private final String body;

   Body(String body) { this.body = body; }

   @Override
   public String toString() { return this.body; }

}
