package valvirel.core.security.xml;

/**
 * Where a DOCTYPE or entity takes its content from: the document itself or an external URI.
 */
public final class Source {

   public enum Domain { PUBLIC, SYSTEM, INTERNAL }

   static final Source EMPTY = new Source(Domain.INTERNAL, XMLComponent.EMPTY_STRING);
   static final Source INTERNAL = EMPTY;

   private final Domain domain;
   private final String uri;

   Source(Domain domain, String uri) {
      this.domain = domain;
      this.uri = uri;
   }

   /**
    * The system id of an external source, empty for an internal one.
    */
   public String getUri() { return this.uri; }

   public boolean isExternal() { return this.domain != Domain.INTERNAL; }

}
