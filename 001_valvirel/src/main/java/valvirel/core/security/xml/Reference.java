package valvirel.core.security.xml;

/**
 * A distinct entity reference in an entity value, such as "&a;", with its number of occurrences.
 */
public final class Reference {

   private final String name;
   private final int count;

   private Reference(String name, int count) {
      this.name = name;
      this.count = count;
   }

   static Reference create(String name, int count) { return new Reference(name, count); }

   /**
    * The full reference text, with its leading & or % and closing ;.
    */
   public String getName() { return this.name; }

   public String getEntityName() { return this.name.substring(1, this.name.length() - 1); }

   public int getCount() { return this.count; }

}
